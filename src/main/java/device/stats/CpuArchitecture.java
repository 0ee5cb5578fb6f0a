/*
 * Classifies the device's CPU family once, at class load, from the "os.arch" system property,
 * exposing both the raw string and the resolved enum as constants.
 */
package device.stats;

import android.util.Log;

import app.core3.AppConstants;

/**
 * Detector for the device architecture.
 */
public class CpuArchitecture {
    public static final String osArch = System.getProperty("os.arch");
    public static final Architecture architecture;

    public enum Architecture {
        UNKNOWN,
        ARM,
        ARM_64,
        X86,
        X86_64
    }

    static {
        if (osArch == null)
        {
            Log.w(AppConstants.logTag, "System property \"os.arch\" not provided.");
            architecture = Architecture.UNKNOWN;
        } else {
            String normalizedOsArch = osArch.toLowerCase().trim();

            // Tested before the plain "arm" prefix, since "arm64" and "armv8" also start with
            // "arm"; for example "ARMv8l " normalizes to "armv8l" and resolves to ARM_64.
            if (normalizedOsArch.startsWith("arm64") || normalizedOsArch.startsWith("armv8") || normalizedOsArch.startsWith("aarch64")) {
                architecture = Architecture.ARM_64;
            } else if (normalizedOsArch.startsWith("arm")) {
                architecture = Architecture.ARM;
            } else if (normalizedOsArch.startsWith("i") && normalizedOsArch.endsWith("86")) {
                architecture = Architecture.X86;
            } else if (normalizedOsArch.startsWith("x86_64")) {
                architecture = Architecture.X86_64;
            } else {
                Log.w(AppConstants.logTag, "System property \"os.arch\" not successfully parsed: \"" + normalizedOsArch + "\", assuming ARM.");
                architecture = Architecture.ARM;
            }
        }
    }
}
