package app.util2;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map whose reads go through an unmodifiable copy. put() discards the copy, and
 * the next read rebuilds it.
 */
public class ValueMap<K, V> {

    private final Map<K, V> backing = new LinkedHashMap<>();

    private Map<K, V> snapshot;

    private Map<K, V> buildSnapshot() {
        // We lock a little bit heavier than we have to if multiple threads start a snapshot. That's
        // okay. That lock is only acquired if no snapshot already exists or more changes have come.
        Map<K, V> snapshotToUse = this.snapshot;
        if (snapshotToUse == null) {
            synchronized (this.backing) {
                this.snapshot = snapshotToUse = Collections.unmodifiableMap(
                        new LinkedHashMap<>(this.backing));
            }
        }
        return snapshotToUse;
    }

    public V get2(K key) {
        Map<K, V> map = this.buildSnapshot();
        return map.get(key);
    }

    public void put(K key, V value) {
        synchronized (this.backing) {
            this.snapshot = null;
            this.backing.put(key, value);
        }
    }

    /**
     * The view belongs to the current snapshot, so later puts never show up in it.
     */
    public Collection<V> values2() {
        Map<K, V> map = this.buildSnapshot();
        return map.values();
    }
}
