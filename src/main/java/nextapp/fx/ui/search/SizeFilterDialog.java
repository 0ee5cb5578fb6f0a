/*
 * Modal dialog that picks a minimum and a maximum file size for a search query. It builds a table
 * with a min column and a max column of radio buttons, one row per size option plus a none button
 * for each side, and preselects buttons from the query's current limits. One shared listener makes
 * each column a single choice, keeps min below max, and records the picks in minSize and maxSize.
 * Only the first action writes those values into the query and notifies the listener; the second
 * action only dismisses.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.HashSet;
import java.util.Set;

import app.catalog.FileListOptions;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import nextapp.fx.ui.widget.ActionBarDialog;

class SizeFilterDialog extends ActionBarDialog {
    /**
     * -1 means no maximum; minSize uses the same convention.
     */
    private long maxSize = -1;

    /**
     * Tells which column a checked button belongs to, and lists the siblings to uncheck in that
     * column.
     */
    private final Set<RadioButton> maxButtons = new HashSet<>();

    private final RadioButton noMaxButton;

    private final RadioButton noMinButton;

    private final Set<RadioButton> minButtons = new HashSet<>();

    private long minSize = -1;
    private final Context context;

    /**
     * The radio buttons sit in table rows rather than a RadioGroup, so this listener enforces one
     * choice per column by hand.
     */
    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking also fires this listener; returning here stops the sibling unchecking
            // below from cascading.
            if (!isChecked) return;

            boolean isMax = maxButtons.contains(buttonView);

            Set<RadioButton> buttons = isMax ? maxButtons : minButtons;

            for (RadioButton button : buttons) {
                if (button != buttonView) {
                    button.setChecked(false);
                }
            }

            // The none buttons carry a null tag, which maps to -1, meaning no limit.
            SizeOption so = (SizeOption) buttonView.getTag();
            long size = (so == null ? -1L : so.bytes);

            if (isMax) {
                maxSize = size;
                // A conflicting pair clears the other side. Picking a 1 MB max while the min is 10
                // MB resets the min to -1 and checks its none button. Equal values also count as a
                // conflict.
                if (minSize != -1 && maxSize != -1 && minSize >= maxSize) {
                    minSize = -1;
                    noMinButton.setChecked(true);
                }
            } else {
                minSize = size;
                // Picking a 100 KB min against a 10 KB max drops the max. Checking noMaxButton
                // re-enters this listener with a null tag, which unchecks the old max button and
                // sets maxSize to -1 again.
                if (minSize != -1 && maxSize != -1 && minSize >= maxSize) {
                    maxSize = -1;
                    noMaxButton.setChecked(true);
                }

            }
        }
    };

    /**
     * query must not be null. Its limits seed minSize and maxSize before any button exists,
     * because the option loop compares each option against them.
     */
    SizeFilterDialog(Context context, final FileListOptions query, final FilterAppliedListener filterAppliedListener) {
        super(context, DialogType.DEFAULT_MODAL);

        this.context = context;
        setHeader(Strings.search_size_dialog_title);

        // Created before the option rows so the listener, which can fire as soon as any button is
        // checked, can already reach them.
        noMinButton = createRadioButton(null, false);
        noMaxButton = createRadioButton(null, true);

        LinearLayout clientArea = getDefaultContentLayout();

        minSize = query.getMinSize();
        maxSize = query.getMaxSize();

        TableLayout layout = new TableLayout(context);

        TableRow maxHeader = new TableRow(context);
        layout.addView(maxHeader);
        maxHeader.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, Strings.search_size_column_min));
        maxHeader.addView(ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, ""));
        maxHeader.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, Strings.search_size_column_max));

        TableRow noneRow = new TableRow(context);
        layout.addView(noneRow);
        addButtonToRow(noneRow, noMinButton);
        noneRow.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, Strings.search_size_none));
        noneRow.addView(ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, ""));

        for (SizeOption so : SizeOption.values()) {
            TableRow row = new TableRow(context);
            layout.addView(row);

            RadioButton minButton = createRadioButton(so, false);
            // Only an exact byte match preselects a button. A limit that matches no SizeOption and
            // is not -1 leaves every button in that column unchecked.
            if (minSize == so.bytes) {
                minButton.setChecked(true);
            }
            addButtonToRow(row, minButton);

            row.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, so.labelId));

            RadioButton maxButton = createRadioButton(so, true);
            if (maxSize == so.bytes) {
                maxButton.setChecked(true);
            }
            addButtonToRow(row, maxButton);
        }

        TableRow noneToRow = new TableRow(context);
        layout.addView(noneToRow);
        noneToRow.addView(ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, ""));
        noneToRow.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, Strings.search_size_none));
        addButtonToRow(noneToRow, noMaxButton);

        // Done after every row is built, so the listener these checks fire sees all buttons
        // registered.
        if (minSize == -1) {
            noMinButton.setChecked(true);
        }
        if (maxSize == -1) {
            noMaxButton.setChecked(true);
        }

        LinearLayout.LayoutParams linearLayoutParams = ViewUtil.linearLayoutParams(false, false);
        linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(linearLayoutParams);
        clientArea.addView(layout);

        setMenuModel(new ConfigurableActionMenuModel(context) {
            @Override
            protected void performSecondAction() {
                dismiss();
            }

            @Override
            protected void performFirstAction() {
                // The query changes only here; dismissing through the second action leaves it
                // untouched.
                query.setMinSize(minSize);
                query.setMaxSize(maxSize);
                filterAppliedListener.onApply();
                dismiss();
            }
        });
    }

    private void addButtonToRow(TableRow row, RadioButton button) {
        TableRow.LayoutParams l = new TableRow.LayoutParams();
        l.leftMargin = ui.spacing;
        button.setLayoutParams(l);
        row.addView(button);
    }

    /**
     * Adds the button to its column's set. The tag is the SizeOption, or null for a none button.
     */
    private RadioButton createRadioButton(SizeOption size, boolean max) {
        RadioButton button = new RadioButton(context);

        button.setTag(size);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        (max ? maxButtons : minButtons).add(button);

        button.setOnCheckedChangeListener(checkListener);
        return button;
    }

    /**
     * Sizes are in binary units; for example, _10M is 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    private enum SizeOption {
        _1K(1024L, Strings.search_size_1k),
        _10K(10L * 1024L, Strings.search_size_10k),
        _100K(100L * 1024L, Strings.search_size_100k),
        _1M(1024L * 1024L, Strings.search_size_1m),
        _10M(10L * 1024L * 1024L, Strings.search_size_10m),
        _100M(100L * 1024L * 1024L, Strings.search_size_100m),
        _1G(1024L * 1024L * 1024L, Strings.search_size_1g);

        private final long bytes;
        private final int labelId;

        SizeOption(long bytes, int labelId) {
            this.bytes = bytes;
            this.labelId = labelId;
        }
    }
}
