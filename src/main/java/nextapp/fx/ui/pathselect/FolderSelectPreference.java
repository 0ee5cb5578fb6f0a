/*
 * Shows a preference row that opens a folder picker when tapped and stores the chosen folder's
 * local native path under the preference key. The picker starts at the stored path, or at the
 * default taken from the XML attributes when nothing is stored. onGetDefaultValue expands that
 * default, and onSetInitialValue keeps it in defaultPath only when no stored value is being
 * restored.
 */
package nextapp.fx.ui.pathselect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;

import app.core2.Preferences;

import app.dirlist.CatalogFactory;

import dialogs.FolderPickerBase;

import nextapp.xf.dir.LocalFileCatalog;

public class FolderSelectPreference extends Preference {
    private String defaultPath;

    public FolderSelectPreference(Context context) {
        this(context, null);
    }

    public FolderSelectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only a folder whose path contains a LocalFileCatalog is saved. A null folder, or one from
     * another catalog, is ignored and the previous value stays.
     */
    private void persistFolder(FilePath folder) {
        LocalFileCatalog catalog = folder == null ? null : folder.findLastOfType(LocalFileCatalog.class);
        if (catalog == null) {
            return;
        }
        String path = catalog.getNativePath(folder);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(getKey(), path);
        // commit writes synchronously, so the value is on storage before the selection callback
        // returns.
        editor.commit();
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        FolderPickerBase fp = new FolderPickerBase(getContext());
        fp.setHeader(getTitle());
        fp.setOnSelectListener(pathSelected -> persistFolder(pathSelected));

        SharedPreferences prefs = getSharedPreferences();
        String path = prefs.getString(getKey(), defaultPath);
        FilePath dp = null;
        if (path != null) {
            try {
                dp = CatalogFactory.getFileItem(context, path).getPath();
            } catch (ArchiveException ae) {
                Log.d("nextapp.fx", "Invalid path.", ae);
            }
        }
        fp.setPath(dp);
        fp.show();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return Preferences.expandStoragePath(getContext(), a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            super.onSetInitialValue(true, defaultValue);
        } else {
            // This is set only when the superclass is not restoring a stored value; otherwise
            // defaultPath keeps whatever it held before.
            defaultPath = (String) defaultValue;
        }
    }
}
