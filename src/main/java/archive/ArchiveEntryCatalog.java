/*
 * Feeds commons-compress archive entries into EntryCatalog as ArchiveEntryWrapper objects. It also
 * supplies path-only wrappers for the folders EntryCatalog has to invent for paths that have no
 * entry of their own.
 */
package archive;

import org.apache.commons.compress.archivers.ArchiveEntry;
import app.error.FilePath;

abstract class ArchiveEntryCatalog extends EntryCatalog<ArchiveEntryWrapper> {
    ArchiveEntryCatalog() {}

    void addEntry(ArchiveEntry entry) {
        ArchiveEntryWrapper wrappedEntry = ArchiveEntryWrapper.fromArchiveEntry(entry);
        add(wrappedEntry);
    }

    @Override
    protected ArchiveEntryWrapper createEntry(FilePath path) {
        return ArchiveEntryWrapper.fromPath(path);
    }
}
