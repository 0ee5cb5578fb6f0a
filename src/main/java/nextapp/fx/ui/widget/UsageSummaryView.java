/*
 * Shows three labelled figures side by side, each a column with a small label over a bold value,
 * coloured to suit a light or dark background. The constructor builds the columns and then calls
 * reset, so placeholders show before the first update. update replaces all three values at once
 * and records whether they are final. Every change ends in updateColors, which walks the columns
 * by child index, so the columns must stay the only children and each must keep its label first
 * and its value second.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.Strings;
import app.text.TextFormat;

/**
 * Three figures of a usage scan: files, folders and total size. Running figures are shown faded
 * until the final one arrives.
 */
public class UsageSummaryView extends LinearLayout {
    private final TextView filesValue;
    private final TextView foldersValue;
    private final TextView sizeValue;
    /**
     * True gives black text and false gives white; it starts false, so text stays white until
     * setBackgroundLight changes it.
     */
    private boolean backgroundLight = false;
    /**
     * Sets the value alpha: full when true, about half when false; reset always clears it.
     */
    private boolean complete = false;

    public UsageSummaryView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        filesValue = addFigure(Strings.usageSummaryFiles);
        foldersValue = addFigure(Strings.usageSummaryFolders);
        sizeValue = addFigure(Strings.usageSummarySize);
        reset();
    }

    private TextView addFigure(int labelId) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the three columns equal thirds of the row.
        column.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView label = new TextView(getContext());
        label.setTextSize(12);
        label.setText(labelId);
        column.addView(label);
        TextView value = new TextView(getContext());
        value.setTextSize(18);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(value);
        addView(column);
        return value;
    }

    public void reset() {
        complete = false;
        filesValue.setText("--");
        foldersValue.setText("--");
        sizeValue.setText("--");
        updateColors();
    }

    public void update(int fileCount, int folderCount, long size, boolean complete) {
        this.complete = complete;
        filesValue.setText(String.valueOf(fileCount));
        foldersValue.setText(String.valueOf(folderCount));
        sizeValue.setText(TextFormat.formatSize(size, false));
        updateColors();
    }

    public void setBackgroundLight(boolean backgroundLight) {
        this.backgroundLight = backgroundLight;
        updateColors();
    }

    private void updateColors() {
        // Example: on a light background each label gets 0x9f000000 (black at alpha 159), and each
        // value gets 0x7f000000 while running and 0xff000000 once complete.
        int color = backgroundLight ? 0x000000 : 0xffffff;
        for (int i = 0; i < getChildCount(); ++i) {
            LinearLayout column = (LinearLayout) getChildAt(i);
            ((TextView) column.getChildAt(0)).setTextColor(0x9f000000 | color);
            ((TextView) column.getChildAt(1)).setTextColor((complete ? 0xff000000 : 0x7f000000) | color);
        }
    }
}
