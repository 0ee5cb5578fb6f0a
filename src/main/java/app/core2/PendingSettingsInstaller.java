/*
 * Stages an exported settings zip in a private pending directory, then copies its databases and
 * preferences into the app's data directories. unpackArchive extracts every entry and only then
 * writes a fresh READY marker. isReadyToImport accepts that marker only if it is at most five
 * minutes old. importSettings checks the required files, copies them, and clears the directory
 * afterwards whether or not the copies succeed.
 */
package app.core2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.mime.FileUtils;
import app.task.CancelException;
import app.error.ArchiveException;
import node.FileNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PendingSettingsInstaller {

    /**
     * All must exist and be readable before anything is copied; READY is among them, so a
     * directory without the marker is rejected as well.
     */
    private static final Collection<String> requiredFiles;

    static {
        Collection<String> rf = new HashSet<>();
        rf.add("READY");
        rf.add("Bookmarks.db");
        rf.add("nextapp.fx_preferences.xml");
        requiredFiles = Collections.unmodifiableCollection(rf);
    }

    private final Context context;
    private final File pendingDir;

    public PendingSettingsInstaller(final Context context) {
        this.context = context;
        pendingDir = context.getDir("ConfigPendingInstall", Context.MODE_PRIVATE);
    }

    /**
     * Deletes only the plain files directly inside the pending directory, then the directory
     * itself. A failure is logged and the loop goes on, so one stuck file does not stop the rest
     * from being removed. A single IOException is thrown at the end if anything failed.
     */
    private void clearPending() throws IOException {
        File[] files = pendingDir.listFiles();
        if (files == null) {
            throw new IOException("Cannot list directory: " + pendingDir.getAbsolutePath());
        }

        boolean failed = false;
        for (File f : files) {
            if (f.isDirectory()) continue;
            if (!f.delete()) {
                Log.w("nextapp.fx", "Failed to delete file: " + f.getAbsolutePath());
                failed = true;
            }
        }
        if (!pendingDir.delete()) {
            Log.w("nextapp.fx", "Failed to remove directory: " + pendingDir.getAbsolutePath());
            failed = true;
        }
        if (failed) {
            throw new IOException("Failed to clear pending configuration.");
        }
    }

    /**
     * Static, so callers can check without building an installer; it resolves the same directory
     * through getDir.
     */
    public static boolean isReadyToImport(Context context) {
        File pendingDir = context.getDir("ConfigPendingInstall", Context.MODE_PRIVATE);
        if (pendingDir == null) return false;

        File readyFile = new File(pendingDir, "READY");
        if (!readyFile.exists()) return false;

        // The ready marker must have been written within the last five minutes.
        long lm = readyFile.lastModified();
        long currentTime = System.currentTimeMillis();
        // Rejects future timestamps as well as ones older than 300000 ms: with the current time at
        // 1000000, lm must lie between 700000 and 1000000 inclusive.
        if (lm > currentTime || lm < currentTime - (1000 * 60 * 5)) {
            Log.d("nextapp.fx", "Not importing settings, time not valid.");
            return false;
        }

        return true;
    }

    /**
     * A missing required file throws here and leaves the pending directory intact; past this point
     * the finally block always clears it.
     */
    public void importSettings() throws IOException {
        for (String filename : requiredFiles) {
            File f = new File(pendingDir, filename);
            if (!f.exists() || !f.canRead()) {
                throw new IOException("Required file missing, aborting installation." + filename);
            }
        }

        File homeDir;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            homeDir = new File(info.dataDir);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }

        File databasesDir;
        File prefsDir;
        long expiry;
        try {
            databasesDir = new File(homeDir, "databases");
            if (!databasesDir.exists()) {
                throw new IOException("Target directory does not exist: " + databasesDir.getAbsolutePath());
            }
            prefsDir = new File(homeDir, "shared_prefs");
            if (!prefsDir.exists()) {
                throw new IOException("Target directory does not exist: " + prefsDir.getAbsolutePath());
            }
            File fileInfoDir = context.getDir("FileInfo", Context.MODE_PRIVATE);
            if (!fileInfoDir.exists()) {
                throw new IOException("Target directory does not exist: " + fileInfoDir.getAbsolutePath());
            }

            File fileInfoOptions = new File(pendingDir, "options.xml");
            File netDb = new File(pendingDir, "Net.db");
            File bookmarksDb = new File(pendingDir, "Bookmarks.db");
            File sharedPrefs = new File(pendingDir, "nextapp.fx_preferences.xml");
            File expiryFile = new File(pendingDir, "trialexp");
            // Any null first line or non-numeric value leaves expiry at Long.MIN_VALUE, which
            // below means the trial setting is left alone.
            String expiryString = FileUtils.readFirstLine(expiryFile.getAbsolutePath());

            if (expiryString != null) {
                try {
                    expiry = Long.parseLong(expiryString);
                } catch (NumberFormatException e) {
                    expiry = Long.MIN_VALUE;
                }
            } else {
                expiry = Long.MIN_VALUE;
            }

            // No class of this build writes Net.db: like options.xml, it is copied when the export holds one.
            if (netDb.exists()) FileUtils.copyFile(netDb, new File(databasesDir, "Net.db"));
            // Copied unconditionally because the required-file check guaranteed them; options.xml,
            // like Net.db, is copied only if present.
            FileUtils.copyFile(bookmarksDb, new File(databasesDir, "Bookmarks.db"));
            FileUtils.copyFile(sharedPrefs, new File(prefsDir, "nextapp.fx_preferences.xml"));
            if (fileInfoOptions.exists()) {
                FileUtils.copyFile(fileInfoOptions, new File(fileInfoDir, "options.xml"));
            }
        } finally {
            // Runs even when a copy throws; if the clear itself fails, its IOException replaces
            // the one from the try block.
            clearPending();
        }
        // Applied only after the copies and the clear have succeeded, so a failed import never
        // changes the stored expiry.
        if (expiry != Long.MIN_VALUE) {
            TrialState.setExpiry(context, expiry);
        }
        Log.i("nextapp.fx", "Settings import completed successfully.");
    }

    public void unpackArchive(FileNode archiveFile) throws IOException {
        ZipInputStream zin = null;
        boolean unpacked = false;
        try {
            zin = new ZipInputStream(archiveFile.openInputStream2(context));
            ZipEntry ze;
            byte[] readBuf = new byte[4096];

            // Each entry's canonical path must begin with the canonical pending path; a name such
            // as ../x resolves outside it and aborts the whole unpack.
            String containerPath = pendingDir.getCanonicalPath();
            while ((ze = zin.getNextEntry()) != null) {
                File outFile = new File(pendingDir, ze.getName());
                String filePath = outFile.getCanonicalPath();
                if (!filePath.startsWith(containerPath)) {
                    throw new IOException("Aborting due to zip file containing deliberately invalid paths: "
                            + outFile.getCanonicalPath() + "-" + pendingDir.getAbsolutePath());
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(outFile);
                    int readLen;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, so
                    // each outer iteration copies exactly one entry.
                    while ((readLen = zin.read(readBuf)) != -1) {
                        out.write(readBuf, 0, readLen);
                    }
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
            // Set before close so that the finally block neither clears the directory nor closes
            // the stream a second time.
            unpacked = true;
            zin.close();

            File readyMarker = new File(pendingDir, "READY");
            // The archive may contain its own READY entry. It is deleted and created again so that
            // its modification time marks the end of unpacking, which is what isReadyToImport
            // measures.
            if (readyMarker.exists()) {
                if (!readyMarker.delete()) {
                    throw new IOException("Failed to create ready marker file.");
                }
            }
            if (!readyMarker.createNewFile()) {
                clearPending();
                throw new IOException("Failed to create ready marker file.");
            }
        } catch (IOException e) {
            // IOExceptions pass through unchanged, and the next clause wraps everything else, so
            // callers only ever see IOException.
            throw e;
        } catch (Exception e) {
            // Nodes throw ArchiveException and CancelException without declaring them.
            throw new IOException(e);
        } finally {
            if (!unpacked) {
                clearPending();
                if (zin != null) {
                    zin.close();
                }
            }
        }
    }
}
