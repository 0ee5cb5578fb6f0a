/*
 * Exposes a file inside a 7z archive as a read-only node that can be read from any byte offset. A
 * read resolves the entry, acquires a session connection and asks it for a stream that has already
 * skipped to the offset. The connection is then handed to the returned wrapper.
 */
package nextapp.fx.dirimpl.archive.sevenzip;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveException;
import app.error.FilePath;

import node.FileNode;
import node.FileSource;
import node.RangeReadable;

import app.mime.MimeTypes;

import nextapp.xf.connection.ConnectionInputStream;
import nextapp.xf.connection.SessionManager;

import java.io.InputStream;
import java.io.OutputStream;

public class SevenZipFile extends SevenZipEntry implements FileNode, RangeReadable, FileSource {

	public static final Parcelable.Creator<SevenZipFile> CREATOR = new Parcelable.Creator<SevenZipFile>() {

		@Override
		public SevenZipFile createFromParcel(Parcel in) {
			return new SevenZipFile(in);
		}

		@Override
		public SevenZipFile[] newArray(int size) {
			return new SevenZipFile[size];
		}
	};

	private SevenZipFile(Parcel in) {
		super(in);
	}

	SevenZipFile(FilePath path) {
		super(path);
	}

	@Override
	public OutputStream openOutputStream(Context context, long position) throws ArchiveException {
		throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
	}

	/**
	 * Checked exceptions leave through rethrow unchanged, because this signature declares none.
	 */
	@Override
	public InputStream openInputStreamAt(Context context, long position) {
		try {
			create(context);
			if (entry == null) {
				throw ArchiveException.internalError(null);
			}
			SevenZipConnection connection = (SevenZipConnection) SessionManager.acquire(context, catalog.source);
			try {
				// The connection skips to position itself; a position beyond the entry's end fails
				// as a read error.
				InputStream in = connection.openEntryStream(entry, position);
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
	public long getSize() {
		// -1 means the size is unknown because the entry is unresolved.
		if (entry == null) {
			return -1;
		}
		return entry.getSize();
	}

	@Override
	public InputStream openInputStream2(Context context) {
		// A whole-file read is a ranged read from offset 0, so no bytes are skipped.
		return openInputStreamAt(context, 0);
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
