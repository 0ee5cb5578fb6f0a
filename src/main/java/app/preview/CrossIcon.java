/*
 * Draws an X as a Drawable. Each diagonal is stroked twice along the same line, first wide in
 * black and then narrower in red, so a black rim shows around the red stroke. All sizes are
 * fractions of 16 dp in pixels, and draw() reads only the current bounds.
 */
package app.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.ui.util.ViewUtil;

public class CrossIcon extends Drawable {
    private final Paint paint;

    private final float thickStroke;

    private final float thinStroke;

    private final float inset;

    private final float offsetX;

    private final float offsetY;

    public CrossIcon(Context context) {
        // If 16 dp converts to 32 px, the strokes are 16 and 11.2 px wide, the inset is 24 px, and
        // the cross shifts 11.2 px right and 16 px down.
        int dim = ViewUtil.dpToPxInt(context, 16);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);

        thickStroke = dim * 0.5f;
        thinStroke = dim * 0.35f;
        inset = dim * 0.75f;
        offsetX = thinStroke;
        offsetY = thickStroke;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        paint.setStrokeWidth(thickStroke);

        paint.setColor(Color.BLACK);
        canvas.drawLine(
                offsetX + bounds.left + inset, offsetY + bounds.top + inset,
                offsetX + bounds.right - inset, offsetY + bounds.bottom - inset,
                paint);
        canvas.drawLine(
                offsetX + bounds.right - inset, offsetY + bounds.top + inset,
                offsetX + bounds.left + inset, offsetY + bounds.bottom - inset,
                paint);

        // The red pass must follow the black one at a narrower width, or it would cover the
        // outline.
        paint.setStrokeWidth(thinStroke);

        paint.setColor(Color.RED);
        canvas.drawLine(
                offsetX + bounds.left + inset, offsetY + bounds.top + inset,
                offsetX + bounds.right - inset, offsetY + bounds.bottom - inset,
                paint);
        canvas.drawLine(
                offsetX + bounds.right - inset, offsetY + bounds.top + inset,
                offsetX + bounds.left + inset, offsetY + bounds.bottom - inset,
                paint);

    }

    /**
     * Alpha and color filters are ignored, so the colors stay fixed.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
