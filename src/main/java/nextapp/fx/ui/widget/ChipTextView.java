/*
 * Shows text as a focusable chip with padding, a rounded background whose colour comes from
 * setColorScheme, and an underline while it has focus.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import app.drawable.RoundRectDrawable;
import app.ui.util.ViewUtil;

/**
 * A "chip" style TextView.
 */
public class ChipTextView extends TextView {

    public ChipTextView(Context context) {
        this(context, null);
    }

    public ChipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);

        // Horizontal padding is 16 dp and vertical padding half of it; at density 2.0 that is 32
        // px and 16 px.
        int horizontalPadding = ViewUtil.dpToPxInt(context, 16);
        int verticalPadding = horizontalPadding / 2;
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    public void setColorScheme(int colorScheme, boolean selected) {
        // The rounded background uses a 20 sp corner radius; selected chips get white text, others
        // black.
        setBackground(new RoundRectDrawable(RoundRectDrawable.IconShape.ROUNDRECT, colorScheme, Color.TRANSPARENT, ViewUtil.spToPx(getContext(), 20)));
        setTextColor(selected ? Color.WHITE : Color.BLACK);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Only the underline bit is changed, so any other paint flags already set are kept.
        int paintFlags = getPaintFlags();
        if (focused) {
            paintFlags |= Paint.UNDERLINE_TEXT_FLAG;
        } else {
            paintFlags &= ~Paint.UNDERLINE_TEXT_FLAG;
        }
        setPaintFlags(paintFlags);
    }
}
