package app.core3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable pair of floats that can be compared, hashed, printed and sent through a Parcel.
 * writeToParcel writes first and then second, and the private Parcel constructor reads them back
 * in that same order through CREATOR.
 */
public final class FloatPair implements Parcelable {
    public final float first;
    public final float second;

    public FloatPair(float first, float second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FloatPair)) {
            return false;
        }
        FloatPair other = (FloatPair) obj;
        // Compares with ==, so a pair holding 0.0f equals one holding -0.0f in the same place.
        return first == other.first && second == other.second;
    }

    @Override
    public int hashCode() {
        // Truncates each float to int before the XOR, so (1.2, 3.9) and (1.7, 3.1) both hash to 1
        // ^ 3 = 2.
        return ((int) first) ^ ((int) second);
    }

    @Override
    public String toString() {
        return "(" + first + "," + second + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(first);
        dest.writeFloat(second);
    }

    public static final Creator<FloatPair> CREATOR = new Creator<FloatPair>() {
        public FloatPair createFromParcel(Parcel in) {
            return new FloatPair(in);
        }

        public FloatPair[] newArray(int size) {
            return new FloatPair[size];
        }
    };

    private FloatPair(Parcel in) {
        first = in.readFloat();
        second = in.readFloat();
    }

}
