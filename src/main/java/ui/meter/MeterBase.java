/*
 * Vertical layout combining a bar meter with a row that holds a label and a value text; the
 * constructor flag puts the meter above or below that row. The label takes the row's spare width
 * (weight 1), so the value sits at the row's end. Setters that change the value, maximum, unit,
 * fraction mode or label call updateDisplay. updateDisplay scales the value to thousandths of
 * maxValue for the meter and rebuilds the value text. setTextValue only stores its text, which
 * appears on the next updateDisplay call.
 */
package ui.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.text.TextFormat;

public class MeterBase
extends LinearLayout {
    private final MeterBarView meter;
    private final TextView labelView;
    private final TextView valueView;
    /**
     * The meter shows value / maxValue, so maxValue should stay non-zero.
     */
    private float maxValue = 100f;
    private float value;
    private CharSequence unitText = "";
    private boolean fractionVisible = false;
    /**
     * When non-null, shown in place of the formatted number, still followed by unitText.
     */
    private CharSequence textValue = null;

    public MeterBase(Context context, boolean meterAtTop) {
        super(context);

        super.setOrientation(LinearLayout.VERTICAL);

        meter = new MeterBarView(context);
        meter.setHeightDimension(TypedValue.COMPLEX_UNIT_SP, 20);
        // Only one of the two addView(meter) calls runs, which places the meter before or after
        // the label row.
        if (meterAtTop) {
            addView(meter);
        }

        LinearLayout labelLayout = new LinearLayout(context);
        labelLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(labelLayout);

        labelView = new TextView(context);
        labelView.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                1f));
        labelLayout.addView(labelView);

        valueView = new TextView(context);
        labelLayout.addView(valueView);

        if (!meterAtTop) {
            addView(meter);
        }

        // Fills the value text and the meter at once, so a new instance shows zero.
        updateDisplay();
    }

    @SuppressLint("SetTextI18n")
    private void updateDisplay() {
        // The int cast truncates, e.g. value 33.37 with max 100 gives 333.7, which becomes 333.
        int meterValue = (int) ((value * 1000) / maxValue);
        meter.setValue(meterValue);

        if (textValue == null) {
            StringBuilder sb = new StringBuilder();

            // fractionVisible chooses between the one-decimal and the whole-number format.
            sb.append(fractionVisible ? TextFormat.formatOneDecimal(value) : TextFormat.formatWhole(value));

            sb.append(unitText);
            valueView.setText(sb.toString());
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append(textValue);
            sb.append(unitText);
            valueView.setText(sb.toString());
        }
    }

    /**
     * Sets all three fields and then refreshes once, so the display never mixes old and new parts.
     */
    public void setValueWithText(float value, CharSequence textValue, CharSequence unitText) {
        this.value = value;
        this.textValue = textValue;
        this.unitText = unitText;

        updateDisplay();
    }

    public void setMeterSize(int unit, float size) {
        meter.setHeightDimension(unit, size);
    }

    public void setLabelTextSize(int unit, float size) {
        labelView.setTextSize(unit, size);
        valueView.setTextSize(unit, size);
    }

    public CharSequence getLabelText() {
        return labelView.getText();
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getValue() {
        return value;
    }

    public void setFractionVisible(boolean fractionVisible) {
        this.fractionVisible = fractionVisible;
        updateDisplay();
    }

    /**
     * Sets text to use for this element's label.
     *
     * @param text the text content for this label
     */
    public void setLabelText(CharSequence text) {
        labelView.setText(text);
        updateDisplay();
    }

    /**
     * Sets the maximum possible value for this meter.
     *
     * @param maxValue the maximum possible value for this meter
     */
    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        updateDisplay();
    }

    public void setMeterBackground(int color) {
        meter.setBackground(color);
    }

    public void setMeterBorder(int color) {
        meter.setBorder(color);
    }

    public void setMeterForeground(int color) {
        meter.setForeground(color);
    }

    public void setTextColor(int color) {
        labelView.setTextColor(color);
        valueView.setTextColor(color);
    }

    /**
     * Does not refresh; the text appears on the next call that runs updateDisplay.
     */
    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    /**
     * Sets the text string that displays the units on the measure.
     *
     * @param unitText the units measured by this meter.
     */
    public void setUnitText(CharSequence unitText) {
        this.unitText = unitText;
        updateDisplay();
    }

    public void setValue(float value) {
        // An unchanged value skips the refresh.
        if (this.value == value) {
            return;
        }

        this.value = value;
        updateDisplay();
    }
}
