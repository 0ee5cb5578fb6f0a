/*
 * Lays out a horizontal row: an optional min label, a weighted SeekBar, an optional max label, and
 * an optional label showing the current value. An integer range min..max maps onto seek progress
 * offset by minValue. setValue clamps and offsets into progress, and getValue converts back and
 * clamps. The value label updates on every progress change, and setRange sets its minimum width to
 * fit the longer bound.
 */
package app.card;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import app.ui.util.ViewUtil;

public class RangeSeekRow extends LinearLayout {
  private final SeekBar seekBar;
  private final TextView minLabel;
  private final TextView maxLabel;
  private final TextView valueLabel;
  private final Context context;
  private int minValue;
  private int maxValue;
  private final int labelPadding;

  public RangeSeekRow(Context context) {
    super(context);
    this.context = context;
    labelPadding = ViewUtil.spToPx(context, 10);
    setOrientation(HORIZONTAL);

    // Both range labels start hidden until setLabels gives them text.
    minLabel = createLabel();
    minLabel.setVisibility(GONE);
    addView(minLabel);

    seekBar = new SeekBar(context);
    seekBar.setLayoutParams(ViewUtil
        .linearLayoutParamsWeighted(true, false, 1));
    addView(seekBar);

    maxLabel = createLabel();
    maxLabel.setVisibility(GONE);
    addView(maxLabel);

    valueLabel = new TextView(context);
    valueLabel
        .setPadding(labelPadding / 2, 0, labelPadding / 2, 0);
    valueLabel.setTextSize(15);
    valueLabel.setVisibility(GONE);
    LinearLayout.LayoutParams params = ViewUtil
        .linearLayoutParams(false, false);
    params.gravity = Gravity.CENTER;
    valueLabel.setLayoutParams(params);
    addView(valueLabel);

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
        // Fires for changes from the user and from code, including setValue.
        valueLabel.setText(String.valueOf(getValue()));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    setBackgroundLight(false);
    // Default range 0..100. It also sizes the value label and sets its text.
    setRange(0, 100);
  }

  private TextView createLabel() {
    TextView result = new TextView(context);
    result.setTextSize(10);
    result.setPadding(labelPadding / 2, 0, labelPadding / 2, 0);
    LinearLayout.LayoutParams params = ViewUtil
        .linearLayoutParams(false, false);
    params.gravity = Gravity.CENTER_VERTICAL;
    result.setLayoutParams(params);
    return result;
  }

  public void setRange(int min, int max) {
    this.minValue = min;
    this.maxValue = max;
    seekBar.setMax(max - min + 1);
    // Reapplies the current value so it fits the new range. With progress 90 and a new range
    // 0..50, setMax(51) limits progress to 51, getValue gives 50, and progress becomes 50.
    setValue(getValue());

    Paint paint = new Paint();
    paint.setTextSize(15);
    // Character count of the longer bound, counting a minus sign. Min -5 and max 100 both give 3.
    int numDigits = Math.max(String.valueOf(min).length(), String.valueOf(max)
        .length());
    StringBuilder builder = new StringBuilder();
    for (int index = 0; index < numDigits; ++index) {
      builder.append('M');
    }
    // Uses a string of that many 'M' characters as a wide sample, plus labelPadding, so the label
    // keeps its width as values change.
    float labelWidth = paint.measureText(builder.toString());
    valueLabel.setMinimumWidth((int) Math.ceil(labelWidth) + labelPadding);
  }

  public void setLabels(String min, String max) {
    minLabel.setText(min);
    // Null hides the label and non-null shows it.
    minLabel.setVisibility(min == null ? GONE : VISIBLE);
    maxLabel.setText(max);
    maxLabel.setVisibility(max == null ? GONE : VISIBLE);
  }

  public void setLabelsFromResources(int minResource, int maxResource) {
    setLabels(context.getString(minResource),
        context.getString(maxResource));
  }

  public int getValue() {
    // Clamped both ways. With min 10, max 20 and progress 11, 11 + 10 = 21 becomes 20.
    return Math.max(minValue,
        Math.min(maxValue, seekBar.getProgress() + minValue));
  }

  public void setBackgroundLight(boolean light) {
    int textColor = light ? Color.BLACK : Color.WHITE;
    // Keeps the text color's RGB and caps alpha at 0xaf: white gives 0xafffffff, black gives
    // 0xaf000000.
    int labelColor = 0xafffffff & textColor;
    minLabel.setTextColor(labelColor);
    maxLabel.setTextColor(labelColor);
    valueLabel.setTextColor(textColor);
  }

  public void setCurrentValueVisible(boolean visible) {
    valueLabel.setVisibility(visible ? VISIBLE : GONE);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    seekBar.setEnabled(enabled);
  }

  public void setValue(int value) {
    // Clamped, then stored as an offset from minValue. Value 25 with range 10..20 becomes 20,
    // stored as progress 10.
    value = Math.max(minValue, Math.min(maxValue, value));
    seekBar.setProgress(value - minValue);
    valueLabel.setText(String.valueOf(getValue()));
  }
}
