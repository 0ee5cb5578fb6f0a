/*
 * Fills with a rounded rectangle of one color using the platform ShapeDrawable and reports a fixed
 * padding. The color, padding and radius sit in an immutable RoundRectState shared through
 * getConstantState, from which newDrawable rebuilds the shape and paint. createStateList builds a
 * state list of three such drawables in different colors.
 */
package app.drawable;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class RoundRectDrawable2 extends ShapeDrawable {

	static class RoundRectState extends ConstantState {

		private RoundRectState(int color, int paddingX, int paddingY, int radius) {
			this.color = color;
			this.paddingX = paddingX;
			this.paddingY = paddingY;
			this.radius = radius;
		}

		private final int color;
		private final int paddingX;
		private final int paddingY;
		private final int radius;

		@Override
		public int getChangingConfigurations() {

			return 0;
		}

		@Override
		public Drawable newDrawable() {
			return new RoundRectDrawable2(this);
		}

	};

	final private RoundRectState state;

	private RoundRectDrawable2(RoundRectState state) {
		this.state = state;
		// The eight values give an x and a y radius for each of the four corners, and the two
		// nulls mean there is no inner hole.
		setShape(new RoundRectShape(new float[] { state.radius, state.radius,
				state.radius, state.radius, state.radius, state.radius, state.radius,
				state.radius }, null, null));
		getPaint().setColor(state.color);
		setPadding(state.paddingX, state.paddingY, state.paddingX, state.paddingY);
	}

	public RoundRectDrawable2(int color, int paddingX, int paddingY, int radius) {
		this(new RoundRectState(color, paddingX, paddingY, radius));
	}

	public static StateListDrawable createStateList(int base, int pressed,
			int focused, int paddingX,
			int paddingY, int radius) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(
				new int[] { android.R.attr.state_focused },
				new RoundRectDrawable2(focused, paddingX, paddingY, radius));
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				new RoundRectDrawable2(pressed, paddingX, paddingY, radius));
		// An empty state set matches any state, so it must come last; focused is added first and
		// therefore wins when a view is both focused and pressed.
		stateListDrawable.addState(new int[] { },
				new RoundRectDrawable2(base, paddingX, paddingY, radius));
		return stateListDrawable;
	}

	@Override
	public ConstantState getConstantState() {
		return state;
	}

	@Override
	public boolean getPadding(Rect padding) {
		// Reports the stored padding, horizontal on the left and right and vertical on the top and
		// bottom, and always returns true.
		padding.set(state.paddingX, state.paddingY, state.paddingX, state.paddingY);
		return true;
	}

}
