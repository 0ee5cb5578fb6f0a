/*
 * Exports the app's settings to a zip archive. A name dialog is prefilled with the root catalog's
 * path and a time-stamped file name. The chosen file node is then written on a background task
 * thread. That thread copies a fixed list of files from the app's private data directory and,
 * while a trial is active, adds its expiry. The outcome goes back through a Handler, bound to the
 * thread that launched the task, so the success or failure toast runs there.
 */
package app.config.transfer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import app.core2.TrialState;
import app.dirlist.CatalogFactory;
import app.task.CancelException;
import app.task.TaskThread;
import app.ui.util.ToastUtil;

import app.error.ArchiveException;
import app.error.FilePath;

import dialogs.FileNameDialog;

import app.res.Strings;

import node.FileNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nextapp.xf.dir.LocalCatalog;

public class ConfigExport {
    /**
     * Paths relative to the app's data directory, copied in list order. The collection is
     * unmodifiable, so it can be shared by every backup run.
     */
    private static final Collection<String> backupFiles;

    static {
        Collection<String> settingsFiles = new ArrayList<String>();
        settingsFiles.add("databases/Bookmarks.db");
        settingsFiles.add("databases/Net.db");
        settingsFiles.add("app_FileInfo/options.xml");
        settingsFiles.add("shared_prefs/nextapp.fx_preferences.xml");
        backupFiles = Collections.unmodifiableCollection(settingsFiles);
    }

    /**
     * Builds a fixed prefix, then the local time in the yyyyMMdd_HHmm pattern (eight date digits,
     * an underscore, four time digits), then the .fxconfig extension. Locale.US keeps the digits
     * ASCII on any device locale.
     */
    private static String createBackupFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);

        StringBuilder result = new StringBuilder();
        result.append("FX_");
        result.append(sdf.format(new Date()));
        result.append(".fxconfig");
        return result.toString();
    }

    public static void showBackupDialog(final Context context) {
        FileNameDialog fileNameDialog = new FileNameDialog(context);
        // Stays null when no root catalog is found, and the dialog is then given no default
        // parent.
        FilePath defaultParent = null;
        LocalCatalog rootCatalog = CatalogFactory.findRootCatalog(context);
        if(rootCatalog == null) {
            Log.w("nextapp.fx", "Unable to obtain root path");
        } else {
            defaultParent = rootCatalog.getRootPath();
        }

        fileNameDialog.setInitialValue(defaultParent, createBackupFileName());
        // Runs once the user confirms a name and hands the chosen node to the background backup.
        fileNameDialog.setListener(fileNode -> startBackup(context, fileNode));
        fileNameDialog.show();
    }

    /**
     * Returns false when the package lookup, an I/O step or the archive layer fails. It returns
     * true on success and also when a CancelException ends the copy early.
     */
    private static boolean writeBackupArchive(Context context, FileNode fileNode) {
        File dataDir;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            dataDir = new File(ai.dataDir);
        } catch(PackageManager.NameNotFoundException nnfe) {
            Log.e("nextapp.fx", "Internal error.", nnfe);
            return false;
        }

        // One timestamp is taken up front, so every entry, the trial one included, carries the
        // same modification time.
        long timeMillis = System.currentTimeMillis();

        try {
            ZipOutputStream zipOut = new ZipOutputStream(fileNode.openOutputStream(context, -1));
            byte[] buffer = new byte[4096];
            ZipEntry zipEntry;
            for(String relativeFilePathString : backupFiles) {
                File file = new File(dataDir, relativeFilePathString);
                // Files that do not exist yet are skipped, so an archive can hold fewer entries
                // than the list, or none.
                if(!file.exists()) {
                    continue;
                }
                // Only the last path segment is kept, so databases/Bookmarks.db is stored as
                // Bookmarks.db. The listed files must therefore have distinct file names.
                zipEntry = new ZipEntry(file.getName());
                zipEntry.setTime(timeMillis);
                zipOut.putNextEntry(zipEntry);
                FileInputStream fin = new FileInputStream(file);
                int r;
                // Copies in 4096-byte chunks until read returns -1 at end of file.
                while((r = fin.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, r);
                }
                fin.close();
                zipOut.closeEntry();
            }

            // The expiry is stored as decimal text in an entry named trialexp, encoded with the
            // platform default charset.
            if(TrialState.isTrialActive(context)) {
                long trialExpiry = TrialState.getExpiry(context);
                zipEntry = new ZipEntry("trialexp");
                zipEntry.setTime(timeMillis);
                zipOut.putNextEntry(zipEntry);
                zipOut.write(String.valueOf(trialExpiry).getBytes());
                zipOut.closeEntry();
            }

            // Closing writes the zip directory. It is reached only when every entry succeeded, so
            // a failure leaves the output unfinished.
            zipOut.close();
        } catch(IOException ioe) {
            Log.e("nextapp.fx", "Internal error.", ioe);
            return false;
        } catch(CancelException ce) {
            // User canceled.  Do nothing.
        } catch(ArchiveException ae) {
            Log.e("nextapp.fx", "Internal error.", ae);
            return false;
        }
        return true;
    }

    private static void startBackup(Context context, FileNode fileNode) {
        launchBackupTask(context, fileNode);
    }

    private static void showBackupResult(boolean result, Context context) {
        int toastMessage = result ? Strings.configBackupSuccess : Strings.configBackupFailed;
        ToastUtil.showToastResource(context, toastMessage);
    }

    /**
     * Runs on the task thread. The boolean is copied into final locals so the posted Runnable can
     * show the toast on the handler's thread.
     */
    private static void runBackupTask(Context context, FileNode fileNode, Handler handler) {
        boolean result = writeBackupArchive(context, fileNode);
        final boolean tResult = result;
        final Context fContext = context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                showBackupResult(tResult, fContext);
            }
        });
    }

    private static void launchBackupTask(final Context context, final FileNode fileNode) {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the dialog's callback thread.
        final Handler handler = new Handler();
        final TaskThread taskThread = new TaskThread(ConfigExport.class, context.getString(Strings.configTaskTitle), new Runnable() {
            @Override
            public void run() {
                runBackupTask(context, fileNode, handler);
            }
        });
        taskThread.start();
    }
}
