/*
 * Item that supplies its own ready-made View instead of standard fields.
 */
package items;

import android.view.View;

public interface CustomViewItem extends Item {
    public View getView();
}
