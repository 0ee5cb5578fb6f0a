/*
 * Fills the bounds with one solid-colored shape (a circle, rectangle or rounded rectangle) shrunk
 * by an inset. Color, shape, inset and corner radius live in an immutable ShapeState that
 * getConstantState returns, so copies from newDrawable share it, but each copy gets its own
 * anti-aliased Paint.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectDrawable extends Drawable {
	static class ShapeState extends ConstantState {

		private ShapeState(IconShape shape, int color, int inset, int radius) {
			this.color = color;
			this.shape = shape;
			this.inset = inset;
			this.radius = radius;
		}

		final int color;
		final IconShape shape;
		final int inset;
		final int radius;

		@Override
		public int getChangingConfigurations() {
			
			return 0;
		}

		@Override
		public Drawable newDrawable() {
			return new RoundRectDrawable(this);
		}

	};

	final private RectF bounds = new RectF();

	final private Paint paint;
	final private ShapeState state;

		
	private RoundRectDrawable(ShapeState state) {
		this.state = state;
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public RoundRectDrawable(IconShape shape, int color, int inset) {
		// The corner radius defaults to 10.
		this(new ShapeState(shape, color, inset, 10));
	}

	public RoundRectDrawable(IconShape shape, int color, int inset, int radius) {
		this(new ShapeState(shape, color, inset, radius));
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bnd = getBounds();
		paint.setColor(state.color);
		switch (state.shape) {
		case CIRCLE:
			// The inset is taken from each dimension once rather than per side, so 48 by 48 bounds
			// with inset 8 draw a radius-20 circle centered in the bounds; nothing is drawn if the
			// result is zero or less.
			int w = bnd.right - bnd.left - state.inset;
			int h = bnd.bottom - bnd.top - state.inset;
			int square = Math.min(w, h);
			if (square > 0) {
				float cx = bnd.left + (bnd.right - bnd.left) / 2f;
				float cy = bnd.top + (bnd.bottom - bnd.top) / 2f;
				canvas.drawCircle(cx, cy, square / 2f, paint);
			}
			break;
		case RECT:
			// Here the inset is applied on every side, so inset 8 on 48 by 48 leaves a 32 by 32
			// rectangle.
			canvas.drawRect(bnd.left + state.inset, bnd.top + state.inset,
					bnd.right - state.inset, bnd.bottom - state.inset, paint);
			break;
		case ROUNDRECT:
			bounds.set(bnd.left + state.inset, bnd.top + state.inset, bnd.right
					- state.inset, bnd.bottom - state.inset);
			canvas.drawRoundRect(bounds, state.radius, state.radius, paint);
		}
	}

	@Override
	public ConstantState getConstantState() {
		return state;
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
	public enum IconShape {
		CIRCLE, RECT, ROUNDRECT
	}
}
