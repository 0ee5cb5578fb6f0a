/*
 * Icon entry that picks a drawable resource by size breakpoint from a light or dark id array and
 * may recolor it. The constructor requires both id arrays to match the breakpoint count. The
 * package-visible fields tintColor, tintLevel, padding, threshold, stretchable and border are left
 * for package code to assign, and the Icon2 getters report them to IconSet.
 */
package nextapp.fx.ui.res;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.drawable.ColorMatrixUtils;
import app.drawable.IconMetrics;
import icon.Icon2;

import java.util.Arrays;
import java.util.Map;

class SimpleIcon implements Icon2 {
    final IconSizes breakpoints;
    final int[] lightIds;
    final int[] darkIds;
    final Resources resources;

    final boolean colorize;
    /**
     * A tint is applied only when colorize is off and at least one of these values is non-zero.
     */
    int tintColor = 0, tintLevel = 0;
    Rect padding;
    /**
     * IconSet reads this through getWidth as the threshold, and 25 matches its fallback for
     * unknown ids.
     */
    int threshold = 25;
    boolean stretchable;
    IconMetrics border;

    @Override
    public boolean isCustom() {
        return stretchable;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getWidth() {
        return threshold;
    }

    @Override
    public IconMetrics getStyle() {
        return border;
    }

    @Override
    public Rect getBounds() {
        return padding;
    }

    SimpleIcon(Resources res, IconSizes breakpoints, int[] lightIds, int[] darkIds, boolean colorize) throws IconException {
        if (breakpoints.breakpoints.length != lightIds.length
                || breakpoints.breakpoints.length != darkIds.length) {
            // For example, three breakpoints with two light ids fail here, which keeps
            // createDrawable's indexed walk within bounds.
            throw new IconException("Invalid arguments: sizes length=" + breakpoints.breakpoints.length + ", idsLight length=" + lightIds.length + ", idsDark length=" + darkIds.length, null);
        }
        this.resources = res;
        this.breakpoints = breakpoints;
        this.lightIds = lightIds;
        this.darkIds = darkIds;
        this.colorize = colorize;
    }

    @Override
    public Drawable createDrawable(Resources res, int size, Map<String, Object> extras, int flags) {
        boolean light = (flags & 1) != 0;

        // Unlike ShapeIcon, the light bit alone decides which array is used, since there is no
        // badge.
        int[] ids = light ? lightIds : darkIds;
        int id = 0;
        // The walk works as in ShapeIcon: it keeps the last non-zero id up to the first breakpoint
        // at or above size.
        for (int i = 0; i < breakpoints.breakpoints.length; i++) {
            if (ids[i] != 0) id = ids[i];
            if (breakpoints.breakpoints[i] >= size) break;
        }
        if (id == 0) return null;

        // The Resources from the constructor is used, and the res argument is ignored.
        Drawable drawable = resources.getDrawable(id);
        if (colorize) {
            drawable = drawable.mutate();
            // Light icons get black RGB at alpha 0x99 (153), and dark icons keep their RGB at 0xdd
            // (221), the same values ShapeIcon uses without flag 2.
            drawable.setColorFilter(light ? IconSet.darkFilter : IconSet.whiteFilter);
            drawable.setAlpha(light ? 0x99 : 0xdd);
        } else if (tintColor != 0 || tintLevel != 0) {
            drawable = drawable.mutate();
            drawable.setColorFilter(ColorMatrixUtils.createColorFilter(tintColor, tintLevel));
        }
        return drawable;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": L[" + Arrays.toString(lightIds) + "] D[" + Arrays.toString(darkIds) + "] cs=" + colorize;
    }
}
