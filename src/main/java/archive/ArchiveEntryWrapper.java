/*
 * Adapts a commons-compress ArchiveEntry to the Entry interface, taking its path from the entry
 * name. A wrapper built from a bare path has no ArchiveEntry and stands for an implied folder.
 */
package archive;

import java.util.Date;

import org.apache.commons.compress.archivers.ArchiveEntry;
import app.error.FilePath;

public class ArchiveEntryWrapper implements Entry {

    private final ArchiveEntry archiveEntry;
    private final FilePath path;

    /**
     * Placeholder form: with archiveEntry null, isDirectory reports true, and size and
     * last-modified both report 0.
     */
    private ArchiveEntryWrapper(FilePath path) {
        archiveEntry = null;
        this.path = path;
    }

    private ArchiveEntryWrapper(ArchiveEntry archiveEntry) {
        this.archiveEntry = archiveEntry;
        this.path = new FilePath(archiveEntry.getName());
    }

    static ArchiveEntryWrapper fromArchiveEntry(ArchiveEntry archiveEntry) {
        return new ArchiveEntryWrapper(archiveEntry);
    }

    static ArchiveEntryWrapper fromPath(FilePath path) {
        return new ArchiveEntryWrapper(path);
    }

    @Override
    public FilePath getPath() {
        return path;
    }

    public ArchiveEntry getArchiveEntry() {
        return archiveEntry;
    }

    /**
     * Yields 0 both for placeholders and for entries that carry no modification date.
     */
    public long getLastModified() {
        Date date = archiveEntry == null ? null : archiveEntry.getLastModifiedDate();
        return date == null ? 0 : date.getTime();
    }

    public boolean isDirectory() {
        return archiveEntry == null || archiveEntry.isDirectory();
    }

    @Override
    public long getSize() {
        return archiveEntry == null ? 0 : archiveEntry.getSize();
    }
}
