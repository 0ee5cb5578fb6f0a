/*
 * Holds one process-wide Provider in a static field, and the first registration wins. Later
 * registrations are logged with a stack trace and ignored. createMetrics delegates to that
 * provider, or logs an error and returns null when none is registered.
 */
package app.metrics;

import android.util.Log;

import node.Titled;

public class FileMetricsRegistry {
    public interface Provider {
        FileMetrics createMetrics(Titled titled);
    }

    private static Provider provider;

    public static FileMetrics createMetrics(Titled titled) {
        if(provider == null) {
            Log.e("nextapp.fx", "No FileMetricsFactory.Provider registered.");
            return null;
        }
        return provider.createMetrics(titled);
    }

    public static void registerProvider(Provider p) {
        if(provider != null) {
            Log.e("nextapp.fx", "Attempt to register duplicate FileMetricsFactory.Provider, ignoring.", new RuntimeException());
            return;
        }
        provider = p;
    }
}
