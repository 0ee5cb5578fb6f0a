/*
 * Holds one row of the file index: fixed identity fields, mutable metadata, and package-private
 * state and timestamp that the debug dump reads. fromFileInfo turns a listing entry into an item
 * with id -1, and equality rests on id alone.
 */
package nextapp.fx.db.file;

import app.dirlist.FileEntry;
import app.mime.MimeTypes;

public class FileStoreItem {
    public final long id;
    public final long parentId;
    public final int type;
    public final String path;
    public String label;
    public long lastModified;
    public long size = 0;
    public String mimeType;
    int state;
    long timestamp;

    FileStoreItem(long id, long parentId, int type, String path) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.path = path;
        this.state = 0;
    }

    /**
     * Directories get type 2 and a trailing slash when missing, so "/a/b" becomes "/a/b/". Files
     * get type 1, a MIME type from the path, and their size.
     */
    public static FileStoreItem fromFileInfo(FileEntry fileInfo, long parentId) {
        String path;
        int type;
        if (fileInfo.directory) {
            type = 2;
            if (!fileInfo.path.endsWith("/"))
                path = fileInfo.path + "/";
            else
                path = fileInfo.path;
        } else {
            type = 1;
            path = fileInfo.path;
        }
        FileStoreItem result = new FileStoreItem(-1, parentId, type, path);
        if (!fileInfo.directory) {
            result.mimeType = MimeTypes.getMimeType(path);
            result.size = fileInfo.size;
        }
        result.lastModified = fileInfo.lastModified;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof FileStoreItem))
            return false;

        FileStoreItem other = (FileStoreItem) o;
        // Only id is compared, so two items built by fromFileInfo, both with id -1, are equal
        // whatever their paths.
        return id == other.id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(this.id).hashCode();
    }

    @Override
    public String toString() {
        return "FileStoreItem: " + path + ", lastModified=" + lastModified;
    }
}
