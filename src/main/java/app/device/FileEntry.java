/*
 * A Parcelable value object for one listed file. It holds the name, an optional link target, the
 * FileType, a partial flag, the size, the modification time and a FileEntry2 attribute object.
 * Every field except resolvedFile is final; resolvedFile starts null under the package-private
 * constructor and is filled in later through setResolvedFile. The parcel constructor and
 * writeToParcel must read and write the same fields in the same order, since Parcel data carries
 * no field names.
 */
package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import app.core3.ObjectUtils;

public class FileEntry
implements Parcelable {
    public static final Creator<FileEntry> CREATOR;
    public final FileEntry2 attributes;
    public final String linkTarget;
    public final long modifiedTime;
    private final boolean partial;
    public final long size;
    public final String name;
    private ResolvedFile resolvedFile;
    public final FileType type;

    static {
        CREATOR = new Creator<FileEntry>() {
            @Override
            public FileEntry createFromParcel(Parcel parcel) {
                return new FileEntry(parcel);
            }

            @Override
            public FileEntry[] newArray(int size) {
                return new FileEntry[size];
            }
        };
    }

    private FileEntry(Parcel parcel) {
        // name, type and attributes go through ObjectUtils.requireNonNullValue on read, while
        // linkTarget and resolvedFile may come back null.
        this.name = ObjectUtils.requireNonNullValue(parcel.readString());
        this.linkTarget = parcel.readString();
        this.type = ObjectUtils.requireNonNullValue(parcel.readParcelable(FileType.class.getClassLoader()));
        // The boolean travels as an int: 1 for true and 0 for false, and any nonzero value reads
        // back as true.
        this.partial = parcel.readInt() != 0;
        this.size = parcel.readLong();
        this.modifiedTime = parcel.readLong();
        this.attributes = ObjectUtils.requireNonNullValue(parcel.readParcelable(FileEntry2.class.getClassLoader()));
        this.resolvedFile = parcel.readParcelable(ResolvedFile.class.getClassLoader());
    }

    FileEntry(String name, String linkTarget, FileType type, boolean partial, FileEntry2 attributes, long size, long modifiedTime) {
        this.name = name;
        this.linkTarget = linkTarget;
        this.type = type;
        this.attributes = attributes;
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.partial = partial;
    }

    public boolean isPartial() {
        return this.partial;
    }

    void setResolvedFile(ResolvedFile resolvedFile) {
        this.resolvedFile = resolvedFile;
    }

    public boolean isHidden() {
        // ".profile" and "." both count as hidden; ".." is excluded even though it also starts
        // with a dot.
        return this.name.startsWith(".") && !this.name.equals("..");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ResolvedFile getResolvedFile() {
        return this.resolvedFile;
    }

    @Override
    public String toString() {
        // linkTarget, type and resolvedFile are left out of this text.
        return this.name + "," + this.size + "," + this.modifiedTime + "," + this.partial + "," + this.attributes;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.linkTarget);
        parcel.writeParcelable(this.type, flags);
        parcel.writeInt(this.partial ? 1 : 0);
        parcel.writeLong(this.size);
        parcel.writeLong(this.modifiedTime);
        parcel.writeParcelable(this.attributes, flags);
        parcel.writeParcelable(this.resolvedFile, flags);
    }
}
