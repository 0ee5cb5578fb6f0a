/*
 * Shows a right-aligned percentage whose text colour follows the background's brightness unless a
 * colour is set explicitly. setValue picks whole, one-decimal or "<0.1" formatting depending on
 * the range of the value.
 */
package ui.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import app.ui.util.ViewUtil;
import app.text.SpanText;

public class PercentLabelView extends LinearLayout {
    private final TextView valueView;
    private int textColor = 0;

    @SuppressLint("RtlHardcoded")
    public PercentLabelView(Context context) {
        super(context);

        // Minimum size is 4 units wide and 2.5 units high, with a unit of 10sp.
        int unitSize = ViewUtil.spToPx(getContext(), 10);

        setOrientation(VERTICAL);
        setMinimumWidth(unitSize * 4);
        setMinimumHeight(unitSize * 5 / 2);

        valueView = new TextView(context);
        LayoutParams params = ViewUtil.linearLayoutParams(false, false);
        params.gravity = Gravity.RIGHT;
        valueView.setLayoutParams(params);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueView.setPadding(unitSize / 2, 0, unitSize / 2, 0);
        valueView.setShadowLayer(unitSize / 10f, unitSize / 10f, unitSize / 10f, Color.BLACK);
        addView(valueView);
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        super.setBackgroundColor(color);

        // Sums the red, green and blue bytes (0 to 765); above 511 counts as light, so 0xff808080
        // (sum 384) gets white text.
        int brightness = ((color >> 16) & 0xff) + ((color >> 8) & 0xff) + (color & 0xff);
        boolean light = brightness > 511;
        // A textColor of 0 means no explicit colour, so setTextColor(0) lets the background choose
        // again.
        if (textColor == 0) {
            valueView.setTextColor(light ? Color.BLACK : Color.WHITE);
        }
    }

    public void setTextColor(@ColorInt int color) {
        this.textColor = color;
        valueView.setTextColor(color);
    }

    @SuppressLint("SetTextI18n")
    public void setValue(float value) {
        // 10 and above, or 0 and below, are shown as whole percents; e.g. 0.05 shows "<" with 0.1,
        // and 3.4 keeps one decimal.
        if (value >= 10f || value <= 0f) {
            valueView.setText(SpanText.percent(value));
        }
        else if (value < 0.1f) {
            valueView.setText(SpanText.percentDecimal(0.1f, "<", ""));
        }
        else {
            valueView.setText(SpanText.percentDecimal(value));
        }
    }
}
