/*
 * Parcelable value holding a thumbnail's name, kind, flags and path, so it can be passed between
 * Android components through a Parcel.
 */
package app.media2;

import android.os.Parcel;
import android.os.Parcelable;

import app.core3.ObjectUtils;

public class ThumbnailInfo implements Parcelable {
    public final int kind;
    public final int flags;
    public final String name;
    public final String path;

    public ThumbnailInfo(String name, int kind, int flags, String path) {
        this.name = name;
        this.path = path;
        this.kind = kind;
        this.flags = flags;
    }

    /**
     * Reads fields in the order writeToParcel writes them (name, kind, flags, path); changing one
     * order without the other mixes up the values. Both strings go through
     * ObjectUtils.requireNonNullValue.
     */
    private ThumbnailInfo(final Parcel in) {
        this.name = ObjectUtils.requireNonNullValue(in.readString());
        this.kind = in.readInt();
        this.flags = in.readInt();
        this.path = ObjectUtils.requireNonNullValue(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(kind);
        // this.flags is the stored field; the flags parameter carries the parcel write flags and
        // is not written.
        dest.writeInt(this.flags);
        dest.writeString(path);
    }

    public static final Parcelable.Creator<ThumbnailInfo> CREATOR = new Creator<ThumbnailInfo>() {
        @Override
        public ThumbnailInfo createFromParcel(final Parcel source) {
            return new ThumbnailInfo(source);
        }

        @Override
        public ThumbnailInfo[] newArray(int size) {
            return new ThumbnailInfo[size];
        }
    };
}
