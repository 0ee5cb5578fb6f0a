/*
 * Tab page whose view is the dialog's manual-entry form; it keeps the last form it built so the
 * confirm action can submit the ID typed there.
 */
package app.ui.dialog2;

import android.view.View;

class ManualEntryTab
extends UidPickerDialog.PickerTab {
    private UidPickerDialog.ManualEntryView view;
    final UidPickerDialog dialog;

    ManualEntryTab(UidPickerDialog uidPickerDialog, int labelResId, boolean hasCallback) {
        uidPickerDialog.super(labelResId, hasCallback);
        this.dialog = uidPickerDialog;
    }

    @Override
    void onAction() {
        this.view.submit();
    }

    @Override
    public View getView() {
        return this.view = this.dialog.new ManualEntryView();
    }
}
