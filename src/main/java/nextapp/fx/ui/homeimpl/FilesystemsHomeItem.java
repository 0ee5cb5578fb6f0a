/*
 * Static home entry that opens the filesystem manager screen, registered in
 * UtilityRegistry.SECTION at class initialization with priority 300. Only OPEN is handled: it
 * starts FilesystemActivity by class name for a result with request code 1005, and any other
 * action is ignored. It supplies no icon, actions or spec, so the icon comes from the name
 * "filesystems".
 */
package nextapp.fx.ui.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.error.FilePath;

import app.res.Strings;

import java.util.Collection;

import nextapp.fx.ui.homemodel.HomeActionHost;
import nextapp.fx.ui.homemodel.StaticHomeItem;

import app.core2.Preferences;

import ui.action.ActionType;

class FilesystemsHomeItem implements StaticHomeItem {
    static {
        UtilityRegistry.SECTION.register(new FilesystemsHomeItem());
    }

    @Override
    public int getPriority() {
        return 300;
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getTitle(Resources resources, Preferences.HomeScreenIndexDisplayMode mode) {
        return resources.getString(Strings.homeItemFilesystemsTitle);
    }

    @Override
    public int getFlags() {
        // 6 has both bit 4 and bit 2 set. Bit 4 lists the item on the customize screen, and bit 2
        // (6 & 2 = 2) lets it be hidden there without a confirmation dialog.
        return 6;
    }

    @Override
    public String getKey() {
        return "FilesystemManager";
    }

    @Override
    public CharSequence getDescription(Resources resources) {
        return resources.getString(Strings.homeItemFilesystemsDescription);
    }

    @Override
    public void performAction(Activity activity, HomeActionHost host, ActionType action) {
        if (action.equals(ActionType.OPEN)) {
            Intent intent = new Intent().setClassName(activity, "nextapp.fx.ui.filesystem.FilesystemActivity");
            // The result for request code 1005 goes to the calling activity's onActivityResult,
            // not to this item.
            activity.startActivityForResult(intent, 1005);
        }
    }

    @Override
    public Collection<ActionType> getActions() {
        return null;
    }

    @Override
    public FilePath getSpec() {
        return null;
    }

    @Override
    public String getIconName() {
        return "filesystems";
    }

}
