/*
 * Draws the card with one GradientDrawable that the constructor sets as the background. The
 * setters change that drawable's colour and corner radius in place, and the elevation goes to the
 * view itself.
 */
package app.cardview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A card: a frame with a rounded background whose colour may follow the view state, raised by an
 * elevation that casts the outline shadow.
 */
public class CardViewBase extends FrameLayout {

    private final GradientDrawable background = new GradientDrawable();

    public CardViewBase(Context context) {
        this(context, null);
    }

    public CardViewBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Opaque white until a setter gives another colour.
        background.setColor(0xFFFFFFFF);
        setBackground(background);
    }

    public void setCardBackgroundColor(int color) {
        background.setColor(color);
    }

    public void setCardBackgroundColor(ColorStateList colors) {
        background.setColor(colors);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }

    public void setRadius(float radius) {
        // The rounded corners also shape the outline that the elevation shadow follows, because a
        // view takes its outline from its background by default.
        background.setCornerRadius(radius);
    }
}
