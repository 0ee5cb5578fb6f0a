/*
 * Draws a circle of fixed diameter, shifted right by the preset's blur radius and down by its
 * inset, using two paints that ShadowPreset prepares as ambient and spot shadows.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.card.ShadowPreset;

public class CircleIndicatorView extends View {

	private final int diameter;
	private final Paint fillPaint;
	private final Paint strokePaint;
	private final int offsetY;
	private final int offsetX;

	public CircleIndicatorView(Context context, int diameter, ShadowPreset dimens) {
		super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

		this.diameter = diameter;

		fillPaint = new Paint();
		// Both paints start fully transparent, so the circle shows only through what ShadowPreset
		// applies to them.
		fillPaint.setColor(0x00000000);
		fillPaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setColor(0x00000000);
		strokePaint.setAntiAlias(true);

		offsetY = (int) dimens.getInset(context);
		offsetX = (int) dimens.getBlurRadius(context);

		ShadowPreset.applyAmbientShadow(context, dimens, fillPaint, true);
		ShadowPreset.applySpotShadow(context, dimens, strokePaint, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The same circle is drawn twice: ambient shadow first, then the spot shadow on top.
		canvas.drawCircle((float) offsetX + diameter / 2f, (float) offsetY + diameter / 2f, diameter / 2f, fillPaint);
		canvas.drawCircle((float) offsetX + diameter / 2f, (float) offsetY + diameter / 2f, diameter / 2f, strokePaint);
	}
}
