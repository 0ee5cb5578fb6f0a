/*
 * Builds a state list of RoundRectDrawable shapes in which pressed lightens the color 20% toward
 * white and focused 30%, and any other state uses the color as given; the color's own alpha is
 * kept in all three.
 */
package app.drawable;

import static app.drawable.ColorUtil.interpolate;

import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import app.drawable.RoundRectDrawable.IconShape;

public class ColorStateDrawable extends StateListDrawable {

	public ColorStateDrawable(IconShape shape, int color, int inset, int corner) {
		addState(new int[] { android.R.attr.state_pressed },
				new RoundRectDrawable(shape, interpolate(color, 0xffffffff, 0.20f, false), inset, corner));
		addState(new int[] { android.R.attr.state_focused },
				new RoundRectDrawable(shape, interpolate(color, 0xffffffff, 0.30f, false), inset, corner));
		addState(StateSet.WILD_CARD, new RoundRectDrawable(shape, color, inset, corner));
	}
}
