/*
 * Tab spec whose page is a PermissionTab, created as an inner instance of the owning dialog.
 */
package app.bookmark;

class LocalTab extends LocationEditDialog.TabSpec {
    final LocationEditDialog dialog;

    LocalTab(LocationEditDialog dialog, int titleRes) {
        dialog.super(titleRes);
        this.dialog = dialog;
    }

    @Override
    LocationEditDialog.TabPage createPage() {
        return dialog.new PermissionTab();
    }
}
