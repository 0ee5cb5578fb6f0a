/*
 * Wraps an integer rank with an optional label, and compares, orders and hashes entries by rank
 * alone. Two entries with the same rank but different labels are equal, share a hash and compare
 * as zero.
 */
package app.util2;

import android.os.Parcel;
import android.os.Parcelable;

public class ArchiveEntryName implements Comparable<ArchiveEntryName>, Parcelable {
    public static final Creator<ArchiveEntryName> CREATOR = new Creator<ArchiveEntryName>() {
        @Override
        public ArchiveEntryName createFromParcel(Parcel source) {
            return new ArchiveEntryName(source);
        }

        @Override
        public ArchiveEntryName[] newArray(int size) {
            return new ArchiveEntryName[size];
        }
    };
    public final String label;
    public final int rank;

    public ArchiveEntryName(int rank, String label) {
        this.label = label;
        this.rank = rank;
    }

    /**
     * Reads the label and then the rank, matching the order used in writeToParcel.
     */
    protected ArchiveEntryName(Parcel in) {
        label = in.readString();
        rank = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ArchiveEntryName)) return false;
        ArchiveEntryName itemName = (ArchiveEntryName) obj;
        return rank == itemName.rank;
    }

    @Override
    public int hashCode() {
        // Boxing to Integer yields a hash equal to the rank itself, so it agrees with equals.
        return ((Integer) rank).hashCode();
    }

    @Override
    public int compareTo(ArchiveEntryName other) {
        // For example, rank 3 against rank 7 gives -4, so the entry with rank 3 sorts first.
        return rank - other.rank;
    }

    @Override
    public String toString() {
        // Falls back to the rank when there is no label, so a null label with rank 12 prints "12".
        return this.label != null ? this.label : String.valueOf(this.rank);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeInt(this.rank);
    }
}
