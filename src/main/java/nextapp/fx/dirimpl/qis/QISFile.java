/*
 * Implements a file node inside a QIS tree, reading and writing its content through the
 * ContentResolver by its document URI. A file marked new at construction gets its document created
 * under the parent URI by openOutputStream, with a MIME type taken from its name or
 * application/octet-stream. Provider failures are mapped to ArchiveException kinds: missing
 * documents to notFound, a permission failure on read to the provider-security read error, and
 * others to internal, read or write errors. Parcelling writes the inherited fields followed by the
 * isNew flag.
 */
package nextapp.fx.dirimpl.qis;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.util.Log;

import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;

import lombok.SneakyThrows;

import node.BasicFileNode;
import node.CatalogBackedNode;
import node.FileHandle;
import node.FileNode;
import node.FileSource;
import node.HandleProvider;
import node.NamedFile;
import node.UriProvider;

import app.mime.MediaTypeDetector;
import app.mime.MimeTypes;
import app.scan.ProviderRegistry;
import app.task.CancelException;
import app.task.TaskThread;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

@TargetApi(21)
public class QISFile extends AbstractQISNode implements FileNode, FileSource, CatalogBackedNode, NamedFile, BasicFileNode,
        UriProvider, HandleProvider  {

    public static final Parcelable.Creator<QISFile> CREATOR = new Parcelable.Creator<QISFile>() {

        public QISFile[] newArray(int size) {
            return new QISFile[size];
        }

        public QISFile createFromParcel(Parcel in) {
            return new QISFile(in);
        }
    };

    /**
     * Set by getFile for names not yet in the listing; it is never cleared here, so each
     * openOutputStream call on such a node goes through createDocument.
     */
    private final boolean isNew;

    private QISFile(Parcel in) {
        super(in);
        isNew = in.readInt() != 0;
    }

    public QISFile(FilePath f, boolean isNew) {
        super(f);
        this.isNew = isNew;
    }

    @Override
    public ArchiveDescriptor getCatalogEntry(Context context) {
        // The MIME type comes from the name first; only when that gives none is the content
        // sniffed from a freshly opened stream.
        String mimeType = getMimeType();
        if (mimeType == null) {
            try {
                // openInputStream2() throws CancelException without declaring it.
                if (false) {
                    // Unreachable; it only makes the catch clause below legal, since Java rejects
                    // catching a checked exception that the try block cannot throw.
                    throw (CancelException) null;
                }
                mimeType = MediaTypeDetector.detectFromStream(openInputStream2(context));
            } catch (CancelException e) {
                // Ignore.
            }
        }
        // mimeType may still be null here when sniffing was cancelled.
        return ProviderRegistry.lookupAdapter(this, mimeType, false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    @SneakyThrows
    public InputStream openInputStream2(Context context) {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        Uri uri = getDocumentUri();
        if (uri == null) {
            throw ArchiveException.notFound(null, getName());
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null, and that case is reported as a read error rather
            // than returned.
            if (in == null) {
                throw ArchiveException.readError(null, getName());
            }
            return in;
        } catch (FileNotFoundException e) {
            throw ArchiveException.notFound(e, getName());
        } catch (SecurityException e) {
            throw ArchiveException.readErrorProviderSecurity(e);
        } catch (RuntimeException e) {
            throw ArchiveException.readError(e, getName());
        }
    }

    @Override
    public long getModified() {
        return getSize();
    }

    @Override
    public Uri getUri() {
        return getDocumentUri();
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public OutputStream openOutputStream(Context context, long length) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri;
        if (isNew) {
            String mimeType = getMimeType();
            // A new file has to be created under its parent's document URI, so a missing parent is
            // an internal error.
            Uri parentUri = getParentUri();
            if (parentUri == null) {
                throw ArchiveException.internalError(null);
            }
            try {
                // The type falls back to application/octet-stream when getMimeType finds none for
                // the name.
                uri = DocumentsContract.createDocument(contentResolver, parentUri,
                        mimeType == null ? "application/octet-stream" : mimeType, getName());
            } catch (FileNotFoundException e) {
                throw ArchiveException.notFound(e, getName());
            } catch (RuntimeException e) {
                throw ArchiveException.internalError(e);
            }
        } else {
            uri = getDocumentUri();
        }

        // Covers both a null result from createDocument and an existing node that has no document
        // URI.
        if (uri == null) {
            Log.w("nextapp.fx", "QISItem.write() URI is null, id=" + getDocumentId());
            throw ArchiveException.writeError(null, getName());
        }
        try {
            OutputStream out = contentResolver.openOutputStream(uri);
            if (out == null) {
                throw ArchiveException.writeError(null, getName());
            }
            return out;
        } catch (FileNotFoundException e) {
            throw ArchiveException.notFound(e, getName());
        }
    }

    @Override
    public String getMimeType() {
        // The display name read from the provider row is preferred; otherwise the last path
        // segment is used.
        return MimeTypes.getMimeType(displayName == null ? node.last().toString() : displayName);
    }

    @Override
    public FileHandle getFileHandle(Context context) throws ArchiveException {
        // The handle is opened read-only.
        return new QISFileHandle(context, this, false);
    }

    public ParcelFileDescriptor openDescriptor(Context context) throws ArchiveException {
        Uri uri = getDocumentUri();
        if (uri == null) {
            throw ArchiveException.internalError(null);
        }
        try {
            // Opened read-only; the returned descriptor belongs to the caller.
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) {
                throw ArchiveException.internalError(null);
            }
            return pfd;
        } catch (FileNotFoundException e) {
            throw ArchiveException.notFound(e, getName());
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base fields come first and the flag last, mirroring the order the private constructor
        // reads.
        super.writeToParcel(out, flags);
        out.writeInt(isNew ? 1 : 0);
    }
}
