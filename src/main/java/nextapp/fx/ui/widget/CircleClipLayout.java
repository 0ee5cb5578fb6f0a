/*
 * Clips a FrameLayout's children to a circle centred in the view, with a radius of half the
 * smaller padded dimension.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.FrameLayout;

public class CircleClipLayout extends FrameLayout {

	private final Path clipPath = new Path();

	public CircleClipLayout(Context context) {
		super(context);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		clipPath.reset();
		int w = getWidth();
		int h = getHeight();
		// The halves use integer division, so a 300×300 view with 20 px padding gives a radius of
		// 130.
		clipPath.addCircle((float) w / 2, (float) h / 2, Math.min((w - getPaddingLeft() - getPaddingRight()) / 2, (h - getPaddingTop() - getPaddingBottom()) / 2), Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
