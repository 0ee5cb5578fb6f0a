/*
 * Lets the user choose a date filter for search results: no limit, one of the SearchTimeRange
 * presets, or a custom from/to range picked through nested calendar dialogs. The radio buttons sit
 * directly in the content layout rather than in a group, so updateSelection unchecks all but the
 * chosen one and records that preset's hours in selectedRange. DateRangeView holds the custom
 * bounds in epoch milliseconds, with Long.MIN_VALUE meaning unbounded, and each CalendarDialog
 * reports its pick back to it through DateSelectionListener. On confirm, applySelection writes
 * either the level or the bounds into the shared FileListOptions and then calls the
 * FilterAppliedListener.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.catalog.FileListOptions;
import app.ui.layout.ThemeBuilder;
import app.res.Strings;
import app.ui.util.ViewUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import nextapp.fx.ui.widget.ActionBarDialog;

class DateFilterDialog extends ActionBarDialog {
    private final FileListOptions options;
    /**
     * Read once when the dialog is built; the inner range view and the nested calendar dialogs are
     * all created on this context.
     */
    private final Context context = getContext();

    private class DateRangeView extends LinearLayout {
        /**
         * One listener serves both date buttons; it compares against endButton only when clicked,
         * by which time the constructor has assigned it.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            // Stores the picked bound, then swaps the two if both are set and out of order, so
            // start never exceeds end; for example, start 1000 with a new end of 400 becomes start
            // 400, end 1000. A side holding Long.MIN_VALUE is never swapped.
            private void updateRange(boolean end, long millis) {
                if (end) {
                    endMillis = millis;
                } else {
                    startMillis = millis;
                }

                if (endMillis != Long.MIN_VALUE && startMillis != Long.MIN_VALUE) {
                    if (endMillis < startMillis) {
                        long temp = startMillis;
                        startMillis = endMillis;
                        endMillis = temp;
                    }
                }

                updateLabels();
            }

            @Override
            public void onClick(View view) {
                boolean end = (view == endButton);
                long millis = end ? endMillis : startMillis;
                // The calendar opens on the clicked side's current value and calls updateRange
                // only when confirmed.
                CalendarDialog calendarDialog = new CalendarDialog(end, millis, (long millis1) ->
                                updateRange(end, millis1));
                calendarDialog.show();
            }
        };

        private final Button endButton;
        private final Button startButton;
        private final DateFormat dateFormat;
        /**
         * Epoch milliseconds of the range bounds; Long.MIN_VALUE means that side has no limit.
         * applySelection reads these fields directly.
         */
        private long startMillis;
        private long endMillis;

        /**
         * Takes the saved bounds from FileListOptions; the button labels are filled at the end,
         * once both buttons exist.
         */
        private DateRangeView(long minDate, long maxDate) {
            super(DateFilterDialog.this.context);
            startMillis = minDate;
            endMillis = maxDate;

            dateFormat = android.text.format.DateFormat.getLongDateFormat(DateFilterDialog.this.context);

            setOrientation(VERTICAL);

            ThemeBuilder ui = DateFilterDialog.this.ui;

            TextView label = ui.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, Strings.search_date_range_from);
            addView(label);

            ThemeBuilder.Surface surface = ThemeBuilder.Surface.WINDOW;
            startButton = ui.createRaisedButton(surface);
            startButton.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
            startButton.setOnClickListener(clickListener);
            addView(startButton);

            label = ui.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, Strings.search_date_range_to);
            label.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(false, ui.baseSize / 2));
            addView(label);

            endButton = ui.createRaisedButton(surface);
            endButton.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
            endButton.setOnClickListener(clickListener);
            addView(endButton);

            updateLabels();
        }

        private void updateLabels() {
            // An unbounded side shows as an empty button rather than a formatted date.
            startButton.setText(startMillis == Long.MIN_VALUE ? "" : dateFormat.format(new Date(startMillis)));
            endButton.setText(endMillis == Long.MIN_VALUE ? "" : dateFormat.format(new Date(endMillis)));
        }
    }

    private interface DateSelectionListener {
        void onSelected(long millis);
    }

    /**
     * Modal picker for one bound: the check box chooses no limit, the calendar chooses a day.
     */
    private class CalendarDialog extends ActionBarDialog {
        private final CheckBox noDateCheckBox;
        /**
         * Starts at the starting date, so confirming with the box unchecked and no tap keeps it.
         */
        private long selectedMillis;

        private CalendarDialog(boolean end, long starting, DateSelectionListener listener) {
            super(DateFilterDialog.this.context, ActionBarDialog.DialogType.DEFAULT_MODAL);
            selectedMillis = starting;

            setHeader(end ? Strings.search_date_select_to : Strings.search_date_select_from);

            LinearLayout contentLayout = getDefaultContentLayout();

            // Long.MIN_VALUE stands for "no bound"
            noDateCheckBox = ui.createCheckBoxFromResource(ThemeBuilder.Surface.WINDOW, Strings.search_date_no_limit);
            // Pre-checked when the bound being edited is currently unbounded; the calendar is then
            // not moved to any date.
            noDateCheckBox.setChecked(starting == Long.MIN_VALUE);
            contentLayout.addView(noDateCheckBox);

            CalendarView calendarView = new CalendarView(DateFilterDialog.this.context);
            calendarView.setOnDateChangeListener((CalendarView view, int year, int month, int dayOfMonth) ->
                            onDateChanged(view, year, month, dayOfMonth));
            if (starting != Long.MIN_VALUE) {
                calendarView.setDate(starting);
            }
            contentLayout.addView(calendarView);

            setMenuModel(new ActionBarDialog.ConfigurableActionMenuModel(DateFilterDialog.this.context) {
                @Override
                protected void performSecondAction() {
                    // Cancel dismisses without calling the listener, so the bound stays as it was.
                    CalendarDialog.this.dismiss();
                }

                @Override
                protected void performFirstAction() {
                    // A checked box takes precedence over any day tapped earlier and reports
                    // Long.MIN_VALUE.
                    listener.onSelected(noDateCheckBox.isChecked() ? Long.MIN_VALUE : selectedMillis);
                    CalendarDialog.this.dismiss();
                }
            });

        }

        private void onDateChanged(CalendarView view, int year, int month, int dayOfMonth) {
            // Tapping any day clears the no-limit box, and the day is stored as local midnight
            // built from the calendar's year, zero-based month and day.
            noDateCheckBox.setChecked(false);

            GregorianCalendar calendar = new GregorianCalendar(year, month, dayOfMonth, 0, 0, 0);
            selectedMillis = calendar.getTimeInMillis();
        }
    }

    private final LinearLayout contentLayout;
    private final RadioButton customRadio;
    private final DateRangeView dateRangeView;
    private final FilterAppliedListener listener;
    /**
     * Hours of the chosen preset, first taken from options.getLevel(); zero or less means no
     * preset, and updateSelection sets -1 for both the any-date and custom buttons.
     */
    private int selectedRange;

    DateFilterDialog(Context context, FileListOptions options, FilterAppliedListener listener) {
        super(context, DialogType.DEFAULT_MODAL);

        this.options = options;
        this.listener = listener;

        selectedRange = options.getLevel();

        // Shared by every radio button; only a button becoming checked drives updateSelection.
        CompoundButton.OnCheckedChangeListener onChecked = (CompoundButton buttonView, boolean isChecked) ->
                        onCheckedChanged(buttonView, isChecked);

        setHeader(Strings.search_date_filter_title);
        contentLayout = getDefaultContentLayout();

        RadioButton radioButton = new RadioButton(context);
        radioButton.setText(Strings.search_date_any);
        // Buttons are checked before their listener is attached, so this initial state runs no
        // selection logic.
        if (selectedRange <= 0) {
            radioButton.setChecked(true);
        }
        radioButton.setOnCheckedChangeListener(onChecked);
        contentLayout.addView(radioButton);

        for (SearchTimeRange searchTimeRange : SearchTimeRange.values()) {
            RadioButton rangeButton = new RadioButton(context);
            // The tag carries the preset so updateSelection can read its hours.
            rangeButton.setTag(searchTimeRange);
            rangeButton.setText(searchTimeRange.labelRes);
            if (selectedRange == searchTimeRange.hours) {
                rangeButton.setChecked(true);
            }
            rangeButton.setOnCheckedChangeListener(onChecked);
            contentLayout.addView(rangeButton);
        }

        customRadio = new RadioButton(context);
        customRadio.setText(Strings.search_date_custom_range);
        customRadio.setOnCheckedChangeListener(onChecked);
        contentLayout.addView(customRadio);

        // Built before the check at the end of the constructor, because checking customRadio there
        // runs updateSelection, which uses dateRangeView and contentLayout.
        dateRangeView = new DateRangeView(options.getMinDate(), options.getMaxDate());
        dateRangeView.setLayoutParams(ViewUtil.linearLayoutParamsMargins(true, ui.baseSize * 3, 0, 0, 0));
        contentLayout.addView(dateRangeView);

        // The custom range is shown only when no preset is active and at least one saved bound
        // exists. Checking customRadio fires its listener, which unchecks the other buttons, sets
        // selectedRange to -1 and makes the range visible.
        if (selectedRange > 0 || (options.getMinDate() == Long.MIN_VALUE && options.getMaxDate() == Long.MIN_VALUE)) {
            dateRangeView.setVisibility(View.GONE);
        } else {
            radioButton.setChecked(false);
            customRadio.setChecked(true);
        }

        setMenuModel(new ActionBarDialog.ConfigurableActionMenuModel(context) {
            @Override
            protected void performSecondAction() {
                DateFilterDialog.this.dismiss();
            }

            @Override
            protected void performFirstAction() {
                // Options are written before dismissing, so the listener sees the new filter.
                applySelection();
                DateFilterDialog.this.dismiss();
            }
        });
    }

    /**
     * Custom mode stores level -1 with the range's bounds; any other choice stores selectedRange
     * and resets both bounds to Long.MIN_VALUE, so a preset and a custom range are never saved
     * together.
     */
    private void applySelection() {
        if (customRadio.isChecked()) {
            options.setLevel(-1);
            options.setMinDate(dateRangeView.startMillis);
            options.setMaxDate(dateRangeView.endMillis);
        } else {
            options.setLevel(selectedRange);
            options.setMinDate(Long.MIN_VALUE);
            options.setMaxDate(Long.MIN_VALUE);
        }

        listener.onApply();
    }

    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecks made by updateSelection come back here with isChecked false and are ignored,
        // which keeps the loop from recursing.
        if (isChecked) {
            updateSelection(buttonView);
        }
    }

    /**
     * Walks the RadioButton children of the content layout: each one other than buttonSelect is
     * unchecked, and only buttonSelect updates selectedRange. For example, checking the one-day
     * preset sets selectedRange to 24 and hides the custom range.
     */
    private void updateSelection(CompoundButton buttonSelect) {
        int selectedLevel;
        int childCount = contentLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = contentLayout.getChildAt(i);
            if (child instanceof RadioButton) {
                if (child == buttonSelect) {
                    Object tag = child.getTag();
                    if (tag == null) {
                        // No time range tag: all dates or custom range
                        selectedLevel = -1;
                    } else if (!(tag instanceof SearchTimeRange)) {
                        // A tag of any other type leaves selectedRange unchanged.
                        continue;
                    } else {
                        selectedLevel = ((SearchTimeRange) tag).hours;
                    }
                    selectedRange = selectedLevel;
                    continue;
                }
                ((RadioButton) child).setChecked(false);
            }
        }
        // Only the custom button reveals the range editor.
        dateRangeView.setVisibility(buttonSelect == customRadio ? View.VISIBLE : View.GONE);
    }
}
