package compat.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/** Compatibility helpers for the Parcelable interface.
 *
 */
@Deprecated
public final class ParcelCompat {

    /**
     * Creates a Parcelable.Creator that delegates to the given creator, passing along the
     * class loader when one is supplied.
     *
     * @param creator The compat creator implementation.
     * @param <T> The type to be created.
     * @return A Parcelable.Creator implementation that delegates to the creator.
     */
    @Deprecated
    public static <T> Parcelable.Creator<T> createCreator(ParcelCreator<T> creator) {
        // Every call wraps the creator in a new adapter.
        return new CreatorAdapter<T>(creator);
    }

    /**
     * Implements ClassLoaderCreator so the platform can pass a class loader. The one-argument form
     * hands the delegate a null loader.
     */
    static class CreatorAdapter<T> implements Parcelable.ClassLoaderCreator<T> {

        private final ParcelCreator<T> delegate;

        CreatorAdapter(ParcelCreator<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public T createFromParcel(Parcel source) {
            return delegate.createFromParcel(source, null);
        }

        @Override
        public T createFromParcel(Parcel source, ClassLoader loader) {
            return delegate.createFromParcel(source, loader);
        }

        @Override
        public T[] newArray(int size) {
            return delegate.newArray(size);
        }
    }
}
