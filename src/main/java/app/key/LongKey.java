/*
 * Key for long values that passes through a Parcel by writing the value and then the label;
 * CREATOR reads them back in that same order.
 */
package app.key;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Key holding a Long value.
 */
public class LongKey extends Key<Long>{
    public static final Parcelable.Creator<LongKey> CREATOR = new Parcelable.Creator<LongKey>() {
        @Override
        public LongKey createFromParcel(Parcel parcel) {
            // Read order must match writeToParcel: the long first, then the label, which may be
            // null.
            long l = parcel.readLong();
            String s = parcel.readString();
            return new LongKey(l, s);
        }

        @Override
        public LongKey[] newArray(int i) {
            return new LongKey[i];
        }
    };

    LongKey(long v, String label) {
        super(v, label);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(value);
        parcel.writeString(label);
    }
}
