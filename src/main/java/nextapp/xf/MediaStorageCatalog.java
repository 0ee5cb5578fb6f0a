/*
 * Parcelable archive descriptor naming a path within a MediaSelection storage, with an optional
 * string resource id and a typed Key payload. Instances are built only from a Parcel, so
 * writeToParcel and the private constructor must keep the same field order: storage, path,
 * resourceId, payload. The path serves as the key, and getLabel picks a display label from the
 * resource or the payload.
 */
package nextapp.xf;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveDescriptor;

import app.key.Key;

import app.mime.MediaSelection;

import app.core3.ObjectUtils;

public class MediaStorageCatalog<T> implements ArchiveDescriptor {
  
    public static final Parcelable.Creator<MediaStorageCatalog<?>> CREATOR = new Creator<MediaStorageCatalog<?>>() {
        
        @Override
        public MediaStorageCatalog<?> createFromParcel(Parcel source) {
            return new MediaStorageCatalog<>(source);
        }
        
        @Override
        public MediaStorageCatalog<?>[] newArray(int size) {
            // Java does not allow creating generic arrays, so a raw array is created.
            return new MediaStorageCatalog[size];
        }
    };
    
    public final MediaSelection storage;
    public final int resourceId;
    public final Key<T> payload;
    private final String path;
    
    private MediaStorageCatalog(Parcel source) {
        // Read order must match writeToParcel exactly; a change to one needs the same change in
        // the other.
        storage = source.readParcelable(MediaSelection.class.getClassLoader());
        path = ObjectUtils.requireNonNullValue(source.readString());
        resourceId = source.readInt();
        payload = source.readParcelable(Key.class.getClassLoader());
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaStorageCatalog)) return false;
        MediaStorageCatalog<?> that = (MediaStorageCatalog<?>) o;
        // storage is compared by identity, not by equals.
        if (storage != that.storage) return false;
        if (resourceId != that.resourceId) return false;
        if (!ObjectUtils.objectsEqual(path, that.path)) return false;
        return ObjectUtils.objectsEqual(payload, that.payload);
    }
    
    @Override
    public int hashCode() {
        // payload is left out of the hash; objects that are equal still hash alike, since equals
        // also compares storage, resourceId and path.
        return storage.hashCode() ^ Integer.valueOf(resourceId).hashCode() ^ path.hashCode();
    }
    
    @Override
    public String getKey() {
        return path;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(storage, flags);
        dest.writeString(path);
        dest.writeInt(resourceId);
        dest.writeParcelable(payload, flags);
    }
    
    @Override
    public String getLabel(Context context) {
        // A resourceId of 0 means no string resource; the label then comes from the payload, or
        // "[]" when the payload or its label is null.
        if (resourceId == 0) {
            return (payload == null || payload.label == null) ? "[]" : payload.label;
        }
        return context.getString(resourceId);
    }
}
