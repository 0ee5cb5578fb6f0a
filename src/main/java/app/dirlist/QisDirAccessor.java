/*
 * Implements DirAccessor on QIS storage, handing work to a LocalFileAccessor whenever
 * StorageCompat reports direct access. Listings and stats find the QISCatalog whose volume covers
 * the path, query it for a Cursor, and turn rows into FileEntry objects read from fixed column
 * positions. File and directory nodes are built straight from the FilePath without a query.
 */
package app.dirlist;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.DocumentsContract;

import app.error.ArchiveException;
import app.error.FilePath;

import node.ContainerNode;
import node.FileNode;

import app.core3.StorageCompat;

import java.util.ArrayList;
import java.util.List;

import nextapp.fx.dirimpl.qis.QISCatalog;
import nextapp.fx.dirimpl.qis.QISDirectory;
import nextapp.fx.dirimpl.qis.QISFile;
import nextapp.fx.dirimpl.qis.QISUtils;

@TargetApi(Build.VERSION_CODES.P)
public class QisDirAccessor implements DirAccessor {

    private final LocalFileAccessor fileAccessor = new LocalFileAccessor();

    @Override
    public FilePath resolveFile(Context context, String path) throws ArchiveException {
        // A null lookup result becomes a not-found exception, so callers never receive a null
        // FilePath.
        FilePath filePath = QISUtils.findNode(context, path);
        if (filePath == null) {
            throw ArchiveException.notFound(null, path);
        }

        return filePath;
    }

    @Override
    public boolean exists(Context context, String path) {
        if (StorageCompat.storageMode.directAccess) {
            return fileAccessor.exists(context, path);
        }

        // In QIS mode every path is reported as existing, without a query.
        return true;
    }

    @Override
    public FileNode getFile(Context context, FilePath filePath) {
        return new QISFile(filePath, false);
    }

    @Override
    public ContainerNode getDirectory(Context context, FilePath filePath) {
        return new QISDirectory(filePath);
    }

    @Override
    public FileEntry[] listEntries(Context context, String path) {
        if (StorageCompat.storageMode.directAccess) {
            return fileAccessor.listEntries(context, path);
        }

        // A path outside every QIS volume, or a failed query, gives an empty array rather than
        // null.
        QISCatalog qisCatalog = CatalogFactory.findQisCatalog(context, path, false);
        if (qisCatalog == null) {
            return new FileEntry[0];
        }

        Cursor cursor = QISUtils.queryChildren(context, qisCatalog, path);
        if (cursor == null) {
            return new FileEntry[0];
        }

        List<FileEntry> entryList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position: 1 is the name, 2 the MIME type, 4 the size and 5
                // the modification time; a row is a directory when its MIME type equals the
                // DocumentsContract directory type.
                String name = cursor.getString(1);
                String ms = cursor.getString(2);
                boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(ms);
                long lastModified = cursor.getLong(5);
                long size = directory ? -1L : cursor.getLong(4);

                String entryPath;
                // Joins without doubling the separator: "/a/" and "b" give "/a/b", and so do "/a"
                // and "b".
                if (path.endsWith("/")) {
                    entryPath = path + name;
                } else {
                    entryPath = path + "/" + name;

                }

                FileEntry fileEntry = new FileEntry(entryPath, lastModified, size, directory);
                entryList.add(fileEntry);
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close();
        }

        FileEntry[] entries = new FileEntry[entryList.size()];
        entryList.toArray(entries);

        return entries;
    }

    @Override
    public FileEntry statEntry(Context context, String path) {
        if (StorageCompat.storageMode.directAccess) {
            return fileAccessor.statEntry(context, path);
        }

        QISCatalog qisCatalog = CatalogFactory.findQisCatalog(context, path, false);
        if (qisCatalog == null) {
            // An unknown entry is marked by modification time Long.MIN_VALUE and size -1, and is
            // reported as a non-directory.
            return new FileEntry(path, Long.MIN_VALUE, -1L, false);
        }

        Cursor cursor = QISUtils.queryCursor(context, qisCatalog, path);
        if (cursor == null) {
            return new FileEntry(path, Long.MIN_VALUE, -1L, false);
        }

        // Reads the same column positions as listEntries from the cursor's current row.
        String ms = cursor.getString(2);
        boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(ms);
        long lastModified = cursor.getLong(5);
        long size = directory ? -1L : cursor.getLong(4);

        cursor.close();
        return new FileEntry(path, lastModified, size, directory);
    }
}
