/*
 * Draws one line of text with an optional background band, with sizes and positions scaled to the
 * bounds height. All settings live in a TextState shared through getConstantState, and newDrawable
 * wraps the same state object, so a setter on any drawable made from it changes them all.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class TextDrawable extends Drawable {

	final private Paint backgroundPaint;
	final private TextPaint textPaint;

	final private TextState state;

	private static class TextState extends ConstantState {
		private TextState() {
		}

		private String text;
		private int textColor = 0xffffffff;
		private int backgroundColor = 0xff0000ff;
		private boolean bold = false;
		private float xRatio = 0.0f;
		private float yRatio = 0.7f;
		private float fontSize = 12.0f;
		private float skewX = 0.0f;
		/**
		 * Horizontal padding is in multiples of the text size and is added on both sides of the
		 * text.
		 */
		private float padding = 0.0f;
		private Typeface typeface = null;

		@Override
		public int getChangingConfigurations() {

			return 0;
		}

		@Override
		public Drawable newDrawable() {
			return new TextDrawable(this);
		}

	};

	private TextDrawable(TextState state) {
		this.state = state;
		backgroundPaint = new Paint();
		textPaint = new TextPaint();
	}

	public TextDrawable(String text) {
		this(new TextState());
		state.text = text;
		textPaint.setAntiAlias(true);
	}

	public void setBackgroundColor(int backgroundColor) {
		state.backgroundColor = backgroundColor;
	}

	public void setHorizontalPadding(float padding) {
		state.padding = padding;
	}

	public void setBold(boolean bold) {
		state.bold = bold;
	}

	public void setTextColor(int textColor) {
		state.textColor = textColor;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bnd = getBounds();

		canvas.save();
		canvas.clipRect(bnd);
		// font size is given relative to a bounds height of 48
		float scale = bnd.height()/48.0f;
		float ts=scale * state.fontSize;
		textPaint.setTextSize(ts );

		textPaint.setFakeBoldText(state.bold);
		textPaint.setTextSkewX(state.skewX);
		// A null typeface leaves whatever typeface the paint already had.
		if (state.typeface != null) {
			textPaint.setTypeface(state.typeface);
		}
		float padx = state.padding * ts;
		float textWidth = state.text == null ? 0 : textPaint.measureText(state.text);
		// A negative xRatio aligns the band's right edge to a square whose side is the height:
		// with height 96 and xRatio -0.1 the band ends at left + 86.4.
		float leftOffset = state.xRatio < 0.0f ? bnd.height() - textWidth - padx * 2 : 0;
		float x = bnd.left + state.xRatio * bnd.height() + leftOffset;
		// The baseline sits one text size below yRatio times the height, so the default 0.7 at
		// height 96 and size 24 puts it 91.2 below the top.
		float y = bnd.top + state.yRatio * bnd.height() + ts;

		if (state.backgroundColor != 0) {
			backgroundPaint.setColor(state.backgroundColor);
			// The band runs from one text size above the baseline to 0.3 of a text size below it;
			// with no text it is only 2 padx wide.
			canvas.drawRect(x, y - ts, x + textWidth + padx * 2, y + ts * 0.3f, backgroundPaint);
		}
		if (state.text != null) {
			textPaint.setColor(state.textColor);
			canvas.drawText(state.text, x + padx, y, textPaint);
		}
		canvas.restore();
	}

	

	public void setFontSize(float fontSize) {
		state.fontSize = fontSize;
	}

	public void setSkewX(float skewX) {
		state.skewX = skewX;
	}

	public void setTypeface(Typeface typeface) {
		state.typeface = typeface;
	}

	@Override
	public android.graphics.drawable.Drawable.ConstantState getConstantState() {
		return state;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public void setXOffset(float xOffset) {
		state.xRatio = xOffset;

	}

	public void setYOffset(float yOffset) {
		state.yRatio = yOffset;

	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

}
