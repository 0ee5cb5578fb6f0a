/*
 * Something with a display label and a string key that can be sent through an Android Parcel.
 */
package app.error;

import android.os.Parcelable;

public interface ArchiveDescriptor extends Labeled, Parcelable {
    String getKey();
}
