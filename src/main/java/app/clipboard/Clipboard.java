/*
 * Snapshots a collection of items together with the cut or copy choice, an optional key and a
 * random identity, and writes all of it to a Parcel and back. Both constructors must set the same
 * fields: the first takes them from its arguments, and the second reads them from a Parcel in the
 * order writeToParcel uses. Both derive title and plural the same way.
 */
package app.clipboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * Items put on the clipboard by a cut or copy, waiting to be pasted. Parcelable so a clipboard
 * survives in an activity's saved state; subclasses supply the CREATOR for their item type.
 *
 * @param <T> the item type, which must be Parcelable.
 */
public abstract class Clipboard<T> implements Parcelable {

    /**
     * The items, in the order they were given.
     */
    public final Collection<T> items;

    /**
     * True for a copy, false for a cut (the items are moved when pasted).
     */
    public final boolean copy;

    /**
     * Header text for the clipboard panel; null when the creator gave none.
     */
    public final String title;

    /**
     * True unless there is exactly one item.
     */
    public final boolean plural;

    /**
     * Identity of this clipboard content, new for every clipboard made, so that a view can tell a
     * new clipboard from one it has already shown.
     */
    public final String path;

    /**
     * Drives isShared and is written to the Parcel; title holds the same value.
     */
    private final String joblessKey;

    /**
     * @param joblessKey key of a clipboard handed between screens outside any job (it is shown as
     *                   the title); null for a clipboard made and used in one screen.
     * @param items      the items.
     * @param copy       true for a copy, false for a cut.
     */
    protected Clipboard(String joblessKey, Collection<T> items, boolean copy) {
        this.joblessKey = joblessKey;
        // The items are copied before wrapping, so later changes to the caller's collection do not
        // reach the clipboard; a null collection throws.
        this.items = Collections.unmodifiableCollection(new ArrayList<>(items));
        this.copy = copy;
        this.title = joblessKey;
        // Zero items also counts as plural.
        this.plural = this.items.size() != 1;
        this.path = UUID.randomUUID().toString();
    }

    @SuppressWarnings("unchecked")
    protected Clipboard(Parcel in) {
        this.joblessKey = in.readString();
        this.copy = in.readInt() != 0;
        // The identity is restored rather than made anew, so a clipboard read back from saved
        // state still matches the one a view has already shown.
        this.path = in.readString();
        // The subclass's class loader is used so that the item classes can be found.
        Parcelable[] parcelables = in.readParcelableArray(getClass().getClassLoader());
        Collection<T> list = new ArrayList<>(parcelables == null ? 0 : parcelables.length);
        if (parcelables != null) {
            for (Parcelable p : parcelables) {
                // The cast is unchecked, so an item of the wrong type is only noticed where it is
                // used as T.
                list.add((T) p);
            }
        }
        this.items = Collections.unmodifiableCollection(list);
        this.title = joblessKey;
        this.plural = this.items.size() != 1;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * True for a clipboard handed between screens under a key.
     */
    public boolean isShared() {
        return joblessKey != null;
    }

    /**
     * True when the items have been offered to other applications; this model keeps its items in
     * the application, so it is always false.
     */
    public boolean isExported() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(joblessKey);
        out.writeInt(copy ? 1 : 0);
        out.writeString(path);
        Parcelable[] parcelables = new Parcelable[items.size()];
        int i = 0;
        for (T item : items) {
            // Each item is cast to Parcelable, so an item type that is not Parcelable fails here
            // with a ClassCastException.
            parcelables[i++] = (Parcelable) item;
        }
        out.writeParcelableArray(parcelables, flags);
    }
}
