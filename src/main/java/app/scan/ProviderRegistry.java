/*
 * Static registry mapping a provider class name to a resolver that yields an ArchiveDescriptor for
 * a file, with two flags per entry.
 */
package app.scan;

import app.error.ArchiveDescriptor;
import node.FileNode;

import java.util.HashMap;
import java.util.Map;

public class ProviderRegistry {
    private static final Map<String, Entry> entries = new HashMap<>();

    /**
     * enabled comes from supportsFlag and strict from requireFlag at registration.
     */
    private static class Entry {
        private final Resolver resolver;
        private final boolean enabled;
        private final boolean strict;

        private Entry(Resolver resolver, boolean supportsFlag, boolean strict) {
            this.resolver = resolver;
            this.enabled = supportsFlag;
            this.strict = strict;
        }
    }

    public interface Resolver {
        ArchiveDescriptor resolve(FileNode fileNode);
    }

    /**
     * A null or unregistered class yields null. With requireFlag true only entries registered with
     * requireFlag true resolve; with it false any entry does.
     */
    public static ArchiveDescriptor lookupAdapter(FileNode archiveFile, String providerClass, boolean requireFlag) {
        if (providerClass == null) {
            return null;
        }
        Entry entry = entries.get(providerClass);
        if (entry == null) {
            return null;
        }
        if (requireFlag && !entry.strict) {
            return null;
        }
        return entry.resolver.resolve(archiveFile);
    }

    /**
     * A later register for the same class replaces the earlier one. Registration is synchronized,
     * since the catalogs register from their static blocks on the module loader's threads.
     */
    public static synchronized void register(String providerClass, Resolver resolver, boolean supportsFlag, boolean requireFlag) {
        entries.put(providerClass, new Entry(resolver, supportsFlag, requireFlag));
    }

    /**
     * True only for a registered class whose entry was registered with supportsFlag true.
     */
    public static boolean supportsFlag(String providerClass) {
        if (providerClass == null) {
            return false;
        }
        Entry entry = entries.get(providerClass);
        if (entry == null) {
            return false;
        }
        if (!entry.enabled) {
            return false;
        }
        return true;
    }
}
