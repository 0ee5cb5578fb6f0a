/*
 * Represents one storage volume reached through a Storage Access Framework tree URI, and serves as
 * the first segment of FilePath values whose later segments are names beneath it. It keeps the
 * tree URI, the volume info and the tree's document ID derived from that URI. It is written to a
 * Parcel and rebuilt from one with the URI first and the volume second. Size figures stay zero
 * until calculateSize runs StatFs on the volume path. resolveNode hands out QISDirectory nodes,
 * and equality and hashing depend on the tree URI alone.
 */
package nextapp.fx.dirimpl.qis;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.util.Log;

import app.error.FilePath;

import node.ContainerNode;
import node.Measurable;

import app.catalog.Catalog;
import app.catalog.IndexProvider;
import app.document.DocumentColumns;
import app.core3.ObjectUtils;
import app.mime.PathUtils;
import app.mime.VolumeInfo;

import nextapp.fx.res.LocalStorageResources;
import nextapp.xf.dir.DirectoryCatalog;
import nextapp.xf.dir.LocalCatalog;
import nextapp.xf.dir.LocalFileCatalog;


@TargetApi(21)
public class QISCatalog implements DirectoryCatalog, IndexProvider, LocalCatalog, LocalFileCatalog, Measurable {

    /**
     * Rebuilds through the private Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<QISCatalog> CREATOR = new Parcelable.Creator<QISCatalog>() {

        @Override
        public QISCatalog[] newArray(int size) {
            return new QISCatalog[size];
        }

        @Override
        public QISCatalog createFromParcel(Parcel in) {
            return new QISCatalog(in);
        }
    };

    /**
     * Both stay 0 until calculateSize succeeds; a failed stat leaves whatever values they already
     * had.
     */
    private long totalSize, freeSize;

    public final VolumeInfo storage;
    public final Uri treeUri;
    /**
     * Null when there is no tree URI or DocumentsContract rejects it; it is not parcelled but
     * recomputed from treeUri on unparcel.
     */
    final String treeDocumentId;

    /**
     * The context argument is not used here.
     */
    public QISCatalog(Context context, Uri treeUri, VolumeInfo storage) {
        this.treeUri = treeUri;
        this.storage = storage;
        this.treeDocumentId = treeUri == null ? null : findTreeDocumentId(treeUri);
    }

    /**
     * A URI that DocumentsContract cannot read as a tree URI yields null here instead of an
     * exception, so construction does not fail on it.
     */
    private static String findTreeDocumentId(Uri uri) {
        try {
            return DocumentsContract.getTreeDocumentId(uri);
        } catch (RuntimeException e) {
            // Ignore.
        }
        return null;
    }

    private QISCatalog(Parcel in) {
        treeUri = in.readParcelable(QISCatalog.class.getClassLoader());
        // The volume info must be present in the parcel, while the tree URI may be null.
        storage = ObjectUtils.requireNonNullValue((VolumeInfo) in.readParcelable(VolumeInfo.class.getClassLoader()));
        treeDocumentId = treeUri == null ? null : findTreeDocumentId(treeUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QISCatalog)) return false;

        QISCatalog qisCatalog = (QISCatalog) o;
        // Only the tree URI is compared, matching hashCode; the volume info plays no part.
        return ObjectUtils.objectsEqual(treeUri, qisCatalog.treeUri);
    }

    @Override
    public Catalog getCatalog(Context context) {
        return null;
    }

    @Override
    public Kind getKind() {
        return Kind.LOCAL_USER_STORAGE;
    }

    @Override
    public long getFreeBytes() {
        return freeSize;
    }

    @Override
    public FilePath getRootPath() {
        // The root path has this catalog as its single segment.
        return new FilePath(new Object[]{this});
    }

    @Override
    public String getNativePath(FilePath item) {
        // The segments after the last catalog in the path are appended to the volume path, with
        // its trailing slash normalized on; for [catalog, "DCIM", "a.jpg"], i is 0 and the
        // segments from index 1 on are used.
        int i = item.lastIndexOfType(QISCatalog.class);
        return PathUtils.normalizeTrailingSlash(storage.path, true) + item.subpath(i + 1);
    }

    public String getParentPath() {
        return null;
    }

    @Override
    public long getSize() {
        return totalSize;
    }

    @Override
    public Sensitivity getSensitivity() {
        return DirectoryCatalog.Sensitivity.INSENSITIVE_PROBABLE;
    }

    @Override
    public String getDescription() {
        return LocalStorageResources.getStorageIconName(storage);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(LocalStorageResources.getStorageLabelResId(storage));
    }

    @Override
    public String getIconName() {
        return LocalStorageResources.getIconName(storage);
    }

    @Override
    public String getLabel(Context context) {
        // The volume's own label wins; only a null label falls back to the generic string
        // resource.
        return storage.label == null ? context.getString(
                LocalStorageResources.getStorageLabelResId(storage)) : storage.label;
    }

    @Override
    public VolumeInfo getVolumeInfo() {
        return storage;
    }

    /**
     * The content view registry's key for this kind of catalog (ContentManagerRegistry): its type
     * name.
     */
    @Override
    public String getKey() {
        return QISCatalog.class.getName();
    }

    @Override
    public String getId() {
        return getKey();
    }

    @Override
    public boolean isFlat() {
        return false;
    }

    @Override
    public ContainerNode resolveNode(FilePath item) {
        // A null item resolves to the root directory of this catalog.
        return new QISDirectory(item == null ? new FilePath(new Object[]{this}) : item);
    }

    @Override
    public IndexType getIndexType() {
        return IndexType.LOCAL_INDEX;
    }

    public boolean hasTreeUri() {
        return treeUri != null;
    }

    @Override
    public int hashCode() {
        return treeUri == null ? 0 : treeUri.hashCode();
    }

    /**
     * Uses the same null-label test that getLabel uses to pick the generic label.
     */
    public boolean isPrimary() {
        return storage.label == null;
    }

    @Override
    public boolean isUserStorage() {
        return true;
    }

    /**
     * Probes a tree URI by querying the children of its root document; a SecurityException gives
     * false silently, any other runtime failure gives false with a log line, and a null cursor
     * still counts as valid.
     */
    public static boolean isValidUri(Context context, Uri uri) {
        try {
            String fileId = DocumentsContract.getTreeDocumentId(uri);
            Uri documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, fileId);
            Cursor cursor = context.getContentResolver().query(documentUri, DocumentColumns.defaultColumns, null, null, null);
            if (cursor != null) {
                cursor.close();
            }
            return true;
        } catch (SecurityException e) {
            return false;
        } catch (RuntimeException e) {
            Log.e("nextapp.fx", "Error validating URI:" + uri);
            return false;
        }
    }

    @Override
    public void calculateSize(Context context) {
        try {
            // Sizes are block counts times block size in long arithmetic, e.g. 1000 free blocks of
            // 4096 bytes give 4,096,000 free bytes; a bad path makes StatFs throw
            // IllegalArgumentException, which is logged.
            StatFs stat = new StatFs(storage.path);
            long blockSize = stat.getBlockSizeLong();
            totalSize = stat.getBlockCountLong() * blockSize;
            freeSize = stat.getFreeBlocksLong() * blockSize;
        } catch (IllegalArgumentException e) {
            Log.w("nextapp.fx", "Unable to stat: " + storage.path, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("QISCatalog: ");
        out.append("SB=").append(storage);
        if (treeUri != null) {
            out.append(", StorageURI=").append(treeUri);
        }
        return out.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the private constructor: tree URI, then volume; the tree document
        // ID is not written.
        out.writeParcelable(treeUri, flags);
        out.writeParcelable(storage, flags);
    }
}
