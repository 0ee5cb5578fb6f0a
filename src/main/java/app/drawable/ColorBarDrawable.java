/*
 * Paints the colors array as equal-width vertical stripes, left to right, reusing one Paint whose
 * color changes for each stripe; setSize only changes the size reported as intrinsic.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ColorBarDrawable extends Drawable {

	private final Paint paint;

	/**
	 * The default is a single entry of 0, which draws one fully transparent stripe.
	 */
	private int[] colors;

	private int width;

	private int height;

	public ColorBarDrawable() {
		paint = new Paint();
		colors = new int[1];
		width = 64;
		height = 64;
	}

	public void setColors(int[] colors) {
		this.colors = colors;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bnd = getBounds();
		// Stripe width is bounds.right divided by the count, and stripes start at canvas x 0, so
		// right 100 with 4 colors gives 25-pixel stripes; an empty array draws nothing.
		float offset = bnd.right / (float) colors.length;
		for (int i = 0; i < colors.length; ++i) {
			paint.setColor(colors[i]);
			canvas.drawRect(offset * i, 0, offset * (i + 1), bnd.bottom, paint);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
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
