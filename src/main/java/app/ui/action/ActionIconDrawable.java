/*
 * Draws a white disc with a coloured ring and an action icon inside it, sized to fit the
 * drawable's bounds. The icon is looked up by name once, when the drawable is built.
 */
package app.ui.action;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import nextapp.fx.ui.res.ActionIcons;

public class ActionIconDrawable extends Drawable {
    private final Drawable icon;

    private final Paint paint;

    public ActionIconDrawable(Resources res, String iconName) {
        paint = new Paint();
        paint.setAntiAlias(true);
        icon = ActionIcons.getIconAlt(res, iconName, true);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        float size = Math.min(rect.height(), rect.width());
        // The centre is taken from width and height alone, so the drawing assumes bounds that
        // start at the origin.
        float x = (float) rect.width() / 2;
        float y = (float) rect.height() / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // Example: for a 50 px side the radius is 20, the ring 2 px wide, and the icon spans 10 to
        // 40.
        float radius = (float) (size / 2.5);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 25);
        paint.setColor(0xFFABCDEF);
        canvas.drawCircle(x, y, radius, paint);
        // With no icon found only the disc and ring are drawn.
        if (icon != null) {
            int pad = (int) (size * 0.2f);
            // Insetting by a fifth on each side keeps the icon in the middle three fifths, inside
            // the ring.
            icon.setBounds(pad, pad, (int) (size * 0.8f), (int) (size * 0.8f));
            icon.draw(canvas);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
