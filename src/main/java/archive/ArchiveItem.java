/*
 * Wraps one node found in an archive together with its archive format and a modification time, as
 * an ActionSource that can cross a Parcel. The format doubles as the key, so all items of one
 * format share a key, while equality also takes in the entry and the time. The Parcel layout is
 * format, entry, then time, and the private constructor reads them back in that order.
 */
package archive;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import nextapp.xf.connection.ActionSource;
import node.FileNode;
import app.core3.ObjectUtils;

public class ArchiveItem extends ActionSource implements Parcelable {
    public static final Creator<ArchiveItem> CREATOR = new Creator<ArchiveItem>() {
        @Override
        public ArchiveItem createFromParcel(Parcel source) {
            return new ArchiveItem(source);
        }

        @Override
        public ArchiveItem[] newArray(int size) {
            return new ArchiveItem[size];
        }
    };

    public final ArchiveFormat parent;
    public final FileNode entry;
    private final long lastModified;

    public ArchiveItem(ArchiveFormat parent, FileNode entry, long lastModified) {
        this.parent = parent;
        this.entry = entry;
        this.lastModified = lastModified;
    }

    private ArchiveItem(Parcel in) {
        parent = ObjectUtils.requireNonNullValue((ArchiveFormat)
                in.readParcelable(ArchiveFormat.class.getClassLoader()));
        entry = ObjectUtils.requireNonNullValue((FileNode)
                in.readParcelable(FileNode.class.getClassLoader()));
        lastModified = in.readLong();
    }

    /**
     * Returns the format, not the entry.
     */
    @Override
    public Object getKey() {
        return parent;
    }

    /**
     * Labels the item with the entry's name and the fixed "package_archive" string, with null as
     * the third value.
     */
    @Override
    public Descriptor getDescriptor(Context context) {
        Descriptor result = new Descriptor(
                entry.getName(),
                "package_archive",
                null);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(parent, flags);
        dest.writeParcelable(entry, flags);
        dest.writeLong(lastModified);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(parent);
        sb.append(':');
        sb.append(entry.getPath());
        return sb.toString();
    }

    /**
     * Hashes only the entry's path, so items that differ only in format or time fall in the same
     * bucket, and equals tells them apart.
     */
    @Override
    public int hashCode() {
        return entry.getPath().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof ArchiveItem)) {
            return false;
        }

        ArchiveItem that = (ArchiveItem) object;
        // Formats are enum constants, so an identity comparison is enough here.
        if (this.parent != that.parent) {
            return false;
        }

        if (!ObjectUtils.objectsEqual(this.entry, that.entry)) {
            return false;
        }

        if (this.lastModified != that.lastModified) {
            return false;
        }

        return true;
    }
}
