/*
 * Pairs a document id with a display name so the record can act as a list item and be passed
 * through a Parcel. Equality compares both fields, while the hash uses only the id; this stays
 * consistent because equal records always share an id.
 */
package app.document;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import node.ListItem;

import app.core3.ObjectUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentRecord implements ListItem, Parcelable {
    public static final Creator<DocumentRecord> CREATOR = new Creator<DocumentRecord>() {
        @Override
        public DocumentRecord createFromParcel(Parcel source) {
            return new DocumentRecord(source);
        }

        @Override
        public DocumentRecord[] newArray(int size) {
            return new DocumentRecord[size];
        }
    };
    public final String documentId;
    public final String name;

    /**
     * Reads fields in the same order writeToParcel writes them, id then name, so the two methods
     * must change together.
     */
    private DocumentRecord(Parcel parcel) {
        this.documentId = parcel.readString();
        this.name = ObjectUtils.requireNonNullValue(parcel.readString());
    }

    public DocumentRecord(String documentId, String name) {
        this.documentId = documentId;
        // A null name becomes the empty string, so toString and equals never see a null name from
        // this constructor.
        this.name = name != null ? name : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentRecord)) {
            return false;
        }
        DocumentRecord documentThumbnail = (DocumentRecord) o;
        return ObjectUtils.objectsEqual(this.documentId, documentThumbnail.documentId)
                && ObjectUtils.objectsEqual(this.name, documentThumbnail.name);
    }

    @Override
    public int hashCode() {
        return this.documentId == null ? 0 : this.documentId.hashCode();
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.documentId);
        out.writeString(this.name);
    }
}
