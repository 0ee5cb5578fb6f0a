/*
 * Global registry of settings headers. register adds a header and clears the cached view. On the
 * first read after a change, getHeaders rebuilds an unmodifiable set sorted by order. getIds
 * collects the ids of the headers in that sorted set.
 */
package settings;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class HeaderRegistry {
    private static final Comparator<PreferenceHeader> comparator = (lhs, rhs) -> compare(lhs, rhs);

    private static final Set<PreferenceHeader> headers = new HashSet<>();

    private static Set<PreferenceHeader> cachedHeaders;

    public static Set<PreferenceHeader> getHeaders() {
        // Read once into a local so that a concurrent register clearing the cache cannot make this
        // method return null.
        Set<PreferenceHeader> outSet = cachedHeaders;
        if (outSet == null) {
            synchronized (headers) {
                Set<PreferenceHeader> sortedSet = new TreeSet<PreferenceHeader>(comparator);
                sortedSet.addAll(headers);
                outSet = Collections.unmodifiableSet(sortedSet);
                cachedHeaders = outSet;
            }
        }
        return outSet;
    }

    public static Set<FileSpace> getIds() {
        Set<PreferenceHeader> headerSet = getHeaders();
        // The TreeSet orders ids by FileSpace's natural ordering, not by header order, and ids
        // that compare equal appear once.
        Set<FileSpace> outSet = new TreeSet<FileSpace>();
        for(PreferenceHeader header : headerSet) {
            outSet.add(header.getId());
        }
        return Collections.unmodifiableSet(outSet);
    }

    private static int compare(PreferenceHeader leftPreferenceHeader, PreferenceHeader rightPreferenceHeader) {
        // Equal headers compare as 0, so the TreeSet keeps only one of them.
        if (leftPreferenceHeader.equals(rightPreferenceHeader)) {
            return 0;
        }
        int leftOrder = leftPreferenceHeader.getOrder();
        int rightOrder = rightPreferenceHeader.getOrder();
        if (leftOrder != rightOrder) {
            // E.g. orders 1000 and 2000 give -1000, so the 1000 header sorts first.
            return leftOrder - rightOrder;
        }

        // Tie-break by identity so distinct headers with the same order are all kept in the sorted set.
        int leftHashCode = System.identityHashCode(leftPreferenceHeader);
        int rightHashCode = System.identityHashCode(rightPreferenceHeader);
        return Integer.compare(leftHashCode, rightHashCode);
    }

    public static void register(PreferenceHeader header) {
        synchronized (headers) {
            cachedHeaders = null;
            headers.add(header);
        }
    }

}
