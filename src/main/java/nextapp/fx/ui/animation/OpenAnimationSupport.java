/*
 * Declares the contract and the intent-extra keys for an opening animation that grows from an
 * item's on-screen spot. Each key is the interface's own class name plus a fixed suffix, so the
 * keys stay unique across extras. An implementer hands out an OpenAnimationTarget holding a
 * center, a drawable and a size, and can clear it later.
 */
package nextapp.fx.ui.animation;

import android.graphics.drawable.Drawable;

import androidx.annotation.Keep;

import app.core3.IntPair;

public interface OpenAnimationSupport {
    public static final String CENTER_EXTRA = OpenAnimationSupport.class.getName() + ".openAnimationCenter";
    public static final String ICON_ID_EXTRA = OpenAnimationSupport.class.getName() + ".openAnimationIconId";
    public static final String ICON_SIZE_EXTRA = OpenAnimationSupport.class.getName() + ".openAnimationIconSize";

    public static class OpenAnimationTarget {
        public final IntPair center;
        public final Drawable drawable;
        public final IntPair size;

        public OpenAnimationTarget(IntPair center, Drawable drawable, IntPair size) {
            this.center = center;
            this.drawable = drawable;
            this.size = size;
        }

        @Override
        public String toString() {
            return getClass().getName() + ", center: " + center + "/size:" + size + "/drawable:" + drawable;
        }
    }

    OpenAnimationTarget getOpenAnimationTarget();

    void clearOpenAnimationTarget();

    @Keep
    void setOpenAnimationDim(float dim);
}
