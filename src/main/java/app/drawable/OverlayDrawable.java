/*
 * Draws a background over the full bounds and a foreground fitted inside an inset box, with the
 * background painted before or after the foreground as chosen at construction. The foreground box
 * keeps the foreground's intrinsic aspect ratio. When a skew is set and the foreground is a
 * BitmapDrawable, the bitmap is drawn through a scale, skew and translate matrix instead.
 * Intrinsic size is the background's.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.core3.AppConstants;

public class OverlayDrawable extends Drawable {

	final private boolean backgroundOnTop;
	final private Drawable background;
	final private Drawable foreground;
	final private Rect overlayInsets;
	/**
	 * Reused rectangle for the foreground bounds; inside draw, a local of the same name holds
	 * getBounds.
	 */
	final private Rect bounds = new Rect();
	private IconMetrics skew;
	final private Matrix matrix = new Matrix();

	public OverlayDrawable(Drawable background, Drawable overlay, Rect overlayInsets,
			boolean backgroundOnTop) {
		this.background = background;
		this.foreground = overlay;
		this.overlayInsets = overlayInsets;
		this.backgroundOnTop = backgroundOnTop;
	}

	public void setSkew(IconMetrics skew) {
		this.skew = skew;
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			Rect bounds = getBounds();

			if (!backgroundOnTop) {
				background.setBounds(bounds);
				background.draw(canvas);
				
			}
			int w = bounds.width();
			int h = bounds.height();
			// insets are given in thousandths of the bounds size
			int l = overlayInsets.left * w / 1000;
			// Right and bottom give the position of the far edge, so insets (100, 100, 900, 900)
			// on 200-wide bounds leave 20 pixels on each side and a 160-wide box.
			int r = (1000 - overlayInsets.right) * w / 1000;
			int t = overlayInsets.top * h / 1000;
			int b = (1000 - overlayInsets.bottom) * h / 1000;

			int dw = w - l - r;
			int dh = h - t - b;
			float iratio = foreground.getIntrinsicWidth() / (float) foreground.getIntrinsicHeight();
			float ratio = dw / (float) dh;

			// shrink one axis so the foreground keeps its aspect ratio
			if (iratio > ratio) {
				// For example, a 160 by 160 box and a 200 by 100 foreground give an off of 80,
				// which shrinks the box to 80 tall and centers it vertically; an odd off loses one
				// pixel.
				int off = dh - (int) (dw / iratio);
				t += off / 2;
				b += off / 2;
			} else {
				int off = dw - (int) (dh * iratio);
				l += off / 2;
				r += off / 2;
			}
			int l1 = bounds.left + l;
			int r1 = bounds.right - r;
			int t1 = bounds.top + t;
			int b1 = bounds.bottom - b;
			if (skew == null || !(foreground instanceof BitmapDrawable)) {
				this.bounds.set(l1, t1, r1, b1);
				foreground.setBounds(this.bounds);
				foreground.draw(canvas);
			} else {
				Bitmap b0 = ((BitmapDrawable) foreground).getBitmap();
				matrix.reset();
				// The pivot applies after scaling but before the move to the box corner, so it is
				// in pixels relative to the box.
				matrix.postScale((r1 - l1) / (float) b0.getWidth(), (b1 - t1) / (float) b0.getHeight());
				matrix.postSkew(skew.skewX, skew.skewY, skew.pivotX, skew.pivotY);
				matrix.postTranslate(l1, t1);
				canvas.drawBitmap(b0, matrix, null);
			}
		
			if (backgroundOnTop) {
				background.setBounds(bounds);
				background.draw(canvas);
			}
		} catch (ArithmeticException e) {

			Log.w(AppConstants.logTag, "Overlay drawable arithmetic error.", e);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return background.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return background.getIntrinsicWidth();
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
