/*
 * Parcelable request for content at a FilePath. It carries an id, a position, a one-shot selection
 * index and two string-keyed maps. Extras hold strings and parcelables and are written to the
 * parcel; attributes hold any object and exist in memory only, so they are lost in a round trip.
 * Both maps are created on first put, and putting null removes the key.
 */
package nextapp.fx.ui.content;

import android.os.Parcel;
import android.os.Parcelable;

import app.error.FilePath;

import java.util.HashMap;
import java.util.Map;

import app.core3.ObjectUtils;

public final class ContentRequest implements Parcelable {

    /**
     * The CREATOR field that Parcelable requires to rebuild instances.
     */
    public static final Parcelable.Creator<ContentRequest> CREATOR
            = new Parcelable.Creator<ContentRequest>() {
        public ContentRequest createFromParcel(Parcel in) {
            return new ContentRequest(in);
        }

        public ContentRequest[] newArray(int size) {
            return new ContentRequest[size];
        }
    };

    private Map<String, Object> attributes;
    private Map<String, Object> extras;
    private int position = 0;
    private final FilePath item;
    /**
     * -1 means no selection; consumeSelection hands the value out once and then resets it.
     */
    private int selection = -1;
    private final int requestId;

    ContentRequest(int requestId, FilePath item) {
        this.requestId = requestId;
        this.item = item;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, item, position, selection,
     * extras flag, map. Changing one side alone corrupts the read.
     */
    private ContentRequest(Parcel in) {
        this.requestId = in.readInt();
        this.item = ObjectUtils.requireNonNullValue((FilePath) in.readParcelable(FilePath.class.getClassLoader()));
        this.position = in.readInt();
        this.selection = in.readInt();

        // A flag of 1 means a map follows. A null extras map stays null after the round trip,
        // while an empty one comes back empty.
        boolean hasExtras = (in.readInt() == 1);
        if (hasExtras) {
            extras = new HashMap<>();
            in.readMap(extras, ContentRequest.class.getClassLoader());
        }
    }

    public int getSelection() {
        return selection;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Adds an attribute to this request with the specified name and value.
     *
     * @param name the name
     * @param object the value
     */
    public void putAttribute(String name, Object object) {
        // The map is created even for a removal, so attributes may be an empty map after a null
        // put.
        if (attributes == null) {
            attributes = new HashMap<>();
        }

        if (object == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, object);
        }
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public Parcelable getParcelable(String name) {
        if (extras == null) {
            return null;
        }

        Object object = extras.get(name);
        // A value of another type yields null rather than a ClassCastException.
        return (object instanceof Parcelable) ? (Parcelable)object : null;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void putParcelable(String name, Parcelable value) {
        if (extras == null) {
            extras = new HashMap<>();
        }

        if (value == null) {
            extras.remove(name);
        } else {
            extras.put(name, value);
        }
    }

    public FilePath getItem() {
        return item;
    }

    public String getString(String name) {
        if (extras == null) {
            return null;
        }

        Object object = extras.get(name);
        return (object instanceof String) ? (String)object : null;
    }

    public void putString(String name, String value) {
        if (extras == null) {
            extras = new HashMap<>();
        }

        if (value == null) {
            extras.remove(name);
        } else {
            extras.put(name, value);
        }
    }

    /**
     * If the selection is 5, the first call returns 5 and every later call returns -1 until it is
     * set again.
     */
    public int consumeSelection() {
        int selection = this.selection;
        this.selection = -1;
        return selection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Object getAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        return attributes.get(name);
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(this.requestId);
        out.writeParcelable(item, i);
        out.writeInt(this.position);
        out.writeInt(this.selection);
        if (extras == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            // Only extras are written; attributes never reach the parcel.
            out.writeMap(extras);
        }
    }

    /**
     * Names that are missing, or a request with no extras, are ignored.
     */
    public void removeExtras(String ... names) {
        if (extras == null) {
            return;
        }
        for(String n: names) {
            extras.remove(n);
        }
    }
}
