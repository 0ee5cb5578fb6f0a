/*
 * Looks a file up by path on the local file system first. When java.io.File cannot see it, the
 * code falls back to one column of a cursor that QISUtils opens on the file's catalog. Both public
 * methods share that fallback and differ only in which column they read.
 */
package nextapp.xf.shell;

import android.content.Context;
import android.database.Cursor;

import app.error.FilePath;

import nextapp.fx.dirimpl.qis.QISCatalog;
import nextapp.fx.dirimpl.qis.QISUtils;

import java.io.File;

/**
 * Size and modification time of a file given by its absolute path. The file is read directly where
 * the process may see it, and otherwise through the Storage Access Framework grant of its volume.
 * Both return -1 when the file cannot be found.
 */
public class NativeFileAccess {

    private static final int COLUMN_SIZE = 4;
    private static final int COLUMN_LAST_MODIFIED = 5;

    private NativeFileAccess() {
    }

    public static long getSize(Context context, String path) {
        File file = new File(path);
        // A file that exists but is empty gives 0, not -1.
        if (file.exists()) {
            return file.length();
        }
        return queryLong(context, path, COLUMN_SIZE);
    }

    public static long getLastModified(Context context, String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.lastModified();
        }
        return queryLong(context, path, COLUMN_LAST_MODIFIED);
    }

    private static long queryLong(Context context, String path, int column) {
        FilePath location = QISUtils.findNode(context, path);
        // Fewer than two elements in the found location means there is no node below the catalog,
        // so there is nothing to query.
        if (location == null || location.size() < 2) {
            return -1;
        }
        Cursor cursor = QISUtils.queryCursor(context, (QISCatalog) location.first(), path);
        if (cursor == null) {
            return -1;
        }
        try {
            // A null column also gives -1; the finally closes the cursor on both the null and the
            // value path.
            return cursor.isNull(column) ? -1 : cursor.getLong(column);
        } finally {
            cursor.close();
        }
    }
}
