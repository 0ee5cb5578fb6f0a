/*
 * Shows a dialog with one seek row for picking a number from 6 to 30, preset to the given value;
 * subclasses receive the chosen value through onValueSelected.
 */
package app.viewer;

import android.content.Context;
import android.widget.LinearLayout;

import app.card.RangeSeekRow;
import nextapp.fx.ui.widget.ActionBarDialog;
import app.res.Strings;

public abstract class NumberPickerDialog extends ActionBarDialog {

    protected NumberPickerDialog(Context context, int initialValue) {
        super(context, DialogType.DEFAULT);
        setHeader(Strings.numberPickerTitle);
        LinearLayout layout = getDefaultContentLayout();
        RangeSeekRow row = new RangeSeekRow(context);
        row.setRange(6, 30);
        row.setBackgroundLight(ui.light);
        row.setCurrentValueVisible(true);
        row.setValue(initialValue);
        layout.addView(row);
        setMenuModel(new ConfigurableActionMenuModel(context) {
            @Override
            public void performSecondAction() {
                NumberPickerDialog.this.cancel();
            }

            @Override
            public void performFirstAction() {
                // The value is reported before dismissing; the second action cancels without
                // reporting.
                NumberPickerDialog.this.onValueSelected(row.getValue());
                NumberPickerDialog.this.dismiss();
            }
        });
    }

    /**
     * Runs only from the first action, with the row's current value.
     */
    public abstract void onValueSelected(int value);
}
