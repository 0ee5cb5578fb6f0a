/*
 * Shows a ColorSwatch above a one-line label in a vertical, focusable container that acts as a
 * single option. The container owns focus and clicks. The swatch neither takes focus nor handles
 * clicks itself; it mirrors the container's state and forwards taps to it. Setters pass colours,
 * the icon and the size to the swatch, and text styling to the label.
 */
package app.card;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.util.ViewUtil;

public class OptionView extends LinearLayout {
    private final ColorSwatch optionView;
    private final TextView labelView;
    /**
     * 16dp in pixels. The swatch size, label width and label spacing are multiples of it.
     */
    private final int sizeUnit;

    public OptionView(Context context) {
        this(context, null);
    }

    public OptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setFocusable(true);

        sizeUnit = ViewUtil.dpToPxInt(context, 16);

        optionView = new ColorSwatch(context);
        // The swatch isn't focusable and copies this view's drawable state, so its focus ring
        // follows this container.
        optionView.setFocusable(false);
        // Sound is off here because the tap is forwarded to performClick on this view.
        optionView.setSoundEffectsEnabled(false);
        optionView.setDuplicateParentStateEnabled(true);
        // An 80dp circle: at two pixels per dp, sizeUnit is 32 and the size is 160.
        optionView.setSize(5 * sizeUnit);
        LayoutParams optionViewParams = ViewUtil.linearLayoutParams(false, false);
        optionViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        optionView.setLayoutParams(optionViewParams);
        addView(optionView);

        labelView = new TextView(context);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        // The label is at most 96dp wide and is cut with an ellipsis.
        labelView.setMaxWidth(6 * sizeUnit);
        labelView.setMaxLines(1);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        // This call must come after labelView is assigned, because it replaces the label's layout
        // params.
        setTextSpacing(0);
        addView(labelView);

        // Taps on the swatch run this view's click handling, so one listener on OptionView serves
        // both parts.
        optionView.setOnClickListener(v -> onOptionClicked(v));
    }

    private void onOptionClicked(View optionView) {
        this.performClick();
    }

    public void setLabelTypeface(Typeface labelTypeface, int typefaceStyle) {
        labelView.setTypeface(labelTypeface, typefaceStyle);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // ColorSwatch checks focus only inside onDraw, so it has to be redrawn whenever focus
        // changes.
        optionView.invalidate();
    }

    public void setChecked(boolean checked) {
        optionView.setChecked(checked);
    }

    public void setColor(int color) {
        optionView.setColor(color);
    }

    public void setColorSecondary(int colorSecondary) {
        optionView.setColorSecondary(colorSecondary);
    }

    public void setIcon(Drawable icon) {
        optionView.setIcon(icon);
    }

    public void setIconSizeRatio(float iconSizeRatio) {
        optionView.setIconSizeRatio(iconSizeRatio);
    }

    public void setMaxLines(int maxLines) {
        labelView.setMaxLines(maxLines);
    }

    public void setOptionColor(int color) {
        optionView.setColor(color);
    }

    public void setOptionSelectionColor(int color) {
        optionView.setSelectionColor(color);
    }

    public void setOptionSize(int size) {
        optionView.setSize(size);
    }

    public void setOptionStrokeColor(int color) {
        optionView.setStrokeColor(color);
    }

    public void setText(CharSequence text) {
        labelView.setText(text);
    }

    public void setTextColor(int color) {
        labelView.setTextColor(color);
    }

    public void setTextSize(float size) {
        // TextView.setTextSize(float) takes scaled pixels.
        labelView.setTextSize(size);
    }

    public void setTextSpacing(int topMargin) {
        LayoutParams labelViewParams = ViewUtil.linearLayoutParams(true, false);
        // The margin is shifted up by a quarter unit. Spacing 0 at sizeUnit 32 gives -8, which
        // pulls the label up into the empty space the swatch measures below its circle.
        labelViewParams.topMargin = topMargin - sizeUnit / 4;
        labelViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        labelView.setLayoutParams(labelViewParams);
    }
}
