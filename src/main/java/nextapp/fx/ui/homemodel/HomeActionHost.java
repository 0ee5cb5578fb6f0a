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
     * Shows the items again after an item changed them (edited, removed, rearranged).
     */
    void refresh();

    /**
     * Called after an action changed what the sections hold (a storage removed, a remount): the
     * sections are loaded again and shown.
     */
    void close();
}
