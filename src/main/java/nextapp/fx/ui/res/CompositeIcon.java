/*
 * Builds a LayerDrawable from every resource drawable of one IconLayer, chosen by the requested
 * size, with an optional text overlay on top. The layers array is indexed alongside
 * spec.breakpoints. The package-visible tint fields are read on each createDrawable call, and when
 * both are zero the drawables are left untinted.
 */
package nextapp.fx.ui.res;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

import app.drawable.ColorMatrixUtils;
import app.drawable.IconMetrics;

import icon.Icon2;

import java.util.Map;

class CompositeIcon implements Icon2 {
    int tintColor = 0;
    int tintMode = 0;

    final Resources resources;
    final IconSizes spec;
    final OverlaySpec overlay;
    final IconLayer[] layers;

    CompositeIcon(Resources resources, IconSizes spec, IconLayer[] layers, OverlaySpec overlay) {
        this.resources = resources;
        this.layers = layers;
        this.overlay = overlay;
        this.spec = spec;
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
    public Drawable createDrawable(Resources res, int size, Map<String, Object> options, int flags) {
        IconLayer iconLayer = null;
        // Picks the last non-null layer up to the first breakpoint that is at least size. For
        // example, with breakpoints {24,48,96}, layers {A,null,C} and size 40: i=0 picks A and
        // goes on, since 24 < 40; i=1 is null, so A stays, and 48 >= 40 stops the loop, giving A.
        // A size of 200 runs to the end and picks C.
        for (int i = 0; i < spec.breakpoints.length; i++) {
            if (layers[i] != null) {
                iconLayer = layers[i];
            }
            if (spec.breakpoints[i] >= size) {
                break;
            }
        }
        if (iconLayer == null) {
            Log.d("nextapp.fx", "Invalid composite icon.");
            // A missing layer gives a transparent drawable rather than null.
            return new ColorDrawable(Color.TRANSPARENT);
        }

        // The overlay gets one extra slot at the end, so it draws above the icon layers.
        int layerCount = iconLayer.resourceIds.length + (overlay == null ? 0 : 1);
        Drawable[] drawables = new Drawable[layerCount];
        for (int i = 0; i < iconLayer.resourceIds.length; i++) {
            drawables[i] = resources.getDrawable(iconLayer.resourceIds[i]);
            if (tintColor != 0 || tintMode != 0) {
                // mutate keeps the color filter from reaching other users of the same cached
                // resource drawable.
                drawables[i] = drawables[i].mutate();
                drawables[i].setColorFilter(ColorMatrixUtils.createColorFilter(tintColor, tintMode));
            }
        }
        if (overlay != null) {
            drawables[layerCount - 1] = TextStyleFactory.buildTextSpec(resources, overlay);
        }
        return new LayerDrawable(drawables);
    }

    @Override
    public int getHeight() {
        return 0;
    }

    static class IconLayer {
        final int[] resourceIds;

        IconLayer(int[] resourceIds) {
            this.resourceIds = resourceIds;
        }
    }
}
