package app.card;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

/**
 * Shows a title with an optional trailing text in a horizontal LinearLayout, with both text sizes
 * taken from the selected TextType. The trailing view is created lazily on the first call that
 * sets trailing text. applyTextColor gives both views either an explicit color or, when none is
 * set, a default chosen by whether the background is light.
 */
public class TableTextView extends LinearLayout {

    public enum TextType {

        /**
         * Sizes are in sp, because TextView.setTextSize(float) uses scaled pixels.
         */
        DEFAULT(20, 12),
        SUB(16, 10);

        private final float titleSize, trailingSize;

        TextType(float titleSize, float trailingSize) {
            this.titleSize = titleSize;
            this.trailingSize = trailingSize;
        }
    }

    /**
     * The title text view.
     */
    private final TextView titleView;

    /**
     * The trailing text view.
     */
    private TextView trailingView;

    private boolean backgroundLight = false;

    private TextType type = TextType.DEFAULT;

    /**
     * 0 means no explicit color, and applyTextColor then picks the default.
     */
    private int textColor = 0;

    public TableTextView(Context context) {
        this(context, null);
    }

    public TableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        titleView = new TextView(context);
        titleView.setTextSize(type.titleSize);
        titleView.setTypeface(Fonts.regular);
        addView(titleView);
    }

    private void applyTextColor() {
        int color = textColor;

        // The defaults are translucent black on a light background and translucent white
        // otherwise. An explicit color of 0 cannot be set, because 0 also marks "no explicit
        // color".
        if (color == 0) {
            if (backgroundLight) {
                color = 0x5f000000;
            } else {
                color = 0xafffffff;
            }
        }

        titleView.setTextColor(color);
        if (trailingView != null) {
            trailingView.setTextColor(color);
        }
    }

    private void ensureTrailingView() {
        if (trailingView != null) return;
        trailingView = new TextView(getContext());
        int marginLeft = ViewUtil.spToPx(getContext(), 10);
        trailingView.setTextSize(type.trailingSize);
        // The left margin of 10sp separates the trailing text from the title.
        trailingView.setLayoutParams(ViewUtil.linearLayoutParamsMargins(false, marginLeft, 0, 0, 0));
        trailingView.setTypeface(Fonts.regular);
        addView(trailingView);
        // A newly created view takes the current color right away, so it matches the title.
        applyTextColor();
    }

    public void setBackgroundLight(boolean backgroundLight) {
        this.backgroundLight = backgroundLight;
        applyTextColor();
    }

    public void setText(int resid) {
        titleView.setText(resid);
    }

    public void setText(CharSequence text) {
        titleView.setText(text);
    }

    public void setTextColor(int color) {
        this.textColor = color;
        applyTextColor();
    }

    public void setTrailingText(int resid) {
        ensureTrailingView();
        // A resource id of 0 clears the text instead of being looked up.
        trailingView.setText(resid == 0 ? null : getResources().getString(resid));
    }

    public void setTrailingText(CharSequence text) {
        ensureTrailingView();
        trailingView.setText(text);
    }

    public void setType(TextType type) {
        this.type = type;

        titleView.setTextSize(type.titleSize);

        // The trailing view does not exist before the first trailing text, so only an existing one
        // is resized; ensureTrailingView later uses the stored type.
        if (trailingView != null) {
            trailingView.setTextSize(type.trailingSize);
        }
    }
}
