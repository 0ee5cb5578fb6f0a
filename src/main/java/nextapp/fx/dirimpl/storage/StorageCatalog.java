/*
 * Wraps one document tree that the user granted through the Storage Access Framework as a
 * browsable catalog. The constructor queries the provider for the tree's root document to get a
 * display name and to set the availability flag. refreshAvailability repeats that query later and
 * only updates the flag. calculateSize fills in free and total bytes; until it succeeds,
 * getFreeBytes and getSize return -1. Only the URI, name and type are parceled, so a rebuilt
 * instance starts as available with unknown sizes. Equality and hashing use the URI alone.
 */
package nextapp.fx.dirimpl.storage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;
import app.core3.ObjectUtils;
import app.storage.StorageSource;
import app.res.Strings;

import node.ContainerNode;
import node.Measurable;

import java.io.FileNotFoundException;
import java.io.IOException;

import nextapp.xf.dir.DirectoryCatalog;
import nextapp.xf.dir.LocalCatalog;

@TargetApi(21)
public class StorageCatalog implements DirectoryCatalog, LocalCatalog, Measurable {
    
    /**
     * Rebuilds instances through the private Parcel constructor, which must read values in the
     * same order writeToParcel writes them.
     */
    public static final Parcelable.Creator<StorageCatalog> CREATOR = new Parcelable.Creator<StorageCatalog>() {
         @Override
         public StorageCatalog createFromParcel(Parcel in) {
             return new StorageCatalog(in);
         }
 
         @Override
         public StorageCatalog[] newArray(int size) {
             return new StorageCatalog[size];
         }
     };
    
    public final Uri uri;
    public final StorageSource type;
    
    private final String name;
    
    /**
     * Starts true and is cleared only when a provider lookup fails or throws.
     */
    private boolean available = true;
    /**
     * A value of -1 means unknown; calculateSize replaces it with a real figure.
     */
    private long availableBytes = -1;
    private long totalBytes = -1;

    /**
     * Runs a content resolver query on the calling thread to fetch the display name.
     */
    public StorageCatalog(Context context, Uri u, StorageSource t) {
        super();
        uri = u;
        type = t;
        name = loadDisplayName(context);
    }
    
    private StorageCatalog(Parcel in) {
        super();
        // Reads the URI, then the name, then the type value, matching the write order in
        // writeToParcel.
        uri = ObjectUtils.requireNonNullValue((Uri) in.readParcelable(StorageCatalog.class.getClassLoader()));
        name = ObjectUtils.requireNonNullValue(in.readString());
        type = ObjectUtils.requireNonNullValue(StorageSource.fromValue(in.readString()));
    }

    private String loadDisplayName(Context context) {
        String docName = null;
        try {
            // Turns the tree URI into the URI of the tree's own root document so it can be queried
            // like any single document.
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
            String[] projection = new String[] {
                    Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_SUMMARY,
                    Document.COLUMN_FLAGS
            };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(docUri, projection, null, null, null);
            // A null cursor means the provider gave nothing back, so the catalog is marked
            // unavailable and the name falls back to the unknown-storage string.
            if (cursor == null) available = false;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Column 0 is COLUMN_DISPLAY_NAME because it comes first in the
                        // projection.
                        docName = cursor.getString(0);
                        // A reported name of "0" is replaced with the localized default storage
                        // name.
                        if ("0".equals(docName)) docName = context.getString(Strings.storageNameDefault);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures from the provider are logged and turned into "unavailable" instead
            // of being thrown out of the constructor.
            Log.e("nextapp.fx", "Internal error loading storage catalog.", e);
            available = false;
        }
        // Covers every failure path: no row, a null cursor or a caught exception.
        if (docName == null) docName = context.getString(Strings.storageNameUnknown);
        return docName;
    }
    
    @Override
    public String getDescription(Context context) {
        return context.getString(Strings.storageDescription);
    }

    @Override
    public long getFreeBytes() {
        return availableBytes;
    }

    @Override
    public Sensitivity getSensitivity() {
        return Sensitivity.INSENSITIVE_PROBABLE;
    }

    public String getSummary() {
        return null;
    }

    @Override
    public String getDescription() {
        return "card";
    }

    @Override
    public String getIconName() {
        return "action_media_card";
    }

    boolean isAvailable() {
        return available;
    }
    
    @Override
    public FilePath getRootPath() {
        return new FilePath(this);
    }

    public String getDisplayName(Context context) {
        return name;
    }
    
    /**
     * Repeats the root-document query only to see whether a cursor comes back. The stored name is
     * left unchanged. Both the flag and the return value reflect this latest check.
     */
    boolean refreshAvailability(Context context) {
        try {
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
            String[] projection = new String[] {
                    Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_SUMMARY,
                    Document.COLUMN_FLAGS
            };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(docUri, projection, null, null, null);          
            if (cursor != null) cursor.close();
            
            available = cursor != null;
        } catch (RuntimeException e) {
            Log.e("nextapp.fx", "Internal error loading storage catalog.", e);
            available = false;
        }
        
        return available;
    }
    
    @Override
    public void calculateSize(Context context) throws ArchiveException {
        // fstatvfs on a descriptor for the tree's root document reports the filesystem that
        // contains it.
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        ContentResolver contentResolver = context.getContentResolver();

        try {
            ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(docUri, "r");
            if (fileDescriptor == null) throw ArchiveException.notFound(null, null);
            try {
                StructStatVfs struct = Os.fstatvfs(fileDescriptor.getFileDescriptor());
                long blockSize = struct.f_bsize;
                // Any nonsensical statistic resets both figures to unknown. For example, f_bsize
                // 4096, f_bavail 1000 and f_blocks 5000 give 4,096,000 free and 20,480,000 total
                // bytes.
                if (blockSize <= 0 || struct.f_blocks <= 0 || struct.f_bavail < 0) {
                    availableBytes = -1;
                    totalBytes = -1;
                } else {
                    availableBytes = blockSize * struct.f_bavail;
                    totalBytes = blockSize * struct.f_blocks;
                }
            } finally {
                // Closes the descriptor even when fstatvfs throws; an IOException from close is
                // reported as a read error.
                fileDescriptor.close();
            }
        } catch (FileNotFoundException | ErrnoException e) {
            // A missing document or a failed stat call becomes notFound; other I/O and runtime
            // failures become readError.
            throw ArchiveException.notFound(e, null);
        } catch (IOException | RuntimeException e) {
            throw ArchiveException.readError(e, null);
        }
    }

    @Override
    public boolean isUserStorage() {
        return true;
    }

    public boolean isDeletable() {
        return false;
    }

    @Override
    public Kind getKind() {
        return Kind.LOCAL_USER_STORAGE;
    }

    @Override
    public ContainerNode resolveNode(FilePath path) {
        // A null path stands for the catalog's root.
        if (path == null) path = new FilePath(this);
        return new StorageDirectory(path);
    }
    
    @Override
    public String getLabel(Context context) {
        return name;
    }

    @Override
    public long getSize() {
        return totalBytes;
    }

    /**
     * The content view registry's key for this kind of catalog (ContentManagerRegistry): its type
     * name.
     */
    @Override
    public String getKey() {
        return StorageCatalog.class.getName();
    }

    @Override
    public String getId() {
        // Every StorageCatalog returns the same id, its class name, no matter which URI it holds.
        return getKey();
    }

    @Override
    public boolean isFlat() {
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes by URI, in line with equals, so two catalogs for the same tree are equal even if
        // their names or types differ.
        return uri.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof StorageCatalog)) return false;
        StorageCatalog that = (StorageCatalog) obj;
        return ObjectUtils.objectsEqual(this.uri, that.uri);
    }
    
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Availability and the byte counts are not written, so they return to their defaults after
        // unparceling.
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
        dest.writeString(type.value);
    }
}
