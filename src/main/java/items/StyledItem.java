/*
 * Described item that also supplies text color, typefaces, a line limit, and icon gravity and
 * size.
 */
package items;

import android.graphics.Typeface;

public interface StyledItem extends DescribedItem {
    public int getTextColor();
    public Typeface getTypeface();
    public Typeface getBoldTypeface();
    public int getMaxLines();
    public int getIconGravity();
    public int getIconSize();
}
