/*
 * Draws a filled circle with a white ring at the bottom right of its bounds. draw works out the
 * size from the current bounds on every call. Alpha and colour filter go to both paints, so the
 * badge fades and tints as one.
 */
package preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A small marker drawn in the bottom end corner of its bounds, laid over an app icon (in a
 * LayerDrawable) to mark an app that is launched the legacy way, with a file URI.
 */
public class BadgeDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BadgeDrawable(Context context) {
        fillPaint.setColor(0xFFFF9F00);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The badge is a circle a third the size of the icon, in the bottom right corner.
        float radius = Math.min(b.width(), b.height()) / 6f;
        // Example: 96 by 96 bounds give radius 16, centre (80, 80) and stroke width 4.
        float cx = b.right - radius;
        float cy = b.bottom - radius;
        strokePaint.setStrokeWidth(Math.max(1f, radius / 4f));
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // The ring's radius is cut by half the stroke width so the stroke's outer edge meets the
        // fill's edge: with radius 16 and stroke 4 it is drawn at 14 and covers 12 to 16.
        canvas.drawCircle(cx, cy, radius - strokePaint.getStrokeWidth() / 2f, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because everything outside the circle stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
