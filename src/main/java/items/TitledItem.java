/*
 * Item shape with title, icon and enabled state, extended by MenuEntry and ItemGroup.
 */
package items;

import android.graphics.drawable.Drawable;

public interface TitledItem extends Item {
    public CharSequence getTitle();
    public Drawable getIcon();
    public boolean isEnabled();
}
