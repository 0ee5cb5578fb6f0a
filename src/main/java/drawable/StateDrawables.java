package drawable;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds rounded state backgrounds for clickable views.
 */
public class StateDrawables {

    private StateDrawables() {
    }

    /**
     * A background that is normalColor at rest, pressedColor while pressed and focusedColor while
     * focused, with a border of borderWidth in borderColor (none for width 0) and rounded corners.
     */
    public static StateListDrawable create(int normalColor, int pressedColor, int focusedColor, int borderColor, int borderWidth,
            int cornerRadius) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, createShape(pressedColor, borderColor, borderWidth, cornerRadius));
        drawable.addState(new int[]{android.R.attr.state_focused}, createShape(focusedColor, borderColor, borderWidth, cornerRadius));
        // The catch-all empty state must come last.
        drawable.addState(new int[0], createShape(normalColor, borderColor, borderWidth, cornerRadius));
        return drawable;
    }

    private static GradientDrawable createShape(int color, int borderColor, int borderWidth, int cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(cornerRadius);
        if (borderWidth > 0) {
            shape.setStroke(borderWidth, borderColor);
        }
        return shape;
    }
}
