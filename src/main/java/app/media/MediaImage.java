/*
 * Describes one MediaStore image, identified by its media id, and opens its bytes either from the
 * file path or through a content URI. It is Parcelable, so writeToParcel and the Parcel
 * constructor must keep the same field order. getSource picks the access route. openStream uses it
 * and turns I/O failures into an ArchiveException thrown without a checked declaration.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import app.core3.ObjectUtils;
import app.mime.MediaSelection;

import app.error.ArchiveException;
import app.error.Image;

import app.util2.StreamSource;

import app.media2.ThumbnailInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MediaImage implements Parcelable, Image {
	public static final Parcelable.Creator<MediaImage> CREATOR = new Parcelable.Creator<MediaImage>() {
		public MediaImage createFromParcel(Parcel in) {
			return new MediaImage(in);
		}

		public MediaImage[] newArray(int size) {
			return new MediaImage[size];
		}
	};

	private ThumbnailInfo thumbnail;
	public final String bucketId;
	public final long dateTaken;
	public final long mediaId;
	public final String mimeType;
	public final String path;
	public final MediaSelection storage;

	private MediaImage(Parcel in) {
		// The read order must match writeToParcel: storage, mediaId, bucketId, mimeType,
		// dateTaken, path, thumbnail.
		this.storage = ObjectUtils.requireNonNullValue((MediaSelection) in.readParcelable(MediaSelection.class.getClassLoader()));
		this.mediaId = in.readLong();
		this.bucketId = in.readString();
		this.mimeType = in.readString();
		this.dateTaken = in.readLong();
		this.path = in.readString();
		this.thumbnail = (ThumbnailInfo) in.readParcelable(ThumbnailInfo.class.getClassLoader());
	}

	public MediaImage(MediaSelection storage, long mediaId, String bucketId, String path, String mimeType, long dateTaken) {
		this.storage = storage;
		this.mediaId = mediaId;
		this.bucketId = bucketId;
		this.mimeType = mimeType;
		this.dateTaken = dateTaken;
		this.path = path;
	}

	public int describeContents() {
		return 0;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof MediaImage))
			return false;

		MediaImage i = (MediaImage) obj;
		// equals and hashCode use only mediaId, so images with the same id compare equal whatever
		// their path or storage.
		return (this.mediaId == i.mediaId);
	}

	public int hashCode() {
		return Long.valueOf(this.mediaId).hashCode();
	}

	private static InputStream openFile(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	private static InputStream openUri(Context context, Uri uri) throws FileNotFoundException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		// ContentResolver.openInputStream may return null, and that case is reported as a missing
		// file.
		if (in == null) {
			throw new FileNotFoundException();
		}
		return in;
	}

	@Override
	public InputStream openStream(Context context) {
		try {
			StreamSource ss = getSource(context);
			return ss.read();
		} catch (FileNotFoundException ex) {
			// FileNotFoundException must be caught before its superclass IOException. This way
			// missing content is reported as notFound and other failures as readError.
			throw sneakyThrow(ArchiveException.notFound(ex, null));
		} catch (IOException ex) {
			throw sneakyThrow(ArchiveException.readError(ex, null));
		}
	}

	public StreamSource getSource(Context context) {
		if (this.path != null) {
			final File f = new File(this.path);
			// The file route is taken only if the path exists and is readable when getSource is
			// called. The stream itself is opened later, when the returned source is read.
			if (f.exists() && f.canRead()) {
				return () -> {
					return openFile(f);
				};
			}
		}

		// Otherwise the content URI is built from the storage volume name and the media id.
		final Uri uri = MediaStore.Files.getContentUri(this.storage.volumeName, this.mediaId);
		return () -> {
			return openUri(context, uri);
		};
	}

    public String toString() {
	    return "Image id:" + mediaId + " path:" + getTitle();
    }

	public void writeToParcel(Parcel dest, int i) {
		dest.writeParcelable(this.storage, i);
		dest.writeLong(this.mediaId);
		dest.writeString(this.bucketId);
		dest.writeString(this.mimeType);
		dest.writeLong(this.dateTaken);
		dest.writeString(this.path);
		dest.writeParcelable(this.thumbnail, i);
	}

	@Override
	public String getName() {
		return new File(getTitle()).getName();
	}

	@Override
	public String getTitle() {
		if (this.path != null) {
			return this.path;
		}
		// Without a path the title is synthetic, for example "$IMAGES/" + storage + "/42" for id
		// 42, and getName then returns "42".
		return "$IMAGES/" + this.storage + "/" + this.mediaId;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
