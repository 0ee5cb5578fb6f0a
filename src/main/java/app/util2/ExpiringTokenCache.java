/*
 * Keeps objects in a process-wide static cache and hands back a string token that later retrieves
 * them. Two maps share the token as key: one holds the value and the other holds the store time
 * taken from the elapsed-realtime clock. Both store and take prune entries older than five
 * minutes, and take removes the entry, so each token can be redeemed only once.
 */
package app.util2;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ExpiringTokenCache {
    private static final Map<String, Object> values = new HashMap<>();
    private static final Map<String, Long> timestamps = new HashMap<>();
    private static long counter = 0;

    public static synchronized Object take(String token) {
        // An unknown, expired or already taken token yields null.
        Object value = values.remove(token);
        timestamps.remove(token);
        // Prune old entries while at it.
        evictExpired();
        return value;
    }

    private static synchronized void evictExpired() {
        // The cutoff is 1000 * 60 * 5 = 300000 ms before now, and anything stored earlier than
        // that is dropped.
        long expiredTimestamp = SystemClock.elapsedRealtime() - (1000 * 60 * 5);
        // Removing through the iterator avoids a ConcurrentModificationException while the key set
        // is being traversed.
        Iterator<String> iterator = timestamps.keySet().iterator();
        while (iterator.hasNext()) {
            String token = iterator.next();
            Long timestamp = timestamps.get(token);
            if (timestamp != null && timestamp < expiredTimestamp) {
                values.remove(token);
                iterator.remove();
            }
        }
    }

    public static synchronized String store(Object value) {
        // Prune old entries before adding a new one.
        evictExpired();
        // The counter prefix plus a random UUID gives every stored value its own token.
        String token = "" + (counter++) + "/" + UUID.randomUUID();
        values.put(token, value);
        timestamps.put(token, SystemClock.elapsedRealtime());
        return token;
    }
}
