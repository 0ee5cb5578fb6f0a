/*
 * A value holder for a file's group, owner and mode. Its fields are final and set once by the
 * constructor.
 */
package meta;

import app.util2.ArchiveEntryName;

/**
 * Group, owner and mode of a file, restored on it after it has been written; a null field is left
 * as the write made it.
 */
public class FileMeta {
    public final ArchiveEntryName group;
    public final ArchiveEntryName owner;
    public final Integer mode;

    public FileMeta(ArchiveEntryName group, ArchiveEntryName owner, Integer mode) {
        this.group = group;
        this.owner = owner;
        this.mode = mode;
    }
}
