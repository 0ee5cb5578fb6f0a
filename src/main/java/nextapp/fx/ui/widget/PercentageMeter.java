/*
 * Shows a level as a small colored grid meter with a percentage label below it, both aligned to
 * the end edge. Values come in tenths of a percent, from 0 to 1000. setPercent clamps the value,
 * writes the label and calls updateColor, which feeds the meter a logarithmic value and fades the
 * label when the value is indeterminate.
 */
package nextapp.fx.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.drawable.ColorUtil;
import app.res.Strings;
import app.ui.util.ViewUtil;

import ui.meter.ColorGridView;

public class PercentageMeter extends LinearLayout {
    private final ColorGridView meter;
    private final TextView label;
    private final boolean darkTheme;
    private final int unit;

    public PercentageMeter(Context context, boolean darkTheme) {
        super(context);
        this.darkTheme = darkTheme;
        // One unit is 10sp in pixels, and both the padding and the meter's size are derived from
        // it.
        this.unit = ViewUtil.spToPx(context, 10);

        setOrientation(LinearLayout.VERTICAL);
        setPadding(unit / 2, unit / 5, unit / 2, unit / 5);

        meter = new ColorGridView(context);
        // The meter has to exist before this call, because setScale sizes it. By default it is 3.2
        // units wide with 4 divisions.
        setScale(32, 4);
        LinearLayout.LayoutParams meterLayoutParams = ViewUtil.linearLayoutParams(false, false);
        meterLayoutParams.gravity = Gravity.END;
        meter.setLayoutParams(meterLayoutParams);
        addView(meter);

        label = new TextView(context);
        label.setTextSize(12);
        LinearLayout.LayoutParams labelLayoutParams = ViewUtil.linearLayoutParams(false, false);
        labelLayoutParams.gravity = Gravity.END;
        label.setLayoutParams(labelLayoutParams);
        addView(label);

        if (darkTheme) {
            setColors(0xff33aa33, 0xffcc3333);
            label.setTextColor(ColorUtil.replaceAlpha(Color.BLACK, 175));
        } else {
            setColors(0xffaaffaa, 0xffffaaaa);
            label.setTextColor(ColorUtil.replaceAlpha(Color.WHITE, 175));
        }
    }

    private void updateColor(int value, boolean indeterminate) {
        // Maps 0 to 1000 onto a log scale: log10 spans 0 to 3, which is then scaled to 0 to 1000.
        // For example, 500 gives 899, 10 gives 333, and 1 or 0 gives 0.
        int logMax = Math.max(0, Math.min(value, 1000));
        int logValue = logMax > 0 ? (int) (Math.log10(logMax) * 1000.0 / 3.0) : 0;
        // A determinate value that scales to 0 is raised to 1, so the meter never reads as fully
        // empty unless the value is indeterminate.
        if (!indeterminate && logValue == 0) {
            logValue = 1;
        }
        meter.setValue(logValue);
        if (darkTheme) {
            label.setTextColor(ColorUtil.replaceAlpha(Color.BLACK, indeterminate ? 79 : 175));
        } else {
            label.setTextColor(ColorUtil.replaceAlpha(Color.WHITE, indeterminate ? 79 : 175));
        }
    }

    public void setColors(int lowColor, int highColor) {
        meter.setColorLow(lowColor);
        meter.setColorHigh(highColor);
    }

    public void setScale(int scaleTenths, int values) {
        // scaleTenths counts tenths of a unit, so 32 gives a meter 3.2 units wide.
        meter.setSize(unit * scaleTenths / 10);
        meter.setDivisions(values);
    }

    @SuppressLint("SetTextI18n")
    public void setPercent(int percent, boolean indeterminate) {
        // Clamps and then labels: 5 shows "<1%", 457 shows "45%" (integer division), and 1200 is
        // clamped to 1000 and shows "100%".
        percent = Math.max(0, Math.min(percent, 1000));
        updateColor(percent, indeterminate);
        if (indeterminate) {
            label.setText(Strings.percentIndeterminate);
        } else if (percent < 10) {
            label.setText("<1%");
        } else {
            int percentage = percent / 10;
            label.setText(percentage + "%");
        }
    }
}
