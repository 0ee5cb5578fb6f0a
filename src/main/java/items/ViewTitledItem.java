/*
 * Titled item that also supplies its own View for display.
 */
package items;

import android.view.View;

public interface ViewTitledItem extends TitledItem {
    public View getView();
}
