/*
 * Represents one storage volume as the root of a file tree. It keeps the volume's VolumeInfo and a
 * File for the volume path. For external volumes, or when the debug flag forces it, it also keeps
 * a Storage Access Framework link read from Preferences. Entry classes turn a FilePath into a File
 * with resolveFile, and they choose between direct java.io.File operations and document URIs by
 * whether storageUri is null. Space figures are cached in fields that calculateSize fills. Only
 * storage and storageUri are parceled, in that order, and equality rests on storage alone.
 */
package nextapp.fx.dirimpl.file;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;

import app.error.ArchiveException;
import app.error.FilePath;
import app.catalog.Catalog;
import app.catalog.IndexProvider;
import app.core.DebugFlags;
import app.core3.ObjectUtils;
import node.ContainerNode;
import node.Measurable;
import app.core2.Preferences;
import catalog.SearchCatalog;
import app.mime.VolumeInfo;
import app.res.Strings;

import nextapp.fx.res.LocalStorageResources;
import nextapp.xf.dir.DirectoryCatalog;
import nextapp.xf.dir.LocalCatalog;
import nextapp.xf.dir.LocalFileCatalog;

import java.io.File;

public class FileCatalog implements DirectoryCatalog, LocalCatalog, LocalFileCatalog, Measurable, IndexProvider {

    /**
     * Rebuilds through the Parcel constructor, which reads storage and then storageUri in the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<FileCatalog> CREATOR = new Parcelable.Creator<FileCatalog>() {

        public FileCatalog createFromParcel(Parcel in) {
            return new FileCatalog(in);
        }

        @Override
        public FileCatalog[] newArray(int size) {
            return new FileCatalog[size];
        }
    };

    public final VolumeInfo storage;
    /**
     * Null means files are handled directly through java.io.File. When set, directory and file
     * entries of this catalog delete, create and write through document URIs built from it.
     */
    final Uri storageUri;
    /**
     * A path holding only this catalog. resolveFile maps it to rootFile itself, and child entries
     * build their paths by extending it.
     */
    private final FilePath location = new FilePath(new Object[]{this});
    private final File rootFile;
    /**
     * Both counts are 0 until calculateSize has run, and they keep their previous values if StatFs
     * rejects the path.
     */
    private long totalSpace;
    private long freeSpace;

    public FileCatalog(Context context, VolumeInfo storage) {
        this.storage = storage;
        // Only these volumes look up a document link; all other volumes get a null storageUri and
        // direct file access.
        if(DebugFlags.FORCE_STORAGE_ACCESS_FRAMEWORK || storage.type.isExternal) {
            storageUri = Preferences.getInstance(context).getStorageAccessLink(storage);
        } else {
            storageUri = null;
        }
        rootFile = new File(storage.path);
    }

    FileCatalog(Parcel in) {
        // The volume must be present in the parcel, while storageUri may be null, since
        // writeParcelable accepts null and readParcelable returns it.
        storage = ObjectUtils.requireNonNullValue((VolumeInfo) in.readParcelable(VolumeInfo.class.getClassLoader()));
        storageUri = in.readParcelable(FileCatalog.class.getClassLoader());
        rootFile = new File(storage.path);
    }

    @Override
    public boolean isUserStorage() {
        return storage.type.isUser;
    }

    @Override
    public String getNativePath(FilePath path) {
        return resolveFile(path).getAbsolutePath();
    }

    /**
     * The context is not used; the result is rootFile's absolute path, the same as getNativePath
     * on the root path.
     */
    public String getRootPath(Context context) {
        return rootFile.getAbsolutePath();
    }

    /**
     * The free byte count from the last calculateSize call.
     */
    @Override
    public long getFreeBytes() {
        return freeSpace;
    }

    @Override
    public DirectoryCatalog.Sensitivity getSensitivity() {
        return DirectoryCatalog.Sensitivity.INSENSITIVE;
    }

    @Override
    public String getIconName() {
        return LocalStorageResources.getIconName(storage);
    }

    @Override
    public Catalog getCatalog(Context context) {
        if(isUserStorage()) {
            // User storage will not be cataloged.
            return null;
        } else {
            // Any volume that is not user storage gets a system catalog from SearchCatalog, with
            // this catalog as its source.
            return SearchCatalog.createSystemCatalog(context, this, Strings.SYSTEM_CATALOG_TITLE);
        }
    }

    /**
     * The elements after this catalog's position in the path form the path under rootFile. For
     * example, [catalog, a, b] resolves to rootFile/a/b and [catalog] to rootFile itself. If
     * FileCatalog is absent, the whole path is read.
     */
    File resolveFile(FilePath path) {
        int fileCatalogIndex = path.lastIndexOfType(FileCatalog.class);
        return new File(rootFile, path.subpath(fileCatalogIndex + 1).toString());
    }

    @Override
    public FilePath getRootPath() {
        return location;
    }

    @Override
    public VolumeInfo getVolumeInfo() {
        return storage;
    }

    @Override
    public IndexProvider.IndexType getIndexType() {
        // User volumes use a local index and all others use the search manager, matching
        // getCatalog, which returns null for user storage.
        if(isUserStorage()) {
            return IndexProvider.IndexType.LOCAL_INDEX;
        } else {
            return IndexProvider.IndexType.SEARCH_MANAGER;
        }
    }

    public boolean hasStorageUri() {
        return storageUri != null;
    }

    public boolean isUserStorageWritable() {
        VolumeInfo.VolumeType volumeType = storage.type;
        // True only when the volume is both user and external; a user volume that is not external
        // gives false.
        return volumeType.isUser && volumeType.isExternal;
    }

    @Override
    public void calculateSize(Context context) throws ArchiveException {
        try {
            // StatFs throws IllegalArgumentException for a path it cannot stat. That exception is
            // rethrown as an internal ArchiveException, and the size fields are left as they were.
            StatFs stat = new StatFs(storage.path);
            long blockSize = stat.getBlockSizeLong();
            // Bytes are blocks times block size. For example, 1,000,000 blocks of 4096 bytes give
            // 4,096,000,000. The long getters keep large volumes from overflowing an int.
            totalSpace = stat.getBlockCountLong() * blockSize;
            freeSpace = blockSize * stat.getFreeBlocksLong();
        } catch(IllegalArgumentException e) {
            throw ArchiveException.internalError(e);
        }
    }

    @Override
    public String getDescription() {
        return LocalStorageResources.getStorageIconName(storage);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(LocalStorageResources.getStorageLabelResId(storage));
    }

    public boolean canWrite() {
        return rootFile.canWrite();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if(this == object) return true;
        if(!(object instanceof FileCatalog)) return false;
        FileCatalog o = (FileCatalog) object;
        // Equality and hashCode use only storage, so two catalogs for the same volume compare
        // equal whatever their storageUri or subclass.
        return ObjectUtils.objectsEqual(storage, o.storage);
    }

    @Override
    public DirectoryCatalog.Kind getKind() {
        if(storage.type.isUser) {
            return DirectoryCatalog.Kind.LOCAL_USER_STORAGE;
        } else {
            return DirectoryCatalog.Kind.LOCAL_FILESYSTEM_ROOT;
        }
    }

    @Override
    public ContainerNode resolveNode(FilePath path) {
        // A null path means the catalog root. No File object is supplied here, unlike getChildren,
        // which passes the File it listed.
        return new FileDirectoryCatalog(this, path == null ? new FilePath(new Object[]{this}) : path, null);
    }

    @Override
    public long getSize() {
        return totalSpace;
    }

    @Override
    public int hashCode() {
        return storage.hashCode();
    }

    public boolean isUnnamed() {
        // A null label is the case in which getLabel falls back to the localized storage label.
        return storage.label == null;
    }

    public String getSecondaryLabel() {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("FileCatalog: ");
        out.append("SB=");
        out.append(storage);
        if(storageUri != null) {
            out.append(", StorageURI=");
            out.append(storageUri);
        }
        return out.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        // The order here must match the Parcel constructor: storage first, then storageUri.
        out.writeParcelable(storage, arg1);
        out.writeParcelable(storageUri, arg1);
    }

    @Override
    public String getLabel(Context context) {
        String label = storage.label;
        return label == null ? context.getString(LocalStorageResources.getStorageLabelResId(storage)) : label;
    }

    /**
     * The content view registry's key for this kind of catalog (ContentManagerRegistry): its type
     * name.
     */
    @Override
    public String getKey() {
        // Uses FileCatalog.class rather than getClass, so subclasses such as
        // IsolatedStorageFileCatalog share the same key.
        return FileCatalog.class.getName();
    }

    @Override
    public String getId() {
        // The id equals the key, so every FileCatalog instance reports the same id.
        return getKey();
    }

    @Override
    public boolean isFlat() {
        return false;
    }
}
