/*
 * Immutable record of one listed entry: its path, directory flag, modification time and size.
 */
package app.dirlist;

import app.mime.PathUtils;

public class FileEntry {

    public final String path;
    public final boolean directory;
    public final long lastModified;
    public final long size;

    /**
     * Package-private, so entries are created only in this package, whose producers store -1 as
     * the size of directories.
     */
    FileEntry(String path, long lastModified, long size, boolean directory) {
        this.path = path;
        this.directory = directory;
        this.lastModified = lastModified;
        this.size = size;
    }

    public String getName() {
        return PathUtils.getLastSegment(path);
    }

    @Override
    public String toString() {
        return "FM:[" + path + "]" + (directory ? "D" : "f");
    }
}
