/*
 * Item drawn by its own View that also reports dismissable and pressed state.
 */
package items;

import android.view.View;

public interface ViewItem extends Item {
    public View getView();
    public boolean isDismissable();
    public boolean isPressed();
}
