/*
 * Home item for browsing the filesystem through a shell catalog on rooted devices. The constructor
 * records two facts: whether the System item is hidden on the home screen, and which mount points
 * are not read-only. These decide the description and the actions offered, which are opening the
 * root volume without the shell or remounting shells read-only and then refreshing the host. The
 * facts are not updated later; each section refresh builds a new instance.
 */
package nextapp.fx.ui.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.action.RemountHelper;

import app.error.FilePath;

import app.core2.Preferences;


import app.mime.MountTable;
import app.mime.StorageVolumes;

import app.res.Strings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.ui.homemodel.HomeActionHost;
import nextapp.fx.ui.homemodel.HomeItem;

import ui.action.ActionType;

public class RootHomeItem implements HomeItem {
    /**
     * Custom actions, matched by equals in performAction.
     */
    private static final ActionType openNonRootAction = new ActionType("open_non_root", Strings.action_open_non_root, "action_open_user");
    private static final ActionType remountReadOnlyAction = new ActionType("remount_ro", Strings.action_remount_ro, "action_lock");
    private final ShellCatalog shellCatalog = new ShellCatalog();
    private final boolean systemItemHidden;
    private final CharSequence writableMounts;

    RootHomeItem(Context context) {
        // System is the key that LocalCatalogHomeItem gives to a non-user catalog whose root path
        // has one element.
        this.systemItemHidden = !Preferences.getInstance(context).isHomeScreen("System", true);
        StringBuilder stringBuilder = new StringBuilder();
        for (MountTable.MountEntry mountEntry : MountTable.getInstance().getMounts()) {
            if (!mountEntry.isReadOnly()) {
                // Joins the writable mount points with commas: with /system read-only and /data
                // and /cache writable, the text is "/data, /cache".
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(mountEntry.mountPoint);
            }
        }
        // Null when every mount is read-only, which removes both the description and the remount
        // action.
        this.writableMounts = stringBuilder.length() == 0 ? null : stringBuilder;
    }

    /**
     * The remount result is ignored; the home view is refreshed whatever the outcome.
     */
    private static void onRemountComplete(HomeActionHost host, int result) {
        host.refresh();
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getTitle(Resources resources, Preferences.HomeScreenIndexDisplayMode mode) {
        return resources.getString(Strings.home_root_title);
    }

    @Override
    public int getFlags() {
        return 4;
    }

    @Override
    public String getKey() {
        return "Root";
    }

    @Override
    public CharSequence getDescription(Resources resources) {
        if (this.writableMounts == null) {
            return null;
        }
        // The mount list goes in braces after the localized prefix.
        return resources.getString(Strings.home_root_writable_summary) + " {" + this.writableMounts + "}";
    }

    @Override
    public void performAction(Activity activity, HomeActionHost host, ActionType actionType) {
        if (openNonRootAction.equals(actionType)) {
            // Opens a plain FileCatalog on the root volume, so the tree is shown without the
            // shell.
            host.open(this, new FileCatalog(activity, StorageVolumes.getInstance(activity).getRootVolume()).getRootPath(), null);
        } else if (remountReadOnlyAction.equals(actionType)) {
            RemountHelper.remountAllShells(activity, result -> onRemountComplete(host, result));
        }
    }

    @Override
    public Collection<ActionType> getActions() {
        // Open-non-root appears only when System is hidden, and remount only when some mount is
        // writable; when neither applies, null is returned.
        if (this.writableMounts == null) {
            return this.systemItemHidden ? Collections.singleton(openNonRootAction) : null;
        } else {
            return this.systemItemHidden ? Arrays.asList(new ActionType[]{openNonRootAction, remountReadOnlyAction}) : Collections.singleton(remountReadOnlyAction);
        }
    }

    @Override
    public FilePath getSpec() {
        // Path of the shell catalog created with this item.
        return this.shellCatalog.getPath();
    }

    @Override
    public String getIconName() {
        return "root";
    }
}
