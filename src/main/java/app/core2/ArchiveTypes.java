/*
 * Answers whether a type string belongs to a fixed set filled at class load, by checking a
 * read-only copy of that set built lazily and kept in a static field.
 */
package app.core2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ArchiveTypes {

    private static final Set<String> archiveTypes;

    private static Set<String> archiveCache;

    static {
        archiveTypes = new HashSet<>();
        archiveTypes.add("Archive");
    }

    public static boolean isArchive(String type) {
        // Reading the field once into a local means the null check and the lookup use the same
        // set.
        Set<String> cache = archiveCache;
        if (cache == null) {
            synchronized (archiveTypes) {
                cache = Collections.unmodifiableSet(new HashSet<>(archiveTypes));
                archiveCache = cache;
            }
        }
        return cache.contains(type);
    }
}
