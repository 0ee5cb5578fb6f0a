/*
 * Builds a diagnostic report as a list of text lines. It starts with a header that describes the
 * app package and version, an optional configuration, the device build and the screen, and then
 * adds the tail of the system log read from a logcat child process. Separator lines split the
 * header into an app section, an OS section and a line that records the log command. If reading
 * the log fails, a line naming the error is appended, so the header is still returned.
 */
package app.util2;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core3.AppConstants;
import app.core3.StorageCompat;
import security.DebugFlags;

public class LogReader {

    public static List<String> readLogcat(Context context, String[] tags, int num,
                                          String configuration) {
        String sep = DebugFlags.enabled ? "___________________" : "-------------------";

        // Get some arguments
        StringBuilder arguments = new StringBuilder();
        // The -t option limits output to the last num lines, so num 200 builds "logcat -v
        // threadtime -t 200".
        arguments.append("logcat -v threadtime -t ").append(num);
        if (tags != null) {
            for (String tag : tags) {
                // Each tag adds its own -s filter, so tags {"A", "B"} append " -s A -s B".
                arguments.append(" -s ").append(tag);
            }
        }
        String args = arguments.toString();

        String versionName = "";
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version code stays 0 here, so the version line reads "r0 / Fail: no package
            // found.".
            versionName = "Fail: no package found.";
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        UiModeManager uiModeManager =
                (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        // Get Dump
        List<String> maxPaths = new ArrayList<>();
        maxPaths.add("Product: " + packageName);
        maxPaths.add("Version: r" + versionCode + " / " + versionName);
        if (configuration != null) {
            maxPaths.add("Configuration: " + configuration);
        }
        maxPaths.add(sep);
        // OS stuff
        maxPaths.add("Android SDK: " + StorageCompat.sdkInt);
        maxPaths.add("Board: " + android.os.Build.BOARD);
        maxPaths.add("Build ID: " + android.os.Build.DISPLAY);
        // Adds one line for each ABI the device reports.
        if (android.os.Build.SUPPORTED_ABIS != null) {
            for (String CPU_ABI : android.os.Build.SUPPORTED_ABIS) {
                maxPaths.add("CPU ABI: " + CPU_ABI);
            }
        }
        maxPaths.add("Device: " + android.os.Build.DEVICE);
        maxPaths.add("Fingerprint: " + android.os.Build.FINGERPRINT);
        maxPaths.add("Manufacturer: " + android.os.Build.MANUFACTURER);
        maxPaths.add("Model: " + android.os.Build.MODEL);
        maxPaths.add("Product: " + android.os.Build.PRODUCT);
        maxPaths.add("Tags: " + android.os.Build.TAGS);
        if (metrics != null) {
            maxPaths.add("Screen: " + metrics.widthPixels + 'x' + metrics.heightPixels + ", "
                    + metrics.densityDpi + "dpi (" + metrics.density + ')');
        }
        if (uiModeManager != null) {
            maxPaths.add("UI Mode Type: " + uiModeManager.getCurrentModeType());
        }
        // logcat parameters
        maxPaths.add(sep);
        // Records the exact command so a reader of the report can see how the log was filtered.
        maxPaths.add("Error Log @ " + new Date() + ": " + args);

        BufferedReader reader = null;
        // Keep the header plus at most num log lines, dropping the oldest first.
        int headerSize = maxPaths.size();
        int maxSize = headerSize + num;
        try {
            // The command string runs directly as a process, without a shell, and its standard
            // output is read line by line until the stream ends.
            Process logcatProcess = Runtime.getRuntime().exec(args);
            reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                maxPaths.add(line);
                if (maxPaths.size() > maxSize) maxPaths.remove(headerSize);
            }
        } catch (IOException e) {
            Log.w(AppConstants.logTag, "Unable to retrieve logcat.", e);
            // The error line is appended after any log lines already read.
            maxPaths.add("Unable to retrieve logcat: " + e);
        } finally {
            // The reader is closed in finally, and a failure to close is only logged, so it never
            // hides the collected lines.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(AppConstants.logTag, "Error closing logcat output.");
                }
            }
        }

        return maxPaths;
    }
}
