/*
 * Keeps lists in one static map under random UUID keys; put stores a list and get removes it, so
 * each id can be redeemed once. Both methods are static synchronized and so lock the class, which
 * keeps the map consistent between threads.
 */
package transfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Hands a list (for example of nodes) to another activity of this process without parcelling it:
 * the sender stores it under a new id and puts the id in the intent; the receiver takes it once.
 */
public final class ListTransfer {

    private static final Map<String, List<?>> lists = new HashMap<>();

    private ListTransfer() {
    }

    /**
     * Stores a copy of the items and returns the id to pass on.
     */
    public static synchronized String put(Collection<?> items) {
        String id = UUID.randomUUID().toString();
        // A list that is never fetched stays in the map for the life of the process.
        lists.put(id, new ArrayList<>(items));
        return id;
    }

    /**
     * Returns the list stored under the id and forgets it; null when there is none (already taken,
     * or the process was restarted).
     */
    public static synchronized List<?> get(String id) {
        return lists.remove(id);
    }
}
