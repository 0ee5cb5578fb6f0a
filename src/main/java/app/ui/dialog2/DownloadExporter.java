/*
 * Resolves the configured download folder to a directory catalog and launches a transfer operation
 * that copies the given items into it. exportDownloads first calls resolveDownloadDir, which shows
 * its own error message and returns null on any failure, so the caller only has to stop. On
 * success it builds an OperationSummary tracked on the folder's path, adds one TransferTask for
 * all the items and hands it to OperationRegistry.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.core2.Preferences;
import app.error.ArchiveException;
import app.operation.OperationSummary;
import app.res.Strings;
import app.transfer.TransferTask;

import node.BaseNode;

import java.io.File;
import java.util.Collection;

import nextapp.fx.dirimpl.file.AbstractFileEntry;
import nextapp.fx.dirimpl.file.FileDirectoryCatalog;
import nextapp.fx.dirimpl.file.FileEntries;
import nextapp.fx.operation.OperationRegistry;
import nextapp.fx.ui.widget.MessageUtil;

/**
 * Handles export or copy of selected items to the download folder.
 */
public final class DownloadExporter {

    /**
     * Starts an operation exporting the items to the download folder.
     */
    public static void exportDownloads(Context context, Collection<BaseNode> items, String copyMimeFilter) {
        // A null result means an error has already been shown to the user, so the export simply
        // ends here.
        FileDirectoryCatalog downloadDir = resolveDownloadDir(context);
        if (downloadDir == null) return;

        String copyMimeFilterResolved;
        // The MIME filter is kept only for a single item: one item with a filter passes it
        // through, while three items pass null and log a warning.
        if (items.size() > 1)  {
            Log.w("nextapp.fx", "Clearing download export format due to multiple entries.");
            copyMimeFilterResolved = null;
        } else {
            copyMimeFilterResolved = copyMimeFilter;
        }

        Resources r = context.getResources();
        String label = r.getString(Strings.downloadOperationTitle);
        OperationSummary operation = new OperationSummary(label, null, "download", true);
        operation.setTracker(downloadDir.getPath());
        operation.addTask(TransferTask.create(items, downloadDir, copyMimeFilterResolved));

        OperationRegistry.launchOperation(context, operation, false);
    }

    private static FileDirectoryCatalog resolveDownloadDir(Context context) {
        Preferences preferences = Preferences.getInstance(context);
        File downloadFolder = preferences.getDownloadFolder(true);
        // A null folder means no download folder is available, which is reported the same way as a
        // folder that is not a directory.
        if (downloadFolder == null) {
            MessageUtil.showErrorResource(context, Strings.errorDownloadFolderUnavailable);
            return null;
        }

        AbstractFileEntry downloadItem;
        try {
            downloadItem = FileEntries.getEntryForPath(context, downloadFolder.getAbsolutePath());
        } catch (ArchiveException ae) {
            // Archive lookup failures are reported with the exception's own description rather
            // than the generic message.
            MessageUtil.showErrorText(context, ae.describe(context));
            return null;
        }
        // A null entry also fails this instanceof check, so it gets the same "unavailable" error
        // as an entry that is not a directory.
        if (!(downloadItem instanceof FileDirectoryCatalog)) {
            MessageUtil.showErrorResource(context, Strings.errorDownloadFolderUnavailable);
            return null;
        }

        return (FileDirectoryCatalog) downloadItem;
    }
}
