/*
 * Lists a directory through the document tree granted for its storage volume, for use when direct
 * file listing is not possible. It finds the volume's catalog for the path, queries the provider
 * for the children, and turns each child name into a File under the given directory. null means
 * the fallback cannot help.
 */
package nextapp.fx.dirimpl.file;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.error.FilePath;

import nextapp.fx.dirimpl.qis.QISCatalog;
import nextapp.fx.dirimpl.qis.QISUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists a directory that java.io.File cannot read (such as folders that the platform hides from
 * direct access) through the Storage Access Framework grant stored for its volume.
 */
class ListingFallback {

    private ListingFallback() {
    }

    /**
     * Returns the children as File objects, or null when the volume has no granted tree or the
     * provider cannot list the directory.
     */
    static File[] listFiles(Context context, File directory) {
        String path = directory.getAbsolutePath();
        FilePath location = QISUtils.findNode(context, path);
        // findNode returns a path whose first element is the catalog. A path of fewer than two
        // elements is the volume root.
        if (location == null || location.size() < 2) {
            // No grant for the volume, or the volume root itself (which File can list).
            return null;
        }
        // The cast relies on findNode placing a QISCatalog first.
        QISCatalog catalog = (QISCatalog) location.first();
        Cursor cursor = QISUtils.queryChildren(context, catalog, path);
        if (cursor == null) {
            return null;
        }
        try {
            List<File> files = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Column 1 is read as the child's name. Rows without a name are skipped instead of
                // producing a File with a null name.
                String name = cursor.getString(1);
                if (name != null) {
                    files.add(new File(directory, name));
                }
            }
            // An empty directory gives an empty array rather than null, so callers can tell it
            // apart from a failed listing.
            return files.toArray(new File[0]);
        } catch (RuntimeException e) {
            Log.w("nextapp.fx", "Fallback listing failed: " + path, e);
            return null;
        } finally {
            cursor.close();
        }
    }
}
