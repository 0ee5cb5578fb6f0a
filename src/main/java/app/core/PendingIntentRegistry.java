/*
 * Keeps titled pending intents in a synchronized map that keeps insertion order. getEntries copies
 * the values into a new list and returns it read-only, so later changes to the map don't show up
 * in a list already returned.
 */
package app.core;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PendingIntentRegistry {
    private static final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<String, Entry>());

    public static Collection<Entry> getEntries() {
        return Collections.unmodifiableList(new ArrayList<>(entries.values()));
    }

    /**
     * A plain holder with public, non-final fields, so a caller can still change an Entry taken
     * from a snapshot.
     */
    public static class Entry {
        public String key;
        public String title;
        public String subtitle;
        public PendingIntent intent;
    }
}
