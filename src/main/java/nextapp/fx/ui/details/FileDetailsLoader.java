/*
 * Gathers the details shown for one file-system node. The constructor sorts the node into its
 * typed views and works out cheap values: the path, the MIME type, the storage group, the access
 * link and a package name taken from the path. load() fills the other fields on the worker task in
 * a fixed order: refresh the node, resolve a link target, stat the file system, look up an
 * installed package, parse an APK, then query the media, audio, video and image data. Each step
 * returns early when its inputs are missing, so a getter gives null or false for anything that
 * does not apply or has not been loaded yet.
 */
package nextapp.fx.ui.details;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import media.AudioLookup;
import media.Cover;
import media.MediaType;
import media.TrackInfo;

import app.core3.IntPair;

import app.error.ArchiveException;
import app.error.FilePath;
import app.error.ServiceManager;

import image.decode.ImageDecodeException;
import image.decode.ImageDecoder;

import app.dirlist.CatalogFactory;

import app.media.ExifHelper;
import app.media.MediaImage;
import app.media.MediaImageFinder;

import app.media2.MediaEntry;

import nextapp.fx.dirimpl.shell.ShellNode;

import node.ActionableNode;
import node.BaseNode;
import node.ChildResolver;
import node.ContainerNode;
import node.FileHandle;
import node.FileNode;
import node.HandleProvider;
import node.NamedContainer;
import node.SpecialNode;
import node.Titled;

import nextapp.xf.dir.LocalFileCatalog;

import app.core2.Preferences;

import app.preview.ItemIconResolver;

import app.mime.MediaSelection;
import app.mime.MimeTypes;
import app.mime.MountTable;
import app.mime.StorageStats;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;

import app.util2.StreamSource;

import app.task.CancelException;
import app.task.TaskThread;

import media2.VideoCache;
import media2.VideoItem;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

class FileDetailsLoader {
    final BaseNode source;
    final ContainerNode directorySource;
    final FileNode fileSource;
    final MediaSelection mountPoint;
    /**
     * Set only for nodes that implement Titled, taken from getTitle(); when it is null, every
     * path-based step in load() is skipped.
     */
    final String path;
    final boolean isApk;
    final SpecialNode linkSource;
    private final HandleProvider archiveSource;
    final String packageName;
    final boolean shellFile;
    final ActionableNode rootFile;
    final Uri uri;
    final String mimeType;
    final boolean isRemote;
    final String displayName;
    /**
     * True when the node is indexed, when a mount point sits exactly at the path, or when the node
     * is a NamedContainer at its local catalog's root.
     */
    final boolean hasDirectoryState;
    final LocalFileCatalog catalog;

    private final Context context;
    /**
     * Parsed from the APK file itself, while packageInfo holds the installed package whose name
     * was taken from the path.
     */
    private ApkInfo archivePackage;
    private ApkInfo packageInfo;
    private boolean packageFound;
    private boolean packageEnabled;
    private boolean systemPackage;
    private boolean systemSignatureMatch;
    private Signature[] signatures;
    private String[] requestedPermissions;
    private String dataDir;
    private String sourcePath;
    private String title;
    private String description;
    private StorageStats filesystemStat;
    private MountTable.MountEntry catalogEntry;
    private TrackInfo mountInfo;
    private MediaType usageInfo;
    private Cover volumeInfo;
    private MediaImage mediaInfo;
    private IntPair exposureInfo;
    private ExifInterface exifData;
    private VideoItem locationInfo;
    private MediaEntry mediaMetadata;

    FileDetailsLoader(Context context, BaseNode source) {
        this.context = context;
        this.source = source;
        Preferences preferences = Preferences.getInstance(context);
        // Each typed view is either this same node or null, so later code tests these fields
        // instead of repeating the instanceof checks.
        this.directorySource = source instanceof ContainerNode ? (ContainerNode) source : null;
        this.fileSource = source instanceof FileNode ? (FileNode) source : null;
        this.linkSource = source instanceof SpecialNode ? (SpecialNode) source : null;
        this.archiveSource = source instanceof HandleProvider ? (HandleProvider) source : null;
        this.shellFile = source instanceof ShellNode;
        mimeType = fileSource == null ? null : fileSource.getMimeType();
        this.displayName = ItemIconResolver.getIconName(source, false);
        // The storage group and the storage access link exist only for local catalogs; any other
        // catalog leaves catalog, mountPoint and uri all null, which turns off the media lookups.
        if (source.getCatalog() instanceof LocalFileCatalog) {
            catalog = (LocalFileCatalog) source.getCatalog();
            VolumeInfo volumeInfo = catalog.getVolumeInfo();
            this.mountPoint = StorageVolumes.getInstance(context).findGroupForVolume(volumeInfo);
            this.uri = preferences.getStorageAccessLink(volumeInfo);
        } else {
            this.catalog = null;
            this.mountPoint = null;
            this.uri = null;
        }
        if (source instanceof Titled) {
            path = ((Titled) source).getTitle();
            rootFile = source instanceof ActionableNode ? (ActionableNode) source : null;
            // The checks run from cheapest to most specific and stop at the first true result; a
            // node that is not an ActionableNode skips straight to the mount-table check.
            boolean hasDS = rootFile == null ? false : rootFile.isIndexed();
            if (!hasDS) {
                hasDS = MountTable.getInstance().getMountByPoint(path) != null;
            }

            if (!hasDS) {
                // The root test needs a local catalog and a NamedContainer, and it compares
                // getPath() rather than the title-based path.
                hasDS = catalog != null && (source instanceof NamedContainer) && source.getPath().equals(catalog.getRootPath());
            }
            hasDirectoryState = hasDS;
        } else {
            path = null;
            rootFile = null;
            hasDirectoryState = false;
        }
        isRemote = source.isRemote();
        // Taken from the path, for example the segment after Android/data, and used by load() to
        // look for an installed package with that name.
        this.packageName = path == null ? null : extractPackageNameFromPath(path);
        // Only an exact match of the APK MIME type counts, and a path is also required because
        // loadPackageInfo parses the file through it.
        this.isApk = path != null && mimeType != null && mimeType.equals("application/vnd.android.package-archive");
    }

    /**
     * Runs only for image MIME types, and each of its three reads can fail or be skipped without
     * affecting the others.
     */
    private void loadExifAndTags() {
        if (path == null || !MimeTypes.isImage(mimeType)) {
            return;
        }
        StreamSource streamSource = CatalogFactory.getStreamSource(context, path);
        // If the dimensions cannot be decoded, exposureInfo stays null without any log entry,
        // while an EXIF failure below is logged.
        try {
            exposureInfo = ImageDecoder.readDimensions(streamSource);
        } catch (ImageDecodeException ide) {
        }
        try {
            exifData = ExifHelper.readExif(streamSource);
        } catch (IOException ioe) {
            Log.w("nextapp.fx", "Unable to parse EXIF information for file.", ioe);
        }
        // The media-store image record needs a storage group, so non-local nodes never get
        // mediaInfo.
        if (mountPoint != null) {
            mediaInfo = new MediaImageFinder(context).findByPath(mountPoint, path);
        }
    }

    /**
     * Looks up the media-store entry by path through the ContentResolver; it runs for any MIME
     * type, as long as both the path and the storage group exist.
     */
    private void loadMediaMetadata() {
        if (path == null || mountPoint == null) return;
        ContentResolver resolver = context.getContentResolver();
        mediaMetadata = MediaEntry.queryByPath(resolver, mountPoint, path);
    }

    /**
     * Reads the package inside an APK file and compares it with any installed package of the same
     * name, filling the flags, signatures, data directory and permission labels.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private void loadPackageInfo(PackageManager pm) {
        if (!isApk) {
            return;
        }

        String filePath = path;
        FileHandle fh = null;
        // An archive-backed node is parsed through the local file its handle exposes; if the
        // handle cannot be obtained, the node's own path is tried instead.
        if (archiveSource != null) {
            try {
                fh = archiveSource.getFileHandle(context);
                filePath = fh.getFile().getAbsolutePath();
            } catch (ArchiveException e) {
                // Falls back to the node's own path.
            }
        }
        try {
            // When the archive cannot be parsed, all package fields keep their defaults, and the
            // finally block still runs.
            archivePackage = ApkInfo.getArchiveInfo(
                    pm, filePath, PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS);
            if (archivePackage == null) {
                return;
            }
            // This local variable hides the packageInfo field; the field keeps the result of the
            // path-based lookup made in load().
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(archivePackage.info.packageName,
                        PackageManager.GET_SIGNATURES);
            } catch(PackageManager.NameNotFoundException e) {
            }
            if (packageInfo != null && packageInfo.applicationInfo != null) {
                packageFound = true;
                packageEnabled = packageInfo.applicationInfo.enabled;
                if (packageInfo.signatures != null) {
                    signatures = new Signature[packageInfo.signatures.length];
                    System.arraycopy(packageInfo.signatures, 0, signatures, 0, packageInfo.signatures.length);
                }
                // A package counts as a system package only when its installed sourceDir starts
                // with "/system/".
                systemPackage = packageInfo.applicationInfo.sourceDir != null &&
                        packageInfo.applicationInfo.sourceDir.startsWith("/system/");
                dataDir = packageInfo.applicationInfo.dataDir;
                // A system package is compared against the signatures of the "android" platform
                // package; if that package cannot be found, the match flag stays false.
                if (systemPackage) {
                    try {
                        PackageInfo androidPackageInfo = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
                        systemSignatureMatch = systemPackage && signaturesMatch(androidPackageInfo, packageInfo);
                    } catch (PackageManager.NameNotFoundException nnfe) {
                    }
                }
            }

            // Each requested permission is replaced by its label when the platform knows the
            // permission and gives it a label; otherwise the raw name stays, and the array keeps
            // the raw order and length.
            String[] permissionsRaw = archivePackage.info.requestedPermissions;
            if (permissionsRaw != null && permissionsRaw.length != 0) {
                requestedPermissions = new String[permissionsRaw.length];
                for(int i = 0; i < requestedPermissions.length; i++) {
                    String permissionCode = archivePackage.info.requestedPermissions[i];
                    try {
                        PermissionInfo permissionInfo = pm.getPermissionInfo(permissionCode, 0);
                        if (permissionInfo != null) {
                            CharSequence label = permissionInfo.loadLabel(pm);
                            if (label != null) {
                                permissionCode = label.toString();
                            }
                        }
                    } catch (PackageManager.NameNotFoundException nnfe) {
                    }
                    requestedPermissions[i] = permissionCode;
                }
            }

        } finally {
            if (fh != null) {
                try {
                    fh.prepare();
                } catch (ArchiveException ae) {
                }
            }
        }
    }

    /**
     * Looks up the video record only for video MIME types with a path and a storage group.
     */
    private void loadLocationInfo() {
        if (mountPoint == null || path == null || !MimeTypes.isVideo(mimeType)) return;
        locationInfo = new VideoCache(context).findByPath(mountPoint, path);
    }

    /**
     * Returns the path segment following Android/data, Android/obb, data/data or data/obb, if any.
     */
    private static String extractPackageNameFromPath(String path) {
        FilePath filePath = new FilePath(path);
        int segmentCount = filePath.size();
        if (segmentCount < 3) return null;
        Object[] segments = filePath.getElements();

        // The scan runs from the last segment back to index 3, so the last match wins and a pair
        // starting at index 0 is never tried; for the elements [storage, emulated, 0, Android,
        // data, pkg, files], i=5 sees data and Android before it and returns pkg.
        for(int i = segments.length - 1; i >= 3; i--) {
            if (segments[i] instanceof String &&
                    segments[i - 1] instanceof String &&
                    segments[i - 2] instanceof String) {
                String pathSegment = (String) segments[i - 1];
                String secondPathSegment = (String) segments[i - 2];
                if (("data".equalsIgnoreCase(pathSegment) || "obb".equalsIgnoreCase(pathSegment)) &&
                        ("android".equalsIgnoreCase(secondPathSegment) ||
                                "data".equalsIgnoreCase(secondPathSegment))) {
                    return (String) segments[i];
                }
            }
        }
        return null;
    }

    private static boolean signaturesMatch(PackageInfo packageInfo1, PackageInfo packageInfo2) {
        if (packageInfo1 == null || packageInfo2 == null ||
                packageInfo1.signatures == null || packageInfo2.signatures == null ||
                packageInfo1.signatures.length < 1 || packageInfo2.signatures.length < 1) {
            return false;
        }
        // When each side has exactly one signature, a single equals() call decides the result.
        if (packageInfo1.signatures.length == 1 && packageInfo2.signatures.length == 1) {
            return packageInfo1.signatures[0].equals(packageInfo2.signatures[0]);
        }
        // With more than one signature, the two sides are compared as sets, ignoring order and
        // repeats: [A, B] matches [B, A], and [A, A, B] matches [A, B].
        List<Signature> list1 = Arrays.asList(packageInfo1.signatures);
        List<Signature> list2 = Arrays.asList(packageInfo2.signatures);
        return list1.containsAll(list2) && list2.containsAll(list1);
    }

    /**
     * Runs only for audio: it finds the track by path, then uses the track id for the media type
     * and the album id for the cover; without a track, both stay null.
     */
    private void loadStorageInfo() {
        if (mountPoint == null || path == null || !MimeTypes.isAudio(mimeType)) return;
        AudioLookup lookup = new AudioLookup(context);
        mountInfo = lookup.getTrackInfo(mountPoint, path);
        if (mountInfo == null) return;
        usageInfo = lookup.getMediaType(mountPoint, mountInfo.getTrackId());
        volumeInfo = lookup.getCover(mountPoint, mountInfo.getAlbumId());
    }

    /**
     * The mount entry is looked up only after the path has been statted successfully.
     */
    private void loadFileStat() {
        if (path == null) return;
        try {
            filesystemStat = new StorageStats(path);
        } catch (IOException ioe) {
            Log.d("nextapp.fx", "Unable to stat filesystem.", ioe);
            // A failed stat leaves both filesystemStat and catalogEntry null.
            return;
        }
        catalogEntry = MountTable.getInstance().getMountAt(path, false);
    }

    Cover getVolumeInfo() {
        return volumeInfo;
    }

    ApkInfo getPackageInfo() {
        return packageInfo;
    }

    TrackInfo getStorageInfo() {
        return mountInfo;
    }

    MediaType getUsageInfo() {
        return usageInfo;
    }

    String getTitle() {
        return title;
    }

    MountTable.MountEntry getCatalogEntry() {
        return catalogEntry;
    }

    StorageStats getFilesystemStat() {
        return filesystemStat;
    }

    MediaImage getMediaInfo() {
        return mediaInfo;
    }

    IntPair getExposureInfo() {
        return exposureInfo;
    }

    ExifInterface getExifData() {
        return exifData;
    }

    MediaEntry getMediaMetadata() {
        return mediaMetadata;
    }

    ApkInfo getArchivePackage() {
        return archivePackage;
    }

    String getDataDir() {
        return dataDir;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    String[] getRequestedPermissions() {
        return requestedPermissions;
    }

    String getSourcePath() {
        return sourcePath;
    }

    String getDescription() {
        return description;
    }

    VideoItem getLocationInfo() {
        return locationInfo;
    }

    boolean getPackageFound() {
        return packageFound;
    }

    boolean getPackageEnabled() {
        return packageEnabled;
    }

    boolean getSystemPackage() {
        return systemPackage;
    }

    boolean getSystemSignatureMatch() {
        return systemSignatureMatch;
    }

    /**
     * Must run on the worker thread returned by ServiceManager; it throws CancelException at the
     * checkpoints before the refresh, the stat, the APK parse and the media lookups, leaving later
     * fields unset.
     */
    void load() throws ArchiveException, CancelException {
        TaskThread task = ServiceManager.getWorkerThread();

        if (task.isCancelled()) {
            throw new CancelException();
        }
        // The node is invalidated and re-created before anything is read, so the details reflect
        // its current state.
        source.invalidate();
        source.create(context);

        // For a link-like node, sourcePath is the title of the node it resolves to, or null when
        // that node has no title.
        if (source instanceof ChildResolver) {
            BaseNode resolved = ((ChildResolver) source).resolveNode(context);
            sourcePath = resolved instanceof Titled ? ((Titled) resolved).getTitle() : null;
        } else {
            sourcePath = null;
        }

        // Nodes that are not ActionableNode get no title or description.
        if (rootFile != null) {
            title = rootFile.getDescription(context);
            description = rootFile.getSummary(context);
        }

        if (task.isCancelled()) {
            throw new CancelException();
        }
        loadFileStat();

        PackageManager pm = context.getPackageManager();
        // A failed lookup, or no package name in the path, leaves packageInfo null.
        this.packageInfo = packageName == null ? null :
                ApkInfo.getInstalledInfo(pm, packageName, 0);

        if (task.isCancelled()) {
            throw new CancelException();
        }
        loadPackageInfo(pm);

        if (task.isCancelled()) {
            throw new CancelException();
        }

        // These four lookups run without cancellation checks between them; each one filters by
        // MIME type or storage group on its own.
        loadMediaMetadata();
        loadStorageInfo();
        loadLocationInfo();
        loadExifAndTags();
    }

    /**
     * Holds a PackageInfo together with the label and icon loaded from it; instances come only
     * from the factory methods below.
     */
    static class ApkInfo {
        final PackageInfo info;
        final CharSequence label;
        final Drawable icon;

        private ApkInfo(PackageInfo info, CharSequence label, Drawable icon) {
            this.info = info;
            this.label = label;
            this.icon = icon;
        }

        private static ApkInfo getArchiveInfo(PackageManager pm, String packagePath, int flags) {
            PackageInfo info = pm.getPackageArchiveInfo(packagePath, flags);
            if (info != null && info.applicationInfo != null) {
                // Points the application's source directories at the archive path, so that
                // loadLabel and loadIcon can read resources from the file that was not installed.
                info.applicationInfo.sourceDir = packagePath;
                info.applicationInfo.publicSourceDir = packagePath;
            }
            return createFromInfo(pm, info);
        }

        /**
         * Returns null when there is no application info, so callers test the ApkInfo for null and
         * never see a half-filled one.
         */
        private static ApkInfo createFromInfo(PackageManager pm, PackageInfo info) {
            if (info == null || info.applicationInfo == null) {
                return null;
            }
            CharSequence label = info.applicationInfo.loadLabel(pm);
            Drawable icon = info.applicationInfo.loadIcon(pm);
            return new ApkInfo(info, label, icon);
        }

        /**
         * A package that is not installed gives null instead of an exception.
         */
        private static ApkInfo getInstalledInfo(PackageManager pm, String packageName, int flags) {
            PackageInfo info = null;
            try {
                info = pm.getPackageInfo(packageName, flags);
            } catch (PackageManager.NameNotFoundException nnfe) {
                return null;
            }
            return createFromInfo(pm, info);
        }
    }
}
