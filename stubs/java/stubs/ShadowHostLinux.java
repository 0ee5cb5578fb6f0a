package stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the device's mkfifo (stubs/java/stubs/ShadowHostLinux.java, named in the README).
 * Under Robolectric, android.system.Os.mkfifo reaches libcore's native Linux.mkfifo, which does
 * nothing, so the app's named pipes (nextapp.xf.shell.PipeFactory) would never exist. This shadow
 * hands mkfifo on to this machine's mkfifo command. The pom adds stubs/java to the test sources;
 * src/test/resources/robolectric.properties registers the shadow.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowHostLinux extends ShadowLinux {

    @Implementation
    protected void mkfifo(String path, int mode) throws ErrnoException {
        try {
            Process process = new ProcessBuilder("mkfifo", "-m", Integer.toOctalString(mode), path)
                    .redirectErrorStream(true).start();
            if (process.waitFor() == 0) {
                return;
            }
        } catch (IOException | InterruptedException e) {
            // Reported below.
        }
        // Every failure here, missing command or existing path alike, becomes EIO; the real mkfifo
        // reports the system's own errno.
        throw new ErrnoException("mkfifo", OsConstants.EIO);
    }
}
