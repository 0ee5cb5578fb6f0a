/*
 * Keeps one window's navigation stack as a list of ContentRequests, one per path prefix, with the
 * last entry as the current content. navigateTo trims the stack back to the prefix shared with the
 * new path, pushes a request for each further segment and then notifies the listener. The model
 * also holds an optional location and a map of typed extras. It writes nextId, the stack, the
 * location and the extras to a Parcel and reads them back in that same order.
 */
package nextapp.fx.ui.content;

import android.os.Parcel;
import android.os.Parcelable;

import app.error.FilePath;
import app.error.PathOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WindowModel implements Parcelable {
    public interface NavigationListener {
        void onNavigate(ContentRequest contentRequest, MediaLauncher direction);
    }

    public static final Creator<WindowModel> CREATOR = new Creator<WindowModel>() {
        @Override
        public WindowModel createFromParcel(Parcel in) {
            return new WindowModel(in);
        }

        @Override
        public WindowModel[] newArray(int size) {
            return new WindowModel[size];
        }
    };

    /**
     * Seeded with one request for the empty path; navigateTo always leaves at least one entry.
     */
    private final ArrayList<ContentRequest> contents;
    private Map<String, Object> extras;
    /**
     * Id for the next ContentRequest, incremented on each creation. It is parceled, so a restored
     * model keeps issuing new ids.
     */
    private int nextId;
    private PathOptions location;
    private NavigationListener navigationListener;

    WindowModel() {
        contents = new ArrayList<>();
        // The first request takes id 0, leaving nextId at 1.
        contents.add(new ContentRequest(nextId++, new FilePath(new Object[0])));
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; the int flag tells whether an extras
     * map follows.
     */
    private WindowModel(Parcel in) {
        contents = new ArrayList<>();
        nextId = in.readInt();
        in.readTypedList(contents, ContentRequest.CREATOR);
        location = in.readParcelable(PathOptions.class.getClassLoader());
        boolean hasExtras = in.readInt() == 1;
        if (hasExtras) {
            extras = new HashMap<>();
            in.readMap(extras, ContentRequest.class.getClassLoader());
        }
    }

    /**
     * Returns the stored value only if it is non-null and an instance of targetClazz; otherwise it
     * returns defaultValue. When write is true it also stores the default, so a key holding an
     * Integer read as a Boolean is overwritten.
     */
    private Object getExtra(String key, Object defaultValue, boolean write, Class<?> targetClazz) {
        if (extras == null) {
            if (write) {
                putExtra(key, defaultValue);
            }
            return defaultValue;
        }

        Object value = extras.get(key);
        if (value != null && targetClazz.isAssignableFrom(value.getClass())) {
            return value;
        }
        if (write) {
            putExtra(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * The map is created on first write, so a model without extras keeps it null and parcels a 0
     * flag.
     */
    private void putExtra(String key, Object value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
    }

    public synchronized ContentRequest getCurrentContent() {
        if (contents.size() == 0) {
            throw new IllegalStateException("Internal error: no ContentModels in WindowModel, should not occur.");
        }
        return contents.get(contents.size() - 1);
    }

    public synchronized void navigateTo(FilePath filePath) {
        if (filePath == null) {
            throw new IllegalArgumentException("Path may not be null.");
        }
        ContentRequest currentContent = getCurrentContent();
        FilePath currentItem = currentContent.getItem();
        // Navigating to the current path does nothing and sends no notification.
        if (filePath.equals(currentItem)) {
            return;
        }

        // The reported direction depends only on path length, so a sibling path of equal length
        // counts as back.
        boolean forward = filePath.size() > currentItem.size();
        int nearest = 0;

        // Count the leading segments shared by the current and the new path.
        for (int i = 0, l = Math.min(currentItem.size(), filePath.size()); i < l; i++) {
            if (currentItem.getElement(i).equals(filePath.getElement(i))) {
                nearest = i + 1;
            } else {
                break;
            }
        }

        // Example: with current a/b/c, stack [], [a], [a,b], [a,b,c] and target a/d, nearest is 1
        // and the common path is [a]. The loop pops two entries, leaving [a] current.
        FilePath commonPath = currentItem.range(0, nearest);
        // Stops at one entry even if the bottom entry differs from the common path.
        while (contents.size() > 1 && !commonPath.equals(currentContent.getItem())) {
            contents.remove(contents.size() - 1);
            currentContent = getCurrentContent();
        }

        // Pushes one request per further prefix of the target. In the example, [a,d] is added with
        // a fresh id; for target a/d/e, both [a,d] and [a,d,e] would be added.
        for (int flagSegmentCount = currentContent.getItem().size() + 1, flagGoalCount = filePath.size(); flagSegmentCount <= flagGoalCount; flagSegmentCount++) {
            FilePath next = filePath.range(0, flagSegmentCount);
            ContentRequest cm = new ContentRequest(nextId++, next);
            contents.add(cm);
        }

        if (navigationListener != null) {
            navigationListener.onNavigate(getCurrentContent(), forward ? MediaLauncher.NAVIGATE_FORWARD : MediaLauncher.NAVIGATE_BACK);
        }
    }

    public void setLocation(PathOptions location) {
        this.location = location;
    }

    /**
     * flag2 serves as the write flag of getExtra.
     */
    public boolean getBoolean(String key, boolean defaultValue, boolean flag2) {
        Boolean b = (Boolean) getExtra(key, defaultValue, flag2, Boolean.class);
        return b != null ? b : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        putExtra(key, value);
    }

    public FilePath getPath() {
        return getCurrentContent().getItem();
    }

    public int getInt(String key, int defaultValue, boolean write) {
        Integer i = (Integer) getExtra(key, defaultValue, write, Integer.class);
        return i != null ? i : defaultValue;
    }

    public void putInt(String key, int value) {
        putExtra(key, value);
    }

    /**
     * Returns null when defaultValue is null and no Parcelable is stored under the key.
     */
    public Parcelable getParcelable(String key, Parcelable defaultValue, boolean write) {
        return (Parcelable) getExtra(key, defaultValue, write, Parcelable.class);
    }

    public void putParcelable(String key, Parcelable value) {
        putExtra(key, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the location only while the current path starts with the location's path. Navigating
     * outside it makes this return null without clearing the field.
     */
    public PathOptions getValidLocation() {
        if (location == null) {
            return null;
        }
        ContentRequest content = getCurrentContent();
        FilePath contentPath = content.getItem();
        if (!contentPath.startsWith(location.path)) {
            return null;
        }
        return location;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeInt(nextId);
        dest.writeTypedList(contents);
        dest.writeParcelable(location, flags);
        if (extras == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeMap(extras);
        }
    }

    /**
     * Holds one listener; a new call replaces the previous one, and null stops notifications from
     * navigateTo.
     */
    void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }
}
