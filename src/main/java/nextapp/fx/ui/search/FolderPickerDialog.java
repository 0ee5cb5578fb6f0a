/*
 * Folder chooser that opens at the query's current location; on selection it writes the chosen
 * folder into the query and then calls listener.onApply.
 */
package nextapp.fx.ui.search;

import android.content.Context;

import app.catalog.Catalog;
import app.catalog.FileListOptions;
import dialogs.FolderPickerBase;
import app.error.FilePath;
import app.res.Strings;

class FolderPickerDialog extends FolderPickerBase {
    FolderPickerDialog(Context context, Catalog catalog, FileListOptions query, FilterAppliedListener listener) {
        super(context);
        // A null catalog leaves the base path unset.
        if (catalog != null) {
            setBasePath(catalog.getRootLocation());
        }
        setHeader(Strings.FOLDER_PICKER_TITLE);
        setPath(query.getLocation());

        setOnSelectListener(location -> applyFolder(query, listener, location));
    }

    private static void applyFolder(FileListOptions query, FilterAppliedListener listener, FilePath location) {
        // The location is stored before onApply so the listener sees the new value; the listener
        // is called unchecked, so it must be non-null.
        query.setLocation(location);
        listener.onApply();
    }
}
