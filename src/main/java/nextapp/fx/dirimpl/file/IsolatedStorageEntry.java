/*
 * Read-only directory node for an isolated storage area, shown under a localized name taken from a
 * string resource. Delete, self-deletion, move and rename all throw a not-implemented error, and
 * copying from it is refused. The display name travels in the parcel after the base class fields.
 */
package nextapp.fx.dirimpl.file;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.core3.ObjectUtils;

import app.res.Strings;

import app.error.ArchiveException;
import app.error.FilePath;

public class IsolatedStorageEntry extends FileDirectoryCatalog {

    private final String displayName;

    IsolatedStorageEntry(Context context, IsolatedStorageFileCatalog catalog, FilePath fileCatalogLocation) {
        // A null file makes the base class resolve the directory from the catalog and location.
        super(catalog, fileCatalogLocation, null);
        displayName = context.getString(Strings.isolatedStorageName);
    }

    /**
     * Reads the base fields first and the display name last, matching writeToParcel's order.
     */
    private IsolatedStorageEntry(Parcel in) {
        super(in);
        this.displayName = ObjectUtils.requireNonNullValue(in.readString());
    }

    @Override
    public void delete(Context context, boolean sendEvents) throws ArchiveException {
        throw ArchiveException.notImplemented(null);
    }

    @Override
    public boolean isFiltered() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        // Read-only regardless of the catalog or the file's permissions.
        return true;
    }


    @Override
    public boolean tryMoveTo(Context context, FilePath dest) throws ArchiveException {
        throw ArchiveException.notImplemented(null);
    }


    @Override
    protected void deleteSelf(Context context, boolean sendEvents) throws ArchiveException {
        throw ArchiveException.notImplemented(null);
    }


    /**
     * Returns the localized display name rather than the file name, so it is also what rename and
     * move inherited from the base class see.
     */
    @Override
    public String getName() {
        return displayName;
    }


    @Override
    public boolean canCopyTo(Context context, FilePath filePath) {
        return false;
    }

    @Override
    public void rename(Context context, String newName) throws ArchiveException {
        throw ArchiveException.notImplemented(null);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(displayName);
    }

    /**
     * Used by Android to rebuild the entry from a parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<IsolatedStorageEntry> CREATOR = new Parcelable.Creator<IsolatedStorageEntry>() {

        @Override
        public IsolatedStorageEntry createFromParcel(Parcel in) {
            return new IsolatedStorageEntry(in);
        }

        @Override
        public IsolatedStorageEntry[] newArray(int size) {
            return new IsolatedStorageEntry[size];
        }

    };
}
