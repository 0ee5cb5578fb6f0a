/*
 * Shows progress as a bar in thousandths with a text line under it. setProgress updates both and
 * makes the bar indeterminate when the total is unknown. setComplete fills the bar but leaves the
 * text as it was.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.text.TextFormat;
import app.ui.util.ViewUtil;

/**
 * A horizontal progress bar with a line below it giving "progress / total" and the elapsed time.
 */
public class ProgressMeter extends LinearLayout {
    private final ProgressBar bar;
    private final TextView label;

    public ProgressMeter(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int unit = ViewUtil.spToPx(context, 10);
        setPadding(unit, unit / 2, unit, unit / 2);

        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 1000, the bar counts in thousandths of the total.
        bar.setMax(1000);
        bar.setIndeterminate(true);
        bar.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        addView(bar);

        label = new TextView(context);
        label.setTextSize(12);
        LinearLayout.LayoutParams labelLayoutParams = ViewUtil.linearLayoutParams(false, false);
        labelLayoutParams.gravity = Gravity.END;
        label.setLayoutParams(labelLayoutParams);
        addView(label);

        setBackgroundLight(false);
    }

    public void setBackgroundLight(boolean backgroundLight) {
        // Darker text is used on a light background and lighter text on a dark one, both with the
        // same alpha.
        label.setTextColor(backgroundLight ? 0xaf000000 : 0xafffffff);
    }

    /**
     * @param elapsed the time since the start, in milliseconds
     */
    public void setProgress(long total, long progress, long elapsed, boolean indeterminate) {
        // A total of 0 or less also makes the bar indeterminate, and it skips the division below.
        bar.setIndeterminate(indeterminate || total <= 0);
        if (total > 0) {
            // Progress above the total is capped. For example, 250 of 1000 gives 250, and 1500 of
            // 1000 gives 1000.
            bar.setProgress((int) (1000 * Math.min(progress, total) / total));
        }
        StringBuilder text = new StringBuilder();
        text.append(progress);
        if (!indeterminate && total > 0) {
            text.append(" / ").append(total);
        }
        // Elapsed milliseconds are cut down to whole seconds; for example, 65400 ms is formatted
        // as 65 s.
        text.append("  ").append(TextFormat.formatDuration((int) (elapsed / 1000), true));
        label.setText(text);
    }

    public void setComplete() {
        // The bar ends full even if it was indeterminate; the label keeps its last text.
        bar.setIndeterminate(false);
        bar.setProgress(bar.getMax());
    }
}
