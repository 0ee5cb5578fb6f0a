/*
 * Holds a source name, a target name and a permission mode, and can be passed through an Android
 * Parcel. Static helpers take a mode apart into its owner, group and other three-bit fields, or
 * format it as four octal digits.
 */
package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import app.util2.ArchiveEntryName;

public class FileEntry2 implements Parcelable {

    public final ArchiveEntryName source;
    public final ArchiveEntryName target;
    public final int mode;

    FileEntry2(ArchiveEntryName source, ArchiveEntryName target, int mode) {
        this.source = source;
        this.target = target;
        this.mode = mode;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them: source, then target, then
     * mode.
     */
    private FileEntry2(Parcel in) {
        source = in.readParcelable(ArchiveEntryName.class.getClassLoader());
        target = in.readParcelable(ArchiveEntryName.class.getClassLoader());
        mode = in.readInt();
    }

    public static int getGroupBits(int mode) {
        // Keeps bits 3 to 5. For example, mode 0755 (decimal 493) gives 493 & 0x38 = 40, and 40 >>
        // 3 = 5.
        return (mode & 0x38) >> 3;
    }

    public static int getOtherBits(int mode) {
        return mode & 0x7;
    }

    public static int getOwnerBits(int mode) {
        // Keeps bits 6 to 8. For example, 0755 gives (493 & 0x1c0) >> 6 = 7.
        return (mode & 0x1c0) >> 6 ;
    }

    public static String formatMode(int mode) {
        // Masking with 07777 keeps at most four octal digits, so the substring index below never
        // goes negative.
        String octal = Integer.toString(mode & 07777, 8);
        // Pads on the left to four digits. For example, 0755 becomes "755", and
        // "0000".substring(3) + "755" gives "0755".
        return "0000".substring(octal.length()) + octal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return source + "/" + target + "/" + formatMode(mode);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(source, flags);
        dest.writeParcelable(target, flags);
        dest.writeInt(mode);
    }

    public static final Parcelable.Creator<FileEntry2> CREATOR = new Parcelable.Creator<FileEntry2>() {
        @Override
        public FileEntry2 createFromParcel(Parcel source) {
            return new FileEntry2(source);
        }

        @Override
        public FileEntry2[] newArray(int size) {
            return new FileEntry2[size];
        }
    };
}
