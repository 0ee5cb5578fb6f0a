/*
 * Extra detail icon and summary text that an item group exposes.
 */
package items;

import android.graphics.drawable.Drawable;

public interface DetailItem {
    public Drawable getDetailIcon();
    public CharSequence getSummary();
}
