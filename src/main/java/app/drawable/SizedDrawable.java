/*
 * Wraps another drawable so it reports a fixed square intrinsic size and keeps its own bounds and
 * the wrapped drawable's bounds equal. Drawing, alpha, color filter and opacity pass straight
 * through to the wrapped drawable.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class SizedDrawable extends Drawable {
    private final int size;
    private final Drawable drawable;

    public SizedDrawable(Drawable drawable, int size) {
        this.drawable = drawable;
        this.size = size;
        // This calls the overridden setBounds, so the wrapped drawable is also sized to size by
        // size at construction; the field assignments must come first for that call to work.
        setBounds(0, 0, size, size);
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        drawable.setBounds(left, top, right, bottom);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        drawable.setColorFilter(cf);
    }
}
