/*
 * File node for one zip entry. It streams entry data through the session's ZipArchive, reports
 * size and MIME type from its header and path, and refuses writes because the catalog is
 * read-only.
 */
package nextapp.fx.dirimpl.archive.zip;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;

import lombok.SneakyThrows;

import node.CatalogBackedNode;
import node.FileNode;
import node.FileSource;
import node.RangeReadable;

import app.mime.MimeTypes;
import app.scan.ProviderRegistry;

import nextapp.xf.connection.ConnectionInputStream;
import nextapp.xf.connection.SessionManager;

import java.io.InputStream;
import java.io.OutputStream;

class ZipFileItem extends ZipItem implements FileNode, RangeReadable, FileSource, CatalogBackedNode {

    public static final Parcelable.Creator<ZipFileItem> CREATOR
            = new Parcelable.Creator<ZipFileItem>() {
        public ZipFileItem createFromParcel(Parcel in) {
            return new ZipFileItem(in);
        }

        public ZipFileItem[] newArray(int size) {
            return new ZipFileItem[size];
        }
    };

    private ZipFileItem(Parcel in) {
        super(in);
    }

    ZipFileItem(FilePath filePath) {
        super(filePath);
    }

    @Override
    public ArchiveDescriptor getCatalogEntry(Context context) {
        return ProviderRegistry.lookupAdapter(this, getMimeType(), true);
    }

    @Override
    public OutputStream openOutputStream(Context context, long startOffset) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    @Override
    @SneakyThrows
    public InputStream openInputStreamAt(Context context, long startOffset) {
        create(context);

        if (entry == null) {
            throw ArchiveException.notAvailable(null);
        }

        ZipConnection connection = (ZipConnection) SessionManager.acquire(context, catalog.source);
        try {
            InputStream in = connection.getArchive().openStream(entry, startOffset);
            return new ConnectionInputStream(connection, in);
        } catch (Throwable t) {
            SessionManager.releaseConnection(connection);
            throw t;
        }
    }

    @Override
    public long getSize() {
        // Reports -1 when no header has been set; this method does not call create to fetch one.
        return entry == null ? -1 : entry.getUncompressedSize();
    }

    @Override
    public InputStream openInputStream2(Context context) {
        return openInputStreamAt(context, 0);
    }

    @Override
    public String getMimeType() {
        // The type is derived from the whole path string, not from the header.
        return MimeTypes.getMimeType(path.toString());
    }
}
