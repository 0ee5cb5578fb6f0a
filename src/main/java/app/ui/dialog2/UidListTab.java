/*
 * Tab page for the picker dialog that builds a new known-ID grid from the owning dialog whenever
 * its view is requested.
 */
package app.ui.dialog2;

import android.view.View;

class UidListTab
extends UidPickerDialog.PickerTab {
    final UidPickerDialog dialog;

    UidListTab(UidPickerDialog uidPickerDialog, int labelResId, boolean hasCallback) {
        uidPickerDialog.super(labelResId, hasCallback);
        this.dialog = uidPickerDialog;
    }

    @Override
    public View getView() {
        return this.dialog.new UidListView();
    }
}
