/*
 * Displays the bundled license text asset under a title. Until the license is accepted, it
 * replaces the inherited menu with two items. The accept item calls resetAndClose, which marks the
 * license accepted and dismisses. The decline item calls openHelp, which invokes
 * PackageInstaller.uninstallSelf. Once acceptance is recorded, createMenuModel falls back to the
 * base menu.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Resources;

import launchers.PackageInstaller;
import app.res.Strings;

import items.BasicItem;
import items.ClickableItem;
import items.ItemGroup;
import items.Section;

import nextapp.fx.ui.widget.AssetDialog;

public class LicenseDialog extends AssetDialog {
    public LicenseDialog(Context context) {
        super(context);
    }

    private void resetAndClose(ClickableItem action) {
        this.settings.markLicenseAccepted();
        dismiss();
    }

    private void openHelp(ClickableItem action) {
        PackageInstaller.uninstallSelf(this.getContext());
    }

    @Override
    protected ItemGroup createMenuModel() {
        // Acceptance is read when the menu is built, so an already accepted license gets the
        // ordinary menu with no accept or decline choice.
        if (this.settings.isLicenseAccepted()) {
            return super.createMenuModel();
        }
        Resources r = this.getContext().getResources();
        Section section = new Section();
        section.addItem(new BasicItem(r.getString(Strings.license_accept), null, this::resetAndClose));
        section.addItem(new BasicItem(r.getString(Strings.license_decline), null, this::openHelp));
        return section;
    }

    @Override
    protected String getAssetName() {
        return "license/license.txt";
    }

    @Override
    protected CharSequence getTitle() {
        return getContext().getString(Strings.license_title);
    }
}
