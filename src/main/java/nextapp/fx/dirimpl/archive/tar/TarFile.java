/*
 * Exposes a file inside a tar archive as a readable node: openInputStreamAt() resolves the archive
 * entry, borrows the catalog's connection and returns its entry stream wrapped so the connection
 * goes with the stream. Writes always fail because the catalog is read-only, and size and mode
 * come from the entry header when one is attached.
 */
package nextapp.fx.dirimpl.archive.tar;

import archive.ArchiveEntryWrapper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.mime.MimeTypes;

import app.error.ArchiveException;
import app.error.FilePath;

import node.FileNode;
import node.RangeReadable;
import node.FileSource;

import java.io.InputStream;
import java.io.OutputStream;

import nextapp.xf.connection.SessionManager;

class TarFile extends TarEntry implements FileNode, RangeReadable, FileSource {

    public static final Parcelable.Creator<TarFile> CREATOR = new Parcelable.Creator<TarFile>() {
        @Override
        public TarFile createFromParcel(Parcel in) {
            return new TarFile(in);
        }

        @Override
        public TarFile[] newArray(int size) {
            return new TarFile[size];
        }
    };

    TarFile(FilePath path) {
        super(path);
    }

    private TarFile(Parcel in) {
        super(in);
    }

    @Override
    public OutputStream openOutputStream(Context context, long offset) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    @Override
    public InputStream openInputStreamAt(Context context, long offset) {
        try {
            // Resolves archiveEntry when this file was built from a path alone, as getFile() does.
            create(context);

            if (archiveEntry == null) {
                throw ArchiveException.connectionNotAvailable(null);
            }

            TarConnection connection = (TarConnection) SessionManager.acquire(context, catalog.source);

            try {
                InputStream in = connection.openEntryStream(archiveEntry, offset);
                // On success the connection stays with the returned stream.
                return new nextapp.xf.connection.ConnectionInputStream(connection, in);
            } catch (Throwable error) {
                // Only on failure is the connection released here, and then the same error is
                // rethrown.
                SessionManager.releaseConnection(connection);
                throw error;
            }
        } catch (Throwable thrown) {
            // The signature declares no checked exceptions, so ArchiveException and any other
            // throwable pass through sneakyThrow() unchanged.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    int getDefaultMode() {
        return 0644;
    }

    @Override
    public long getSize() {
        ArchiveEntryWrapper entry = archiveEntry;
        if (entry == null) {
            // -1 reports an unknown size while no entry is attached.
            return -1L;
        }
        return entry.getSize();
    }

    @Override
    public InputStream openInputStream2(Context context) {
        return openInputStreamAt(context, 0);
    }

    @Override
    public String getMimeType() {
        return MimeTypes.getMimeType(path.toString());
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable propagates as it is; the
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
