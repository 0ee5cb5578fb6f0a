/*
 * Parcel creator used as FileEntryCatalog.CREATOR; it rebuilds entries through the Parcel
 * constructor and allocates typed arrays.
 */
package nextapp.fx.dirimpl.file;

import android.os.Parcel;
import android.os.Parcelable;

class FileEntryCreator implements Parcelable.Creator<FileEntryCatalog> {

    public FileEntryCatalog createFromParcel(Parcel in) {
        return new FileEntryCatalog(in);
    }

    public FileEntryCatalog[] newArray(int size) {
        return new FileEntryCatalog[size];
    }
}
