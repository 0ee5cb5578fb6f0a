/*
 * Immutable pair of ints with value equality, a hash, a printable form and Parcel support.
 * writeToParcel and the private Parcel constructor must keep the same first-then-second order.
 */
package app.core3;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntPair
        implements Parcelable {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IntPair)) {
            return false;
        }
        IntPair other = (IntPair) obj;
        return first == other.first && second == other.second;
    }

    @Override
    public int hashCode() {
        // XOR is symmetric, so (1, 2) and (2, 1) both hash to 3 while still comparing unequal.
        return first ^ second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(first);
        dest.writeInt(second);
    }

    public static final Creator<IntPair> CREATOR = new Creator<IntPair>() {
        public IntPair createFromParcel(Parcel in) {
          return new IntPair(in);
        }

        public IntPair[] newArray(int size) {
          return new IntPair[size];
        }
    };

    /**
     * Only CREATOR calls this; it reads the two ints in the order writeToParcel wrote them.
     */
    private IntPair(Parcel in) {
        first = in.readInt();
        second = in.readInt();
    }

}
