/*
 * An item of a fixed section, sorted by priority and prepared on each section load.
 */
package nextapp.fx.ui.homemodel;

import android.content.Context;

/**
 * A fixed home item that belongs to a StaticHomeSection, ordered by priority within it.
 */
public interface StaticHomeItem extends HomeItem {

    /**
     * The sort key within the section. Lower comes first, and equal values keep the order they
     * were added in.
     */
    int getPriority();

    /**
     * Called each time the section is initialized, before the item is shown.
     */
    void initialize(Context context);
}
