/*
 * Text styling data: a typeface and an indent level for the item.
 */
package items;

import android.graphics.Typeface;

public interface TypefaceItem {
    Typeface getTypeface();
    int getIndent();
}
