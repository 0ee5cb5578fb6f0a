/*
 * Looks up the thumbnail cache directory of every category in ThumbnailCache.categories and keeps
 * those that resolve to a FileDirectoryCatalog entry. It hands them to a TrashAction, which
 * calculates their size before showing itself, or shows a toast when no directory is found.
 */
package nextapp.fx.ui.fxsystem;

import android.content.Context;
import android.util.Log;

import node.BaseNode;

import app.res.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.error.ArchiveException;

import app.core.ThumbnailCache;

import app.ui.util.ToastUtil;

import nextapp.fx.dirimpl.file.AbstractFileEntry;
import nextapp.fx.dirimpl.file.FileDirectoryCatalog;
import nextapp.fx.dirimpl.file.FileEntries;
import nextapp.fx.ui.dir.TrashAction;

class CacheCollectionDialog {
    /**
     * Appends the category's cache directory to list, or leaves list unchanged when the directory
     * is null, isn't a FileDirectoryCatalog, or either lookup throws; failures are logged as
     * warnings, not rethrown.
     */
    private static void addCacheCollection(final Context context, final List<BaseNode> list, final String categoryName) {
        File cacheDir;
        try {
            cacheDir = ThumbnailCache.getCategoryDir(context, categoryName, false);
        } catch (IOException ioe) {
            Log.w("nextapp.fx", "Error retrieving cache collection: " + categoryName, ioe);
            return;
        }
        if (cacheDir == null) {
            return;
        }
        try {
            AbstractFileEntry directory = FileEntries.getEntryForPath(context, cacheDir.getAbsolutePath());
            if (directory instanceof FileDirectoryCatalog) {
                list.add(directory);
            }
        } catch (ArchiveException ae) {
            Log.w("nextapp.fx", "Error retrieving cache collection: " + categoryName, ae);
        }
    }

    static void showCacheCollections(final Context context) {
        List<BaseNode> list = new ArrayList<>();
        for (String category : ThumbnailCache.categories) {
            addCacheCollection(context, list, category);
        }
        // Empty when every category was skipped, so the trash action is never opened with no
        // items.
        if (list.size() == 0) {
            ToastUtil.showToastResource(context, Strings.Nj);
            return;
        }

        TrashAction trashAction = new TrashAction(context);
        trashAction.setItems(list);
        trashAction.startSizeCalculation();
        trashAction.show();
    }
}
