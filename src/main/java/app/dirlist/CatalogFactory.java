/*
 * Picks between plain-file access and QIS access according to
 * StorageCompat.storageMode.directAccess, and gives the rest of the app one entry point for both.
 * Catalog lists are built per storage volume, paths are resolved to file or directory items, and
 * streams are opened through those items, with errors mapped onto IOException types. In QIS mode,
 * access to a volume depends on storage access links kept in Preferences, which several methods
 * read.
 */
package app.dirlist;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import app.error.ArchiveException;
import app.error.ArchiveDescriptor;
import app.error.FilePath;

import node.NamedContainer;
import node.NamedFile;
import node.Titled;

import app.mime.PathUtils;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;

import app.core2.Preferences;
import app.core3.StorageCompat;

import app.util2.StreamSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.dirimpl.file.FileEntries;
import nextapp.fx.dirimpl.qis.QISCatalog;
import nextapp.fx.dirimpl.qis.QISUtils;
import nextapp.xf.dir.LocalCatalog;
import nextapp.xf.dir.LocalFileCatalog;
import nextapp.xf.shell.NativeFileAccess;

public class CatalogFactory {

    /**
     * Lists one catalog per volume that passes the filters below; rootAccess admits non-user
     * volumes, and requestAccess matters only in QIS mode.
     */
    public static List<LocalCatalog> getCatalogs(Context context, boolean rootAccess, boolean requestAccess) {
        Preferences preferences = Preferences.getInstance(context);
        if (StorageCompat.storageMode.directAccess) {
            return getFileCatalogs(context, rootAccess);
        }

        return getQisCatalogs(context, preferences, rootAccess, requestAccess);
    }

    /**
     * User volumes are always listed; other volumes are listed only with rootAccess, and all of
     * them as FileCatalog.
     */
    private static List<LocalCatalog> getFileCatalogs(Context context, boolean rootAccess) {
        List<LocalCatalog> catalogs = new ArrayList<>();

        for (VolumeInfo volumeInfo: StorageVolumes.getInstance(context).getAllVolumes()) {
            if (volumeInfo.type.isUser || rootAccess) {
                catalogs.add(new FileCatalog(context, volumeInfo));
            }
        }

        return catalogs;
    }

    /**
     * User volumes get a QISCatalog built from the stored access link, which is null when none was
     * saved; other volumes appear only with rootAccess, and then as FileCatalog.
     */
    private static List<LocalCatalog> getQisCatalogs(Context context, Preferences preferences, boolean rootAccess, boolean requestAccess) {
        List<LocalCatalog> catalogs = new ArrayList<>();

        StorageVolumes storageVolumes = StorageVolumes.getInstance(context);

        for (VolumeInfo volumeInfo: storageVolumes.getAllVolumes()) {
            if (volumeInfo.type.isUser) {
                Uri uri = preferences.getStorageAccessLink(volumeInfo);
                // When requestAccess is set, a stored link that no longer validates is dropped, so
                // the catalog is built as if no grant existed.
                if (uri != null && requestAccess && !QISCatalog.isValidUri(context, uri)) {
                    uri = null;
                }

                catalogs.add(new QISCatalog(context, uri, volumeInfo));
            } else if (rootAccess) {
                catalogs.add(new FileCatalog(context, volumeInfo));
            }
        }
        return catalogs;
    }

    public static NamedContainer getDirectoryItem(Context context, String path) throws ArchiveException {
        Titled titled = resolveItem(context, path);
        // An item that exists but is a file rather than a container is also reported as not found.
        if (!(titled instanceof NamedContainer)) {
            throw ArchiveException.notFound(null, path);
        }

        return (NamedContainer) titled;
    }

    /**
     * Uses the same mode switch as getCatalogs, so the accessor and the catalogs agree on how
     * storage is reached.
     */
    public static DirAccessor getAccessor(Context context) {
        if (StorageCompat.storageMode.directAccess) {
            return new LocalFileAccessor();
        }

        return new QisDirAccessor();
    }

    public static NamedFile getFileItem(Context context, String path) throws ArchiveException {
        Titled titled = resolveItem(context, path);
        if (!(titled instanceof NamedFile)) {
            throw ArchiveException.notFound(null, path);
        }

        return (NamedFile) titled;
    }

    public static Titled resolveCatalogItem(Context context, FilePath filePath) throws ArchiveException {
        // The part of the location after the local catalog is resolved against that catalog.
        int index = filePath.lastIndexOfType(LocalFileCatalog.class);
        // A location with no local catalog in it has nothing to resolve against.
        if (index == -1) {
            throw ArchiveException.notFound(null, filePath.getLabel(context));
        }

        LocalFileCatalog fileCatalog = (LocalFileCatalog) filePath.getElement(index);
        // Skips the catalog element so only the elements after it become the native path: for
        // elements [X, catalog, docs, a.txt], index is 1 and subpath(2) covers docs and a.txt.
        index++;
        return resolveItem(context, fileCatalog.getNativePath(filePath.subpath(index)));
    }

    public static Titled resolveItem(Context context, String path) throws ArchiveException {
        if (StorageCompat.storageMode.directAccess) {
            return FileEntries.getEntryForPath(context, path);
        }

        StorageVolumes storageVolumes = StorageVolumes.getInstance(context);
        // In QIS mode, a path inside a known volume goes through QIS, while a path outside every
        // volume falls back to plain file entries.
        VolumeInfo volumeInfo = storageVolumes.findVolumeForPath(path);
        if (volumeInfo == null) {
            return FileEntries.getEntryForPath(context, path);
        }

        return QISUtils.fromPath(context, path);
    }

    public static LocalFileCatalog findRootCatalog(Context context) {
        // Asks for catalogs without root or access checks and returns the first LocalFileCatalog
        // on the primary volume, or null.
        for (LocalCatalog catalog: getCatalogs(context, false, false)) {
            if (!(catalog instanceof LocalFileCatalog)) {
                continue;
            }

            LocalFileCatalog storageCatalog = (LocalFileCatalog) catalog;
            if (storageCatalog.getVolumeInfo().primary) {
                return storageCatalog;
            }
        }

        return null;
    }

    /**
     * Walks the QIS catalogs in volume order and returns the first one whose storage path, after
     * PathUtils.normalizeTrailingSlash, is a string prefix of path; returns null when none
     * matches.
     */
    public static QISCatalog findQisCatalog(Context context, String path, boolean requestAccess) {
        Preferences preferences = Preferences.getInstance(context);
        for (ArchiveDescriptor catalog: getQisCatalogs(context, preferences, false, requestAccess)) {
            if (!(catalog instanceof QISCatalog)) {
                continue;
            }

            QISCatalog qisCatalog = (QISCatalog) catalog;
            if (!path.startsWith(PathUtils.normalizeTrailingSlash(qisCatalog.storage.path, true))) {
                continue;
            }

            return qisCatalog;
        }

        return null;
    }

    public static boolean hasFullStorageAccess(Context context) {
        Preferences preferences = Preferences.getInstance(context);
        // MANAGED needs the all-files permission; QSAF counts as granted once an access link for
        // the primary volume is stored, without checking that it is still valid; every other mode
        // returns true.
        switch (StorageCompat.storageMode) {
            case MANAGED:
                return isManageStorageGranted();
            case QSAF:
                StorageVolumes volumeFactory = StorageVolumes.getInstance(context);
                Uri uri = preferences.getStorageAccessLink(volumeFactory.getPrimaryVolume());
                return uri != null;
        }
        return true;
    }

    /**
     * Environment.isExternalStorageManager exists only from Android R, and this method is reached
     * only in MANAGED mode.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private static boolean isManageStorageGranted() {
        return Environment.isExternalStorageManager();
    }

    private static InputStream openStreamInternal(Context context, String path) throws IOException {
        return openInputStream(context, path);
    }

    public static boolean hasContent(Context context, String path) {
        // Only a size above zero counts, so an empty file also reports false.
        return NativeFileAccess.getSize(context, path) > 0;
    }

    public static InputStream openInputStream(Context context, String path) throws IOException {
        try {
            return getFileItem(context, path).openInputStream2(context);
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged instead of being wrapped by the catch
            // below.
            throw e;
        } catch (Exception e) {
            // ArchiveException or CancelException (openInputStream2 throws them undeclared).
            // Not-found becomes FileNotFoundException so callers can tell a missing file from
            // other I/O failures; cancellation and other errors are wrapped in IOException.
            if (e instanceof ArchiveException
                    && ((ArchiveException) e).getErrorType() == ArchiveException.ErrorType.NOT_FOUND) {
                throw new FileNotFoundException();
            }

            throw new IOException(e);
        }
    }

    /**
     * Nothing is opened here; each call of the returned source opens a new stream through
     * openInputStream.
     */
    public static StreamSource getStreamSource(Context context, String path) {
        return () -> openStreamInternal(context, path);
    }
}
