package nextapp.fx.ui.homemodel;

import app.error.FilePath;
import app.error.PathOptions;

/**
 * What a home item's actions may ask of the home screen showing it.
 */
public interface HomeActionHost {

    /**
     * Opens a location in the home screen's window.
     *
     * @param item    the item that asks.
     * @param path    the location.
     * @param options how the location is shown (an alias for its leading part), or null.
     */
    void open(HomeItem item, FilePath path, PathOptions options);

    /**
     * Loads the sections again and shows them, after an item's action changed them (a bookmark
     * edited, removed or rearranged, a storage removed, a remount).
     */
    void refresh();
}
