/*
 * Exposes the query's folder location as a search criterion. The summary is the location's label,
 * clearing sets the location to null, and the picker is a FolderPickerDialog built on the given
 * catalog.
 */
package nextapp.fx.ui.search;

import android.content.Context;

import app.catalog.Catalog;
import app.catalog.FileListOptions;
import app.error.FilePath;
import app.res.Strings;

class FolderCriterion implements SearchCriterion  {
    @Override
    public int getId() {
        return 16;
    }

    @Override
    public int getName() {
        return Strings.SORT_FOLDER;
    }

    @Override
    public String getSummary(Context context, FileListOptions query) {
        FilePath location = query.getLocation();
        // No location means no folder filter, which is reported as a null summary.
        if (location == null) {
            return null;
        }
        return location.getLabel(context);
    }

    @Override
    public String getActionKey() {
        return "action_folder";
    }

    @Override
    public void clearFilter(Context context, FileListOptions query) {
        query.setLocation(null);
    }

    @Override
    public void showPicker(Context context, Catalog source, FileListOptions query, FilterAppliedListener listener) {
        FolderPickerDialog dialog = new FolderPickerDialog(context, source, query, listener);
        dialog.show();
    }
}
