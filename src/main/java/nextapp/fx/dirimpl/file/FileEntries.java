/*
 * Maps file system paths and FilePath locations to file nodes, and probes whether an entry's
 * storage volume accepts writes. A path is canonicalized and matched against each known volume's
 * root. The matching volume's catalog wraps it as a directory or file node, and the root volume
 * serves as fallback when no volume matches or canonicalization fails. The write probe runs only
 * for user volumes other than the primary one. The not-writable helpers turn failures into false,
 * so they can be called while choosing an error.
 */
package nextapp.fx.dirimpl.file;

import android.content.Context;
import android.util.Log;

import app.mime.FileUtils;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;

import app.error.ArchiveException;
import app.error.FilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileEntries {

    /**
     * Returns null for an empty location or one without a FileCatalog element; otherwise the last
     * such catalog resolves the file.
     */
    public static File getFileFromLocation(FilePath location) {
        if (location.size() == 0) {
            return null;
        }

        FileCatalog catalog = location.findLastOfType(FileCatalog.class);
        if (catalog == null) {
            return null;
        }

        return catalog.resolveFile(location);
    }

    public static AbstractFileEntry getEntryForLocation(Context context, FilePath location) throws ArchiveException {
        File file = getFileFromLocation(location);
        if (file == null) {
            return null;
        }

        return getEntryForPath(context, file.getAbsolutePath());
    }

    public static AbstractFileEntry getEntryForPath(Context context, String path) throws ArchiveException {
        return resolveEntry(context, path, true);
    }

    /**
     * Throws not-found if the path does not exist. With canonicalize false, the path is matched as
     * given.
     */
    public static AbstractFileEntry resolveEntry(Context context, String path, boolean canonicalize) throws ArchiveException {
        File pathFile = new File(path);

        if (!pathFile.exists()) {
            throw ArchiveException.notFound(null, path);
        }

        if (canonicalize) {
            try {
                pathFile = FileUtils.getCanonicalFileSafe(pathFile);
            } catch(IOException ioe) {
                // If canonicalization fails, the uncanonicalized file is placed under the root
                // volume instead of matched against the volumes.
                return getFallbackEntry(context, pathFile);
            }
        }

        final VolumeInfo[] vols = StorageVolumes.getInstance(context).getVolumes();
        // Volumes are tried from last to first.
        for (int i = vols.length - 1; i >= 0; i--) {
            final VolumeInfo vol = vols[i];
            final FileCatalog volCatalog = new FileCatalog(context, vol);
            // The first volume, in this reverse order, whose root prefixes the path gives the
            // entry.
            final AbstractFileEntry entry = createEntry(volCatalog, pathFile);
            if (entry != null) {
                return entry;
            }
        }

        AbstractFileEntry fallbackEntry = getFallbackEntry(context, pathFile);
        return  fallbackEntry;
    }

    /**
     * Builds a node only when the file lies under the catalog's volume root. For root
     * "/storage/emulated/0" and directory "/storage/emulated/0/DCIM", the paths become
     * ".../0/DCIM/" and ".../0/", so subPath is "DCIM/". The trailing slashes keep a root such as
     * ".../0" from matching ".../01/x".
     */
    private static AbstractFileEntry createEntry(FileCatalog catalog, File pathFile) {
        FilePath entryPath = new FilePath(new Object[]{catalog});
        String nodeAbsolutePath = pathFile.getAbsolutePath();

        if (pathFile.isDirectory() && !nodeAbsolutePath.endsWith("/")) {
            nodeAbsolutePath += "/";
        }

        String catalogPath = catalog.storage.path;

        if (!catalogPath.endsWith("/")) {
            catalogPath += "/";
        }

        if (nodeAbsolutePath.indexOf(catalogPath) != 0) {
            return null;
        }

        // The volume root itself gives an empty subPath, so its location is just the catalog.
        String subPath = nodeAbsolutePath.substring(catalogPath.length());
        if (subPath.length() != 0) {
            entryPath = new FilePath(entryPath, subPath);
        }

        AbstractFileEntry entry;
        if (pathFile.isDirectory()) {
            entry = new FileDirectoryCatalog(catalog, entryPath, pathFile);
        } else {
            FileEntryCatalog feCat = new FileEntryCatalog(catalog, entryPath, pathFile);
            // File nodes get their size from the file length at creation time.
            feCat.setSize(pathFile.length());
            entry = feCat;
        }
        return entry;
    }


    public static FilePath getLocationForPath(Context context, String path) throws ArchiveException {
        return FileEntries.getEntryForPath(context, path).getPath();
    }

    /**
     * Places the file under the root volume, and throws an internal error if it does not lie below
     * that volume's path either.
     */
    private static AbstractFileEntry getFallbackEntry(Context context, File file) throws ArchiveException {
        final FileCatalog volCatalog = new FileCatalog(context, StorageVolumes.getInstance(context).getRootVolume());
        final AbstractFileEntry entry = createEntry(volCatalog, file);
        if (entry == null) {
            throw ArchiveException.internalError(null);
        }
        return entry;
    }

    /**
     * External means a user volume that is not the primary volume; system volumes never count.
     */
    private static boolean isExternalVolume(Context context, AbstractFileEntry fileEntry) {
        VolumeInfo volume = fileEntry.catalog.storage;
        if (!volume.type.isUser) {
            return false;
        }

        return !StorageVolumes.getInstance(context).getPrimaryVolume().equals(volume);
    }

    /**
     * Returns true only when the path resolves to an entry on an external volume and the write
     * probe fails. Lookup errors and runtime exceptions give false.
     */
    public static boolean isFileNotWritable(Context context, File target) {
        try {
            AbstractFileEntry tnode;
            try {
                tnode = getEntryForPath(context, target.getAbsolutePath());
            } catch(ArchiveException ae) {
                return false;
            }
            if (!isExternalVolume(context, tnode)) {
                return false;
            }
            boolean ww = isWritable(context, tnode);
            return !ww;
        } catch(RuntimeException re) {
            Log.e("nextapp.fx", "Unexpected runtime exception.", re);
            return false;
        }
    }

    /**
     * Same rule as isFileNotWritable, for an entry already in hand.
     */
    public static boolean isEntryNotWritable(Context context, AbstractFileEntry targetNode) {
        try {
            if (!isExternalVolume(context, targetNode)) {
                return false;
            }
            boolean ww = isWritable(context, targetNode);
            return !ww;
        } catch(RuntimeException re) {
            Log.e("nextapp.fx", "Unexpected runtime exception.", re);
            return false;
        }
    }

    // Probes the volume by writing and deleting a temporary file.
    private static boolean isWritable(Context context, AbstractFileEntry fileEntry) {
        final VolumeInfo storage = fileEntry.catalog.storage;
        // A random hex prefix makes probe names such as ".1a2b3c.testwrite.0" unlikely to clash
        // with existing files. The probe is written at the volume root, not in the entry's
        // directory.
        String prefix = Integer.toString((int)(Math.random() * Integer.MAX_VALUE), 16);

        File testFile = null;
        for (int i = 0; i < 10; i++) {
            File currentTest = new File(storage.path, "." + prefix + ".testwrite." + i);
            if (!currentTest.exists()) {
                testFile = currentTest;
                break;
            }
        }
        // If all ten candidate names exist, the volume is assumed writable.
        if (testFile == null) {
            Log.w("nextapp.fx", "Unable to test if filesystem is writable: " + storage);
            return true;
        }

        // Failing to open, write, close or delete the probe file all report not writable.
        boolean result = true;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(testFile);
            out.write('A');
        } catch (IOException e) {
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException f) {
                    result = false;
                }
            }
        }

        if (testFile.exists()) {
            if (!testFile.delete()) {
                result = false;
            }
        }
        return result;
    }


}
