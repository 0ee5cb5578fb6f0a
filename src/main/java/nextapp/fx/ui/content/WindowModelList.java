/*
 * Ordered, parcelable list of WindowModel objects with an optional listener told of additions and
 * removals. obtainWindowModel reuses a model whose current content item equals a path, or creates
 * and appends a new one. removeWindowModel notifies only when something was actually removed.
 * Parceling carries only the models as a typed list, so a restored list has no listener until
 * setListener is called again.
 */
package nextapp.fx.ui.content;

import android.os.Parcel;
import android.os.Parcelable;

import app.error.FilePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class WindowModelList implements Parcelable {
    public static final Parcelable.Creator<WindowModelList> CREATOR = new Parcelable.Creator<WindowModelList>() {

        @Override
        public WindowModelList createFromParcel(Parcel in) {
            return new WindowModelList(in);
        }

        @Override
        public WindowModelList[] newArray(int size) {
            return new WindowModelList[size];
        }
    };
    private WindowModelListener listener;
    private final List<WindowModel> models = new ArrayList<>();

    interface WindowModelListener {
        void onWindowModelAdded(WindowModel windowModel);

        void onWindowModelRemoved(WindowModel windowModel);
    }

    WindowModelList() {
    }

    private WindowModelList(Parcel in) {
        in.readTypedList(models, WindowModel.CREATOR);
    }

    /**
     * A null model yields null; otherwise the item of the model's current content.
     */
    private static FilePath pathOf(WindowModel windowModel) {
        if (windowModel == null) {
            return null;
        }
        ContentRequest contentModel = windowModel.getCurrentContent();
        return contentModel.getItem();
    }

    /**
     * Linear scan returning the first match in list order; path must be non-null since equals is
     * called on it.
     */
    WindowModel findWindowModel(FilePath path) {
        for (WindowModel model : models) {
            if (path.equals(pathOf(model))) {
                return model;
            }
        }
        return null;
    }

    /**
     * Returns a copy so callers can iterate while the list is changed.
     */
    Collection<WindowModel> getWindowModels() {
        return new ArrayList<>(models);
    }

    void removeWindowModel(WindowModel windowModel) {
        boolean removed = models.remove(windowModel);
        if (removed && listener != null) {
            listener.onWindowModelRemoved(windowModel);
        }
    }

    void setListener(WindowModelListener listener) {
        this.listener = listener;
    }

    /**
     * Out-of-range positions give null instead of throwing.
     */
    WindowModel getWindowModel(int position) {
        if (position < 0 || position >= models.size()) {
            return null;
        }
        return models.get(position);
    }

    int getCount() {
        return models.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null path always makes a fresh, un-navigated model that is never reused. Reuse needs
     * allowReuse and a model whose current item equals path; otherwise a new model is navigated to
     * path.
     */
    WindowModel obtainWindowModel(FilePath path, boolean allowReuse) {
        WindowModel windowModel = null;
        boolean reused = false;
        if (path == null) {
            windowModel = new WindowModel();
        } else {
            if (allowReuse) {
                windowModel = findWindowModel(path);
                if (windowModel != null) {
                    reused = true;
                }
            }
            if (windowModel == null) {
                windowModel = new WindowModel();
                windowModel.navigateTo(path);
            }
        }

        // A reused model is already in the list, so it is neither appended again nor announced;
        // the listener hears of each model once, when it is added.
        if (!reused) {
            models.add(windowModel);

            if (listener != null) {
                listener.onWindowModelAdded(windowModel);
            }
        }

        return windowModel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(models);
    }

    /**
     * Returns -1 when absent, matching by equals.
     */
    int indexOf(WindowModel windowModel) {
        return models.indexOf(windowModel);
    }
}
