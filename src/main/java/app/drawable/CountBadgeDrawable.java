/*
 * Draws a count badge as a filled circle with a 3-pixel ring and the count as centered text.
 * Position and size come from the width and height passed to the constructor and from the ratio
 * fields, not from getBounds, and new Paints are made on each draw.
 */
package app.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.text.MessageFormat;

public class CountBadgeDrawable extends Drawable {

	private int count;

	private float centerXRatio;

	private float centerYRatio;

	private float radiusRatio;

	private float textSizeRatio;

	private final int width;

	private final int height;

	private int fillColor;

	private final int densityPx;

	private int strokeColor;

	private int textColor;

	private int minCount;

	private int maxCount;

	private String pattern;

	public CountBadgeDrawable(Context context, int width, int height) {
		// -1 is below minCount, so nothing is drawn until setCount gives 0 or more.
		count = -1;
		centerXRatio = 0.5f;
		centerYRatio = 0.5f;
		radiusRatio = 1.0f;
		textSizeRatio = 1.3333f;

		fillColor = 0xff4f4f4f;
		strokeColor = 0xdfefefef;
		textColor = 0xffffffff;
		minCount = 0;
		maxCount = 99;
		// This is 10 dp in pixels; draw caps the radius at four times this value.
		densityPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10, context.getResources().getDisplayMetrics());
		this.width = width;
		this.height = height;

	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setRadiusRatio(float radiusRatio) {
		this.radiusRatio = radiusRatio;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public void draw(Canvas canvas) {
		if (count < minCount) {
			return;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(fillColor);
		paint.setStyle(Style.FILL);
		int cx = (int) (width * centerXRatio);
		int cy = (int) (height * centerYRatio);
		
		// The radius is half the shorter side times radiusRatio, capped at 40 dp, so a 48 by 48
		// badge at ratio 1 gets 24 px unless 40 dp is smaller.
		int r = Math.min(4 * densityPx, (int) (Math.min(width, height) * radiusRatio / 2.0f));

		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(strokeColor);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		canvas.drawCircle(cx, cy, r, paint);

		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);
		textPaint.setTextSize((int) (r * textSizeRatio));
		// Counts above maxCount show as maxCount, so 150 is shown as 99; a pattern is a
		// MessageFormat string that receives this number as argument 0.
		int n = Math.min(maxCount, count);
		String text = pattern == null ? String.valueOf(n) : MessageFormat.format(pattern, n);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Shifting by half the measured text box centers the text horizontally and puts its
		// baseline half the text height below the center.
		canvas.drawText(text, cx - bounds.width() / 2.0f, cy + bounds.height() / 2.0f, textPaint);

	}

	

	public void setTextSizeRatio(float textSizeRatio) {
		this.textSizeRatio = textSizeRatio;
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
