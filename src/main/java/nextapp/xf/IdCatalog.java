/*
 * Wraps a single string id as a parcelable archive descriptor whose key, label and string form are
 * all that id. Equality and hash depend only on id, and the parcel form is the id string alone,
 * read back by the private constructor.
 */
package nextapp.xf;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveDescriptor;

import app.core3.ObjectUtils;

public class IdCatalog implements ArchiveDescriptor {
    
    public static final Parcelable.Creator<IdCatalog> CREATOR = new Creator<IdCatalog>() {
        
        @Override
        public IdCatalog createFromParcel(Parcel source) {
            return new IdCatalog(source);
        }
        
        @Override
        public IdCatalog[] newArray(int size) {
            return new IdCatalog[size];
        }
    };
    
    public final String id;
    
    private IdCatalog(Parcel source) {
        // Reads the one string that writeToParcel writes.
        this(ObjectUtils.requireNonNullValue(source.readString()));
    }
    
    public IdCatalog(String id) {
        this.id = id;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IdCatalog)) return false;
        IdCatalog idCatalog = (IdCatalog) o;
        return ObjectUtils.objectsEqual(id, idCatalog.id);
    }
    
    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
    
    @Override
    public String getKey() {
        return id;
    }
    
    @Override
    public String toString() {
        // With a null id, falls back to Object's default form.
        return id == null ? super.toString() : id;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }
    
    @Override
    public String getLabel(Context context) {
        // The context is not used.
        return toString();
    }
    
}
