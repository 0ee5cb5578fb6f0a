/*
 * Gives a second, independent drawable built from the first one's constant state where it has one.
 */
package app.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class DrawableUtil {

    private DrawableUtil() {
    }

    /**
     * A new mutable copy of the drawable from its constant state, so that it can be given to a
     * second view; the drawable itself when it has no constant state; null for null.
     */
    public static Drawable copy(Drawable d, Resources r) {
        if (d == null) {
            return null;
        }
        Drawable.ConstantState state = d.getConstantState();
        if (state == null) {
            // The same instance comes back here, so both users then share one drawable.
            return d;
        }
        // mutate keeps later changes to the copy, such as alpha or tint, from reaching drawables
        // that share its state.
        return state.newDrawable(r).mutate();
    }
}
