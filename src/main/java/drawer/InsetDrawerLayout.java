/*
 * A DrawerLayout with one extra call, reset(), which closes every drawer and clears any lock mode
 * so the layout is back in its default state.
 */
package drawer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The app's drawer layout (androidx DrawerLayout), with a reset to its resting state.
 */
public class InsetDrawerLayout extends DrawerLayout {

    public InsetDrawerLayout(Context context) {
        super(context);
    }

    public InsetDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the drawers to their resting state: closed at once and unlocked, so that they can be
     * opened again by gesture or call.
     */
    public void reset() {
        // The single-argument form of setDrawerLockMode applies to both the left and the right
        // drawer, so neither stays locked after a reset.
        setDrawerLockMode(LOCK_MODE_UNLOCKED);
        closeDrawers();
    }
}
