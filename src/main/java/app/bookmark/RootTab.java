/*
 * Tab spec for the first tab, whose page is a GroupTab created as an inner instance of the owning
 * dialog.
 */
package app.bookmark;

class RootTab extends LocationEditDialog.TabSpec {
    final LocationEditDialog dialog;

    RootTab(LocationEditDialog dialog, int titleRes) {
        dialog.super(titleRes);
        this.dialog = dialog;
    }

    @Override
    LocationEditDialog.TabPage createPage() {
        return dialog.new GroupTab();
    }
}
