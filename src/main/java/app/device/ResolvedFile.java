/*
 * Carries two immutable fields and writes them to a Parcel and back: the string first, then the
 * flag as an int. The Parcel constructor must read them in that same order.
 */
package app.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The mount found at a directory listed through the shell: its filesystem type and whether it is
 * mounted read-only.
 */
public class ResolvedFile implements Parcelable {

    /**
     * Parcelable readers look up this field to rebuild instances.
     */
    public static final Creator<ResolvedFile> CREATOR = new Creator<ResolvedFile>() {
        @Override
        public ResolvedFile createFromParcel(Parcel in) {
            return new ResolvedFile(in);
        }

        @Override
        public ResolvedFile[] newArray(int size) {
            return new ResolvedFile[size];
        }
    };

    /**
     * The filesystem type, for example "ext4".
     */
    public final String name;
    public final boolean readOnly;

    /**
     * Package-private, so instances come only from this package or from a Parcel.
     */
    ResolvedFile(String name, boolean readOnly) {
        this.name = name;
        this.readOnly = readOnly;
    }

    private ResolvedFile(Parcel in) {
        name = in.readString();
        readOnly = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(readOnly ? 1 : 0);
    }
}
