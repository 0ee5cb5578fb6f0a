/*
 * Restores exported settings. A file picker is filtered to the config media type. When a path is
 * picked, a task thread resolves it to a file node and gives it to PendingSettingsInstaller to
 * unpack. The result is posted to a Handler made on the thread that opened the picker. On success
 * a message dialog appears, and dismissing it schedules a relaunch of the explorer activity and
 * ends the process. On failure a toast is shown.
 */
package app.config.transfer;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;

import dialogs.FileSelectDialog;

import app.util2.PendingIntents;

import app.res.Strings;

import app.core2.PendingSettingsInstaller;

import app.dirlist.CatalogFactory;

import app.task.TaskThread;

import app.ui.util.ToastUtil;

import node.Titled;

import node.FileNode;

import java.io.IOException;
import java.util.Collections;

import nextapp.fx.ui.widget.MessageUtil;

public class ConfigImport {
    public static void showImportDialog(final Context context) {
        // Created before the picker is shown, so it binds to this thread's Looper and the later
        // result UI runs here.
        final Handler handler = new Handler();

        FileSelectDialog fileSelectDialog = new FileSelectDialog(context);
        fileSelectDialog.setMediaTypes(Collections.singleton("application/vnd.nextapp.fx.config"));
        fileSelectDialog.setHeader(Strings.configRestoreHeader);
        fileSelectDialog.setSelectionListener(path -> startImport(context, handler, path));
        fileSelectDialog.show();
    }

    /**
     * Only an IOException maps to false. Any other exception from the installer propagates to the
     * task thread.
     */
    private static boolean importArchive(Context context, FileNode fileNode) {
        try {
            PendingSettingsInstaller settingsInstaller = new PendingSettingsInstaller(context);
            settingsInstaller.unpackArchive(fileNode);
            return true;
        } catch(IOException ioe) {
            Log.d("nextapp.fx", "Internal error.", ioe);
        }
        return false;
    }

    private static void onImportDismissed(Context context, DialogInterface dialogInterface) {
        restartApplication(context);
    }

    /**
     * Runs on the handler's thread. If MessageUtil returns no dialog, no dismiss listener is
     * attached and the app is not restarted.
     */
    private static void showImportResult(boolean result, final Context context) {
        if(result) {
            Dialog dialog = MessageUtil.show(context, context.getString(Strings.configRestoreCompleteTitle),
                    context.getString(Strings.configRestoreCompleteMessage), null);
            if(dialog != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        onImportDismissed(context, dialogInterface);
                    }
                });
            }
        } else {
            ToastUtil.showToastResource(context, Strings.configRestoreFailed);
        }
    }

    /**
     * Runs on the task thread. A null path, a catalog item that is not a FileNode, or an
     * ArchiveException returns early without posting, so no result is shown in those cases.
     */
    private static void loadAndImport(FilePath fpath, Context context, Handler handler) {
        if(fpath == null) {
            return;
        }
        FileNode fileNode;
        try {
            Titled catalogItem = CatalogFactory.resolveCatalogItem(context, fpath);
            if(!(catalogItem instanceof FileNode)) {
                return;
            }
            fileNode = (FileNode) catalogItem;
        } catch(ArchiveException ae) {
            return;
        }

        // Unpacking happens here, off the UI thread, before anything is posted back.
        boolean result = importArchive(context, fileNode);

        final boolean tResult = result;
        final Context fContext = context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                showImportResult(tResult, fContext);
            }
        });
    }

    private static void startImport(Context context, Handler handler, final FilePath fpath) {
        TaskThread taskThread = new TaskThread(ConfigExport.class, context.getString(Strings.configTaskTitle), new Runnable() {
            @Override
            public void run() {
                loadAndImport(fpath, context, handler);
            }
        });
        taskThread.start();
    }

    /**
     * Schedules the explorer activity about 100 ms ahead on the wall clock and then ends the
     * process. FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
     */
    private static void restartApplication(Context context) {
        Intent restartIntent = new Intent().setClassName(context, "nextapp.fx.ui.ExplorerActivity");
        PendingIntent pendingIntent = PendingIntents.getActivityPendingIntent(context, 1000, restartIntent,
                PendingIntents.immutableFlag | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager the process still exits, but nothing relaunches it.
        if (mgr != null) {
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        }
        System.exit(0);
    }
}
