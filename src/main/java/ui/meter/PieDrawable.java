/*
 * Paints a ring chart in which each value becomes an annular segment whose sweep is its share of
 * the total. Segments are coloured by cycling through the colour array, starting at startAngle and
 * going clockwise. The total is computed only in setValues, so new values must go through that
 * method for draw to divide by the right sum.
 */
package ui.meter;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PieDrawable
extends Drawable {
    private final Path arcPath = new Path();
    private final Paint paint = new Paint();
    private final RectF arcBounds;

    /**
     * Canvas angles run clockwise from 3 o'clock, so -90 starts the first segment at the top.
     */
    private float startAngle = -90f;
    private int[] colors = new int[] { 0xff009688, 0xffffffff };
    private float[] values = new float[] { 1f, 999f };
    private float total;
    private int holeSize;

    public PieDrawable() {
        paint.setAntiAlias(true);
        arcBounds = new RectF();
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setValues(float[] values) {
        total = 0;
        for (float value : values) {
            total += value;
        }

        this.values = values;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        int size = Math.min(bounds.width(), bounds.height());

        float angle = 0;

        // Inset of the inner circle; the default of a quarter of the size leaves a hole half as
        // wide, e.g. size 200 gives an inset of 50 and a 100px hole.
        int innerSize = holeSize > 0 ? holeSize : size / 4;
        int outerHoleSize = size - innerSize * 2;
        for (int i = 0; i < values.length; i++) {
            // Values 1 and 3 give sweeps of 90 and 270 degrees; the 359 cap keeps a single segment
            // from closing a full circle.
            float sweep = Math.min(359, values[i] * 360f / total);

            arcPath.reset();
            arcBounds.set(
                    bounds.left + innerSize,
                    bounds.top + innerSize,
                    bounds.left + innerSize + outerHoleSize,
                    bounds.top + innerSize + outerHoleSize);
            // Traces the inner edge forwards, then the outer edge backwards; forceMoveTo false
            // joins the ends, so the path is one closed segment.
            arcPath.arcTo(arcBounds, (startAngle + angle) % 360f, sweep, false);
            arcBounds.set(
                    bounds.left + 0,
                    bounds.top + 0,
                    bounds.left + 0 + size,
                    bounds.top + 0 + size);
            arcPath.arcTo(arcBounds, (startAngle + angle + sweep) % 360f, -sweep, false);

            paint.setColor(colors[i % colors.length]);
            canvas.drawPath(arcPath, paint);

            // The next segment starts where this one ends.
            angle += sweep;
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Translucent because the hole and the corners outside the ring are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
