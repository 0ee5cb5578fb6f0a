package compat.parcel;

import android.os.Parcel;

/** Creates objects from a Parcel, given the class loader to use.
 *
 * @param <T> The type of object created by this creator.
 */
@Deprecated
public interface ParcelCreator<T> {
    /**
     * loader is null when the object is created through the one-argument createFromParcel.
     */
    public T createFromParcel(Parcel source, ClassLoader loader);

    public T[] newArray(int size);
}
