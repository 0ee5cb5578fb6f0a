/*
 * Wraps a value with an optional label so that equality and hashing depend on the value alone,
 * while toString prefers the label; ofLong builds the Long-valued parcelable subclass.
 */
package app.key;

import android.os.Parcelable;

/**
 * An immutable key holding a value and an optional display label.
 */
public abstract class Key<T> implements Parcelable {
    public final T value;
    public final String label;

    Key(T value, String label) {
        this.value = value;
        this.label = label;
    }

    public static Key<Long> ofLong(long l, String label) {
        return new LongKey(l, label);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Key)) return false;
        Key other = (Key) object;

        // Labels are ignored, so keys with equal values but different labels are equal; identical
        // or both-null values match on the first test.
        return value == other.value || value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Falls back to the value when no label was given.
        return label != null ? label : String.valueOf(value);
    }
}
