/*
 * Icon entry that picks a drawable resource id by size breakpoint, may recolor it, and may place
 * it on a rounded badge background. createDrawable decodes the flag bits and chooses the dark or
 * light id array. It then walks the breakpoints to find an id and loads it through the Resources
 * captured in the constructor, not the one passed in. Finally it applies filters and alpha and,
 * when a badge applies, stacks it over a RoundRectDrawable. The other getters return fixed values.
 */
package nextapp.fx.ui.res;

import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import app.drawable.IconMetrics;
import app.drawable.RoundRectDrawable;
import icon.Icon2;

import java.util.Arrays;
import java.util.Map;

class ShapeIcon implements Icon2 {
    final RoundRectDrawable.IconShape badgeStyle;
    final int badgeSize;
    final IconSizes breakpoints;
    final int[] lightIds;
    final int[] darkIds;
    final boolean colorize;
    final Resources resources;

    ShapeIcon(Resources res, RoundRectDrawable.IconShape badgeStyle, int badgeSize,
              IconSizes breakpoints, int[] lightIds, int[] darkIds, boolean colorize) {
        super();

        this.badgeStyle = badgeStyle;
        this.badgeSize = badgeSize;
        this.breakpoints = breakpoints;
        this.lightIds = lightIds;
        this.darkIds = darkIds;
        this.resources = res;
        this.colorize = colorize;
    }

    @Override
    public boolean isCustom() {
        return false;
    }

    @Override
    public int getWidth() {
        return 25;
    }

    @Override
    public IconMetrics getStyle() {
        return null;
    }

    @Override
    public Rect getBounds() {
        return null;
    }

    @Override
    public Drawable createDrawable(Resources res, int size, Map<String, Object> extras, int flags) {
        // Flag 0x100 suppresses the badge shape; flag 1 selects the light variant.
        boolean shaped = (badgeStyle != null && ((flags & 0x100) == 0));
        boolean light = (flags & 1) != 0;
        // A badge forces the dark ids even when the light bit is set. For example, with flags=1
        // and a non-null badgeStyle, shaped is true, so darkIds is used.
        boolean dark = shaped || !light;
        boolean enabled = (flags & 0x100) == 0;

        int[] ids = dark ? darkIds : lightIds;
        Drawable drawable = null;
        // This is ten dp in pixels. At density 3 it gives 30, which makes a badge corner value of
        // 7 and an inset of 10.
        int iconDpPx = (int) (res.getDisplayMetrics().density * 10);
        int id = 0;
        // The loop keeps the last non-zero id up to and including the first breakpoint at or above
        // size. With breakpoints {16,32,48}, ids {a,0,c} and size 24, i=0 takes a and i=1 stops,
        // so a is chosen. If size exceeds every breakpoint, the last non-zero id wins.
        for (int i = 0; i < breakpoints.breakpoints.length; i++) {
            if (ids[i] != 0) id = ids[i];
            if (breakpoints.breakpoints[i] >= size) {
                break;
            }
        }
        if (id == 0) {
            return null;
        }
        drawable = resources.getDrawable(id);
        if (drawable == null) return null;

        if (colorize) {
            // mutate keeps the filter and alpha from changing other drawables loaded from the same
            // resource.
            drawable = drawable.mutate();

            // This branch runs only when 0x100 is set, where shaped is always false. Flag 2 lowers
            // alpha: 153 to 63 on light, 221 to 127 on dark.
            if (!enabled) {
                if ((flags & 1) != 0) {
                    drawable.setColorFilter(IconSet.darkFilter);
                    drawable.setAlpha((flags & 2) == 0 ? 153 : 63);
                } else {
                    drawable.setColorFilter(IconSet.whiteFilter);
                    drawable.setAlpha((flags & 2) == 0 ? 221 : 127);
                }
            } else if (!shaped) {
                // An enabled icon without a badge gets a fixed grey tint, darker when the light
                // bit is set. An enabled badged icon keeps its own colors.
                drawable.setColorFilter(((flags & 1) != 0) ? new LightingColorFilter(0xff606080, 0) : new LightingColorFilter(0xffb0b0c0, 0));
            }
        }

        if (shaped) {
            // The badge shape is layer 0, so it is drawn behind, and the icon is inset by a third
            // of the dp value on each side.
            drawable = new LayerDrawable(new Drawable[]{
                    new RoundRectDrawable(badgeStyle, badgeSize, iconDpPx / 4),
                    drawable
            });
            int pad = (iconDpPx / 3);
            ((LayerDrawable) drawable).setLayerInset(1, pad, pad, pad, pad);
        }

        return drawable;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": L[" + Arrays.toString(lightIds) + "] D[" + Arrays.toString(darkIds) + "] cs=" + colorize;
    }
}
