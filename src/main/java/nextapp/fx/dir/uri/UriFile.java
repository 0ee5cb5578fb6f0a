/*
 * Presents a single Uri as a read-only file node with a display name, no parent and a path made of
 * the Uri catalog plus that name. Only reading works: http and https Uris are streamed through
 * java.net.URL, and any other scheme goes through the content resolver. Writing, deleting and
 * renaming throw not-implemented errors, and copy and move report false. For parceling,
 * writeToParcel writes the name and then the Uri, and the private constructor reads them back in
 * that same order.
 */
package nextapp.fx.dir.uri;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.core3.ObjectUtils;

import app.error.ArchiveException;
import app.error.FilePath;

import node.AbstractNode;
import node.ContainerNode;
import node.FileNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import lombok.SneakyThrows;

import nextapp.xf.dir.DirectoryCatalog;

public class UriFile extends AbstractNode implements FileNode {

    /**
     * Rebuilds instances through the private Parcel constructor, which reads the fields in the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<UriFile> CREATOR = new Parcelable.Creator<UriFile>() {
        @Override
        public UriFile createFromParcel(Parcel source) {
            return new UriFile(source);
        }

        @Override
        public UriFile[] newArray(int size) {
            return new UriFile[size];
        }
    };

	private final String displayName;
	private final Uri uri;

	private UriFile(Parcel parcel) {
	    displayName = ObjectUtils.requireNonNullValue(parcel.readString());
	    uri = ObjectUtils.requireNonNullValue((Uri) parcel.readParcelable(Uri.class.getClassLoader()));
    }

	public UriFile(String displayName, Uri uri) {
		this.displayName = displayName;
		this.uri = uri;
	}

	@Override
	public boolean canCopyTo(Context context, FilePath destinationPath) {
		return false;
	}

	@Override
	public boolean tryMoveTo(Context context, FilePath destinationPath) {
		return false;
	}

	@Override
	public OutputStream openOutputStream(Context context, long size) throws ArchiveException {
		throw ArchiveException.notImplemented(null);
	}

    @Override
    public void invalidate() {
    }

    @Override
	protected void deleteSelf(Context context, boolean sendEvents) throws ArchiveException {
		throw ArchiveException.notImplemented(null);
	}

	@Override
	public FilePath getPath() {
		// The path holds only the display name, so two UriFiles with the same name but different
		// Uris have equal paths.
		return new FilePath(new Object[]{UriCatalog.INSTANCE, displayName});
	}

	@Override
	public void create(Context context) {
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public DirectoryCatalog getCatalog() {
		return UriCatalog.INSTANCE;
	}

	@Override
	public String getName() {
		return displayName;
	}

	@Override
	public ContainerNode getParent() {
		return null;
	}

    @Override
    public long getSize() {
        return 0;
    }

    /**
     * Returns a fixed Long.MIN_VALUE; no timestamp is read from the Uri, and getSize likewise
     * always returns 0.
     */
    @Override
    public long getLastModified() {
        return Long.MIN_VALUE;
    }

	@Override
	@SneakyThrows
	public InputStream openInputStream2(Context context) {
		// The scheme is compared exactly, so only lowercase "http" and "https" use URL; any other
		// spelling goes to the content resolver.
		String scheme = uri.getScheme();
		if ("http".equals(scheme) || "https".equals(scheme)) {
			try {
				URL u = new URL(this.uri.toString());
				return u.openStream();
			} catch (IOException ioe) {
				throw ArchiveException.readError(ioe, getName());
			}
		}
		
		try {
			InputStream in = context.getContentResolver().openInputStream(this.uri);
			// The content resolver can return null instead of throwing, so a null result is turned
			// into a read error rather than handed to the caller.
			if (in == null) {
				throw ArchiveException.readError(null, getName());
			}
			return in;
		} catch (FileNotFoundException eio) {
			throw ArchiveException.notFound(eio, getName());
		}
	}

	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public boolean isSymbolicLink() {
		return false;
	}

	@Override
	public void rename(Context context, String destinationName) throws ArchiveException {
		throw ArchiveException.notImplemented(null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor: the name first, then the Uri.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(displayName);
		dest.writeParcelable(uri, flags);
	}
}
