/*
 * Holds switches as static volatile fields that apply sets all at once, plus timing helpers that
 * log elapsed milliseconds. Each trace point checks a switch before it logs, and every trace point
 * measures from the time the class was loaded.
 */
package app.core;

import android.os.SystemClock;
import android.util.Log;

/**
 * Process-wide debug switches. All are off until {@link #apply(boolean)} turns the logging ones on
 * from the debug preference.
 */
public final class DebugFlags {

    private static final String TAG = "nextapp.fx";

    public static final String category = "nextapp.fx.debug";

    /** Start time of the process's trace marks. */
    public static final long timer = SystemClock.elapsedRealtime();

    /** Storage access through the storage access framework even where direct access works. */
    public static final boolean FORCE_STORAGE_ACCESS_FRAMEWORK = false;

    /**
     * Volatile so that a value written by apply on one thread is seen by readers on other threads
     * without locking.
     */
    public static volatile boolean enabled;
    public static volatile boolean ENABLED;
    public static volatile boolean DEBUG;
    public static volatile boolean debug;
    public static volatile boolean VERBOSE;
    public static volatile boolean verbose;
    public static volatile boolean logging;
    public static volatile boolean timing;
    public static volatile boolean traceEnabled;
    public static volatile boolean thumbnailLogging;
    public static volatile boolean logMetrics;
    public static volatile boolean logFileProvider;
    public static volatile boolean MEDIA_SCAN_DEBUG;
    public static volatile boolean MEDIA_SERVER_DEBUG;

    private DebugFlags() {
    }

    /**
     * Turns the logging switches on or off together.
     */
    public static void apply(boolean on) {
        // The chained assignment gives every listed switch the same value;
        // FORCE_STORAGE_ACCESS_FRAMEWORK is final and stays false.
        enabled = ENABLED = DEBUG = debug = logging = timing = traceEnabled = on;
        VERBOSE = verbose = thumbnailLogging = logMetrics = logFileProvider = on;
        MEDIA_SCAN_DEBUG = MEDIA_SERVER_DEBUG = on;
    }

    public static void mark(long since, String label) {
        // Example: a since value taken 250 ms ago logs "label: 250ms".
        Log.d(TAG, label + ": " + (SystemClock.elapsedRealtime() - since) + "ms");
    }

    public static void log(String category, String message) {
        // Logs whatever the switches say; the parameter hides the static category field.
        Log.d(category, message);
    }

    /** Trace point after an archive or extract operation. */
    public static void afterOperation() {
        if (enabled) {
            mark(timer, "operation complete");
        }
    }

    /** Trace point after a transfer or media refresh. */
    public static void refresh() {
        if (enabled) {
            mark(timer, "refresh");
        }
    }

    /** Trace point inside long loops. */
    public static void checkpoint() {
        // Gated by verbose alone.
        if (verbose) {
            mark(timer, "checkpoint");
        }
    }
}
