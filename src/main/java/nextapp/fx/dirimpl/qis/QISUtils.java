/*
 * Maps absolute paths on a storage volume to document URIs inside the Storage Access Framework
 * tree granted for that volume, and opens nodes from those paths. findNode locates the volume and
 * its saved tree URI and builds a FilePath rooted at a new QISCatalog. fromPath then queries the
 * document's MIME type to return a QISDirectory or a QISFile. The query helpers return cursors the
 * caller must close, or null on failure, logging runtime errors instead of throwing.
 */
package nextapp.fx.dirimpl.qis;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;

import app.mime.PathUtils;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;

import app.core2.Preferences;
import app.document.DocumentColumns;

@TargetApi(28)
public class QISUtils {

    /**
     * Returns a cursor already moved to its first row, or null when the path is outside the
     * catalog or the provider returns nothing; an empty cursor is closed before null is returned.
     */
    public static Cursor queryCursor(Context context, QISCatalog catalog, String path) {
        Uri documentUri = buildUri(catalog, path);
        if (documentUri == null) {
            return null;
        }
        try {
            Cursor c = context.getContentResolver().query(documentUri, DocumentColumns.defaultColumns, null, null, null);
            if (c == null) {
                return null;
            }
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }
            return c;
        } catch (RuntimeException e) {
            Log.e("nextapp.fx", "Internal error.", e);
            return null;
        }
    }

    public static Cursor queryChildren(Context context, QISCatalog catalog, String path) {
        Uri documentUri = buildUri(catalog, path);
        if (documentUri == null) {
            return null;
        }

        // The child listing URI is built from the document id of the parent's own URI under the
        // same tree. The returned cursor is not positioned and may be null.
        String documentId = DocumentsContract.getDocumentId(documentUri);
        Uri childDocumentUri = DocumentsContract.buildChildDocumentsUriUsingTree(catalog.treeUri, documentId);
        if (childDocumentUri == null) {
            return null;
        }
        try {
            return context.getContentResolver().query(childDocumentUri, DocumentColumns.defaultColumns, null, null, null);
        } catch (RuntimeException e) {
            Log.e("nextapp.fx", "Internal error.", e);
            return null;
        }
    }

    public static AbstractQISNode fromPath(Context context, String path) throws ArchiveException {
        FilePath filePath = findNode(context, path);
        if (filePath == null) {
            throw ArchiveException.notFound(null, path);
        }
        // findNode puts the catalog first in the path it builds, so the cast holds for any path it
        // returns.
        QISCatalog catalog = (QISCatalog) filePath.first();
        Cursor c = queryCursor(context, catalog, path);
        if (c == null) {
            throw ArchiveException.notFound(null, path);
        }
        try {
            if (!c.moveToFirst()) {
                throw ArchiveException.notFound(null, path);
            }
            // Column 2 of the default columns holds the MIME type, and only the directory MIME
            // type yields a QISDirectory.
            String mimeType = c.getString(2);
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                return new QISDirectory(filePath);
            } else {
                return new QISFile(filePath, false);
            }
        } catch (RuntimeException e) {
            throw ArchiveException.internalError(e);
        } finally {
            // The cursor from queryCursor is closed here on every exit, including the thrown
            // not-found and internal errors.
            c.close();
        }
    }

    public static FilePath findNode(Context context, String path) {
        FilePath filePath;

        StorageVolumes storageVolumes = StorageVolumes.getInstance(context);
        VolumeInfo storage = storageVolumes.findVolumeForPath(path);
        if (storage == null) {
            return null;
        }
        // Returns null when no tree access has been stored for the volume, so paths on a volume
        // without a grant cannot be opened.
        Uri treeUri = Preferences.getInstance(context).getStorageAccessLink(storage);
        if (treeUri == null) {
            return null;
        }
        String pathBase = PathUtils.normalizeTrailingSlash(storage.path, true);
        // Guards the substring below, where the remainder after the normalized base becomes the
        // path under the new catalog.
        if (!path.startsWith(pathBase)) {
            Log.e("nextapp.fx", "Internal error find storage base for: " + path);
            return null;
        }
        QISCatalog catalog = new QISCatalog(context, treeUri, storage);
        filePath = new FilePath(new Object[]{catalog});
        String subPath = path.substring(pathBase.length());
        filePath = new FilePath(filePath, subPath);
        return filePath;
    }

    public static Uri buildUri(QISCatalog catalog, String path) {
        if (!path.startsWith(catalog.storage.path)) {
            return null;
        }
        if (catalog.treeDocumentId == null) {
            Log.e("nextapp.fx", "No treeDocumentId.");
            return null;
        }
        // The +1 skips the separator after the base path, and the remainder is appended directly
        // to the tree document id. Example: base "/mnt/vol" and path "/mnt/vol/DCIM/a.jpg" give
        // appendix "DCIM/a.jpg".
        String appendix = path.substring(catalog.storage.path.length() + 1);
        String documentId = catalog.treeDocumentId + appendix;
        return DocumentsContract.buildDocumentUriUsingTree(catalog.treeUri, documentId);
    }
}
