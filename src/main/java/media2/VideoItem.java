/*
 * Parcelable record of one video's media store fields plus a mutable duration and thumbnail path.
 * Identity rests on the id alone, so two items with the same id are equal and share a hash
 * whatever their other fields hold.
 */
package media2;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoItem
        implements Parcelable {

    public final long id;
    public final String bucketId;
    public final String mimeType;
    public final String contentType;
    public final long dateTaken;
    private int duration;
    /**
     * Stays null until setThumbnailPath is called.
     */
    private String thumbnailPath = null;
    private String extra = null;
    private int rotation;
    private int flags;

    public VideoItem(long id, String bucketId, String mimeType, String contentType, long dateTaken) {
        this.id = id;
        this.bucketId = bucketId;
        this.mimeType = mimeType;
        this.contentType = contentType;
        this.dateTaken = dateTaken;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setThumbnailPath(String path) {
        thumbnailPath = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        if (!(otherObject instanceof VideoItem)) {
            return false;
        }
        VideoItem other = (VideoItem) otherObject;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        // Boxing to Long uses Long.hashCode, which folds the high and low 32 bits of the id
        // together.
        return ((Long) id).hashCode();
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(bucketId);
        out.writeString(mimeType);
        out.writeString(contentType);
        out.writeLong(dateTaken);
        out.writeInt(duration);
        out.writeString(thumbnailPath);
        out.writeString(extra);
        out.writeInt(rotation);
        // The this prefix is needed because the flags parameter hides the field of the same name.
        out.writeInt(this.flags);
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    /**
     * Only CREATOR calls this; it reads the fields in the order writeToParcel wrote them.
     */
    private VideoItem(Parcel in) {
        id = in.readLong();
        bucketId = in.readString();
        mimeType = in.readString();
        contentType = in.readString();
        dateTaken = in.readLong();
        duration = in.readInt();
        thumbnailPath = in.readString();
        extra = in.readString();
        rotation = in.readInt();
        flags = in.readInt();
    }
}
