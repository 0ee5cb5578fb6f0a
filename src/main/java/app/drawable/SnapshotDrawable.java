/*
 * Renders a source drawable once into an ARGB bitmap at construction, then draws that bitmap
 * scaled from the captured rectangle into whatever bounds this drawable is later given. Alpha and
 * color filter apply through a private Paint, not to the source drawable.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SnapshotDrawable extends Drawable {
    private final Rect bounds;
    private final Bitmap bitmap;
    private final Paint paint = new Paint();

    public SnapshotDrawable(Drawable referance) {
        int width = referance.getIntrinsicWidth();
        // A source with no intrinsic size (zero or negative) is captured at 256 pixels in that
        // dimension; for example, a reported width of -1 becomes 256.
        if(width <= 0) {
            width = 256;
        }
        int height = referance.getIntrinsicHeight();
        if(height <= 0) {
            height = 256;
        }
        this.bounds = new Rect(0, 0, width, height);
        this.bitmap = Bitmap.createBitmap(bounds.right, bounds.bottom, Bitmap.Config.ARGB_8888);
        // The source's bounds are overwritten with the capture rectangle so that it fills the
        // whole bitmap.
        referance.setBounds(bounds);
        Canvas c = new Canvas(bitmap);
        referance.draw(c);
    }

    @Override
    public void draw(Canvas canvas) {
        // The source rectangle is the full capture and the destination is the current bounds, so a
        // 256 by 256 capture drawn into 0,0,128,128 is shown at half size.
        canvas.drawBitmap(bitmap, bounds, getBounds(), paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return bounds.bottom;
    }

    @Override
    public int getIntrinsicWidth() {
        return bounds.right;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
