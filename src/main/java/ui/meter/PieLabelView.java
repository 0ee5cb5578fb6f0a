/*
 * Vertical stack of a small top label, a PieMeter and a bottom caption, each centred horizontally.
 * The pie starts at 270 degrees and is sized to 50sp. setPieValues changes the pie's values and
 * its caption together, while the top label is set on its own. Both labels share one colour.
 */
package ui.meter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.maui.ui.meter.PieMeter;

public class PieLabelView
extends LinearLayout {
    private final PieMeter pie;
    private final TextView topLabel;
    private final TextView bottomLabel;

    public PieLabelView(Context context) {
        this(context, null);
    }

    public PieLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        topLabel = new TextView(context);
        // Both captions use 10sp text, smaller than the pie.
        topLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        LayoutParams topLabelParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        topLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
        topLabel.setLayoutParams(topLabelParams);
        addView(topLabel);

        pie = new PieMeter(context);
        pie.setStartAngle(270);
        pie.setSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, 50);

        LayoutParams pieParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        pieParams.gravity = Gravity.CENTER_HORIZONTAL;
        pie.setLayoutParams(pieParams);
        addView(pie);

        bottomLabel = new TextView(context);
        bottomLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        LayoutParams bottomLabelParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        bottomLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
        bottomLabel.setLayoutParams(bottomLabelParams);
        addView(bottomLabel);
    }

    /**
     * Values and the caption under the pie are updated in one call so that they match.
     */
    public void setPieValues(float[] values, CharSequence label) {
        pie.setValues(values);
        bottomLabel.setText(label);
    }

    public void setLabelColor(int labelColor) {
        topLabel.setTextColor(labelColor);
        bottomLabel.setTextColor(labelColor);
    }

    public void setLabelText(CharSequence labelText) {
        topLabel.setText(labelText);
    }

    public void setPieColors(int[] colors) {
        pie.setColors(colors);
    }
}
