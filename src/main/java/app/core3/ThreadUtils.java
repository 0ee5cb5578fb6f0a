/*
 * Compares the calling thread's looper with the main looper, and logs a warning with a stack trace
 * when they match.
 */
package app.core3;

import android.os.Looper;
import android.util.Log;

/**
 * Checks on the calling thread.
 */
public class ThreadUtils {

    private ThreadUtils() {
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null and counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Logs a warning with the caller's stack when blocking work (a shell command, a process wait)
     * runs on the main thread.
     */
    public static void checkStrictMode() {
        if (isMainThread()) {
            Log.w("nextapp.fx", "Blocking operation on the main thread.", new Throwable());
        }
    }
}
