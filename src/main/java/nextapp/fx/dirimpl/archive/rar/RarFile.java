/*
 * Exposes a file inside a RAR archive as a read-only file node. Reading resolves the entry,
 * acquires a session connection, finds the entry in the shared archive and opens its data stream.
 * The connection then stays held by the returned stream instead of being released here.
 */
package nextapp.fx.dirimpl.archive.rar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;


import app.error.ArchiveException;
import app.error.FilePath;

import node.FileNode;
import node.FileSource;

import app.mime.MimeTypes;

import nextapp.xf.connection.ConnectionInputStream;
import nextapp.xf.connection.SessionManager;

import java.io.InputStream;
import java.io.OutputStream;

class RarFile extends RarEntry implements FileNode, FileSource {
    public static final Parcelable.Creator<RarFile> CREATOR = new Parcelable.Creator<RarFile>() {
        @Override
        public RarFile createFromParcel(Parcel in) {
            return new RarFile(in);
        }

        @Override
        public RarFile[] newArray(int size) {
            return new RarFile[size];
        }
    };

    private RarFile(Parcel in) {
        super(in);
    }

    RarFile(FilePath path) {
        super(path);
    }

    @Override
    public OutputStream openOutputStream(Context context, long position) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    @Override
    public long getSize() {
        // -1 marks an unknown size while the entry is unresolved.
        if (entry == null) {
            return -1;
        }
        return entry.getSize();
    }

    /**
     * Declares no checked exceptions, so any ArchiveException or CancelException leaves through
     * rethrow unchanged instead of being wrapped.
     */
    @Override
    public InputStream openInputStream2(Context context) {
        try {
            create(context);
            if (entry == null) {
                throw ArchiveException.internalError(null);
            }

            RarConnection connection = (RarConnection) SessionManager.acquire(context, catalog.source);
            try {
                // The entry is looked up again in the archive held by this connection, and its
                // stream is opened from that result.
                archive.RarEntry internalEntry = (archive.RarEntry) connection.getArchive().findEntry(this.nextEntry());
                if (internalEntry == null) {
                    throw ArchiveException.notFound(null, String.valueOf(getPath().last()));
                }
                InputStream in = connection.getArchive().openStream(internalEntry);
                // The connection goes to the wrapper with the stream; releasing it here would free
                // it while the stream is still being read.
                return new ConnectionInputStream(connection, in);
            } catch (Throwable t) {
                SessionManager.releaseConnection(connection);
                throw t;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public String getMimeType() {
        return MimeTypes.getMimeType(path.last().toString());
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
