/*
 * Gates operations behind an access check and caches a granted result in static fields shared
 * across the process. ensureAccess calls checkAccess, which loads the timeout from Preferences on
 * first use, then renews a still-valid window, asks the AccessChecker registered with the worker
 * thread, or lets a read through when unauthorized read-only access is allowed; reset and
 * resetDuration force a fresh check and timeout load.
 */
package access.check;

import android.content.Context;

import app.error.ArchiveException;
import app.error.ServiceManager;

import app.task.CancelException;
import app.task.TaskThread;

import app.core2.Preferences;

public class AccessCache {
    /**
     * Timeout in seconds; -1 means not yet loaded from preferences.
     */
    private static int validitySeconds = -1;
    /**
     * Milliseconds of the last granted access; -1 means none since reset.
     */
    private static long timestamp = -1;

    public static void reset() {
        timestamp = -1;
        resetDuration();
    }

    public static long elapsedMillis() {
        return System.currentTimeMillis() - timestamp;
    }

    public static boolean isCacheValid() {
        // With both fields at -1 the bound is -1001, so the cache reads as expired; with a
        // 300-second timeout it stays valid for 300000 ms after the last grant.
        return timestamp + validitySeconds * 1000 > System.currentTimeMillis();
    }

    private static boolean checkAccess(Context context, int flags) throws CancelException {
        TaskThread taskThread = ServiceManager.getWorkerThread();
        Preferences preferences = Preferences.getInstance(context);
        // Bit 1 clear marks a write, and writes always go to the checker once the window has
        // expired.
        boolean isWriteOperation = (flags & 1) == 0;
        if (validitySeconds == -1) {
            validitySeconds = preferences.getRootAuthenticationTimeout();
        }
        if (isCacheValid()) {
            timestamp = System.currentTimeMillis();
            return true;
        } else if (isWriteOperation || !preferences.isRootAllowUnauthorizedReadOnly()) {
            boolean allowed = false;
            AccessChecker checker = (AccessChecker) taskThread.resolveTask(AccessChecker.ACCESS_CHECKER_KEY);
            if (checker != null) {
                // A null checker leaves allowed false, so access is denied.
                allowed = checker.check(flags);
                if (allowed) {
                    timestamp = System.currentTimeMillis();
                }
            }
            return allowed;
        } else {
            return true;
        }
    }

    public static void resetDuration() {
        validitySeconds = -1;
    }

    public static void ensureAccess(Context context, int flags) {
        try {
            if (!checkAccess(context, flags)) {
                throw ArchiveException.noAccess(null, null);
            }
        } catch (Throwable t) {
            // Rethrows whatever was caught, including the no-access exception, without wrapping
            // it.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
