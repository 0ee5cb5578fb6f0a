/*
 * Snapshots a java.io.File into a FileEntry, storing -1 instead of a length for directories.
 */
package app.dirlist;

import java.io.File;

class FileEntryFactory {

    static FileEntry fromFile(File file) {
        boolean directory = file.isDirectory();
        return new FileEntry(
                file.getAbsolutePath(),
                file.lastModified(),
                directory ? -1L : file.length(),
                directory
        );
    }
}
