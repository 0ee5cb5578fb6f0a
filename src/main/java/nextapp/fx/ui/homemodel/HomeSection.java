/*
 * A group of home items with a priority, a title and an optional description. It loads its items
 * in the background and hands out filtered collections for display.
 */
package nextapp.fx.ui.homemodel;

import android.content.Context;
import android.content.res.Resources;

import java.util.Collection;

/**
 * A titled group of home items. Sections are shown in order of priority, lowest first.
 */
public interface HomeSection {

    /**
     * Chooses the items a caller wants.
     */
    interface Filter {
        /**
         * True to keep the item.
         */
        boolean accept(HomeItem item);
    }

    /**
     * The sort key across sections. A lower number is shown higher.
     */
    int getPriority();

    /**
     * The header text shown above the section's items when the display mode shows titles.
     */
    String getTitle(Resources resources);

    /**
     * A line shown under the title, or null.
     */
    String getDescription(Resources resources);

    /**
     * The items the filter accepts; a null filter gives all items.
     */
    Collection<HomeItem> getItems(Filter filter);

    /**
     * Loads the items; may block, so it is called off the main thread.
     */
    void initialize(Context context);

    /**
     * Loads the items again; may block, so it is called off the main thread.
     */
    void refresh(Context context);
}
