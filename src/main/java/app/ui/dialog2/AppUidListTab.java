/*
 * Tab page for the picker dialog that supplies a new application-UID grid, owned by the given
 * dialog, each time its view is requested.
 */
package app.ui.dialog2;

import android.view.View;

class AppUidListTab
extends UidPickerDialog.PickerTab {
    final UidPickerDialog dialog;

    AppUidListTab(UidPickerDialog uidPickerDialog, int labelResId, boolean hasCallback) {
        uidPickerDialog.super(labelResId, hasCallback);
        this.dialog = uidPickerDialog;
    }

    @Override
    public View getView() {
        return this.dialog.new AppUidListView();
    }
}
