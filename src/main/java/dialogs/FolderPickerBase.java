/*
 * A maximized dialog wrapping a FileListView set to folders and local bookmarks, with a Select and
 * Cancel menu. Select reports the browser's current path through OnSelectListener. The setters,
 * called before showing, adjust what the browser lists and where it starts.
 */
package dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.error.FilePath;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;

import items.BasicItem;
import items.Section;

import nextapp.fx.ui.widget.ActionBarDialog;

/**
 * Maximized folder browser. The confirm action reports the folder being shown; back walks up one
 * folder and closes the dialog only at the top.
 */
public class FolderPickerBase extends ActionBarDialog {

    /**
     * Receives the chosen path, or null when the top level was shown.
     */
    public interface OnSelectListener {
        void onSelect(FilePath path);
    }

    private final FileListView browser;
    /**
     * Kept so that setConfirmButton can relabel it; menuModel is kept so that the changed menu can
     * be set again.
     */
    private final BasicItem confirmItem;
    private final Section menuModel;
    private OnSelectListener selectListener;

    public FolderPickerBase(Context context) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);
        Resources resources = context.getResources();

        setMaximized(true);

        browser = new FileListView(context);
        browser.setContainer(ThemeBuilder.Surface.WINDOW);
        // Folders only, until setDisplayFiles(true) is called.
        browser.setDisplayFoldersOnly(true);
        browser.setDisplayLocalBookmarks(true);
        setContentLayout(browser);

        confirmItem = new BasicItem(resources.getString(Strings.actionSelect), null, item -> onConfirm());
        menuModel = new Section();
        menuModel.addItem(confirmItem);
        menuModel.addItem(new BasicItem(resources.getString(Strings.cancel), null, item -> cancel()));
        setMenuModel(menuModel);
    }

    /**
     * Dismisses before reporting, so the listener may open another dialog. The catalog list (no
     * folder shown) is reported as null.
     */
    private void onConfirm() {
        FilePath path = browser.getPath();
        dismiss();
        if (selectListener != null) {
            // E.g. a path of size 0 and a null path both reach the listener as null. Nothing is
            // reported when no listener is set.
            selectListener.onSelect(path == null || path.size() == 0 ? null : path);
        }
    }

    @Override
    public void onBackPressed() {
        // While browser.canGoUp is true, back stays inside the browser; only when it is false does
        // super close the dialog.
        if (!browser.canGoUp()) {
            super.onBackPressed();
        }
    }

    /**
     * Paths outside the base path are shown as the base path.
     */
    public void setBasePath(FilePath basePath) {
        browser.setBasePath(basePath);
    }

    public void setConfirmButton(String label, Drawable icon) {
        confirmItem.setTitle(label);
        confirmItem.setIcon(icon);
        // Setting the model again makes the menu show the new label and icon.
        setMenuModel(menuModel);
    }

    /**
     * Files are listed (but cannot be picked) when true; by default only folders are shown.
     */
    public void setDisplayFiles(boolean displayFiles) {
        browser.setDisplayFoldersOnly(!displayFiles);
    }

    public void setOnSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setPath(FilePath path) {
        browser.setPath(path);
    }

    /**
     * Which starting points the top level offers besides the storage catalogs: the local bookmarks
     * and the root shell (the latter only on a rooted device).
     */
    public void setSelectionOptions(boolean showBookmarks, boolean showRoot) {
        browser.setDisplayLocalBookmarks(showBookmarks);
        browser.setDisplayRoot(showRoot);
    }
}
