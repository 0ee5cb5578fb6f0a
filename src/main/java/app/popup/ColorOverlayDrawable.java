/*
 * Paints a rounded bar, inset from its bounds, with one anti-aliased Paint. setAlpha and
 * setColorFilter change that paint, and the constant state rebuilds a matching drawable from the
 * colour and inset.
 */
package app.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A bar of one colour with fully rounded ends, filling the bounds: the on/off indicator beside a
 * toggle item in a popup menu.
 */
public class ColorOverlayDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int color;
    /**
     * One dp in pixels, because it is taken from the display density.
     */
    private final float inset;

    public ColorOverlayDrawable(Context context, int color) {
        this(color, context.getResources().getDisplayMetrics().density);
    }

    private ColorOverlayDrawable(int color, float density) {
        this.color = color;
        this.inset = density;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        // Half the shorter side makes the ends fully round: bounds of 40 by 12 with an inset of 2
        // give a 36 by 8 rect and a radius of 4.
        float radius = Math.min(rect.width(), rect.height()) / 2f;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Scales the colour's own alpha instead of replacing it: a colour alpha of 128 with an
        // alpha of 128 gives 64.
        paint.setAlpha((color >>> 24) * alpha / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getOpacity() {
        // Translucent because the rounded, anti-aliased edges leave some pixels only partly
        // covered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public ConstantState getConstantState() {
        return new ConstantState() {
            @Override
            public Drawable newDrawable() {
                // The inset is passed as the density parameter, which is stored unchanged as the
                // inset, so the copy matches; an alpha or filter set on this instance is not
                // carried over.
                return new ColorOverlayDrawable(color, inset);
            }

            @Override
            public Drawable newDrawable(Resources res) {
                return newDrawable();
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        };
    }
}
