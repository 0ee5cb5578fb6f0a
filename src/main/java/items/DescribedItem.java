/*
 * Item shape with a title, an icon and a secondary subtitle text.
 */
package items;

import android.graphics.drawable.Drawable;

public interface DescribedItem extends Item {
    public CharSequence getTitle();
    public Drawable getIcon();
    public CharSequence getSubtitle();
}
