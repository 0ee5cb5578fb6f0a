/*
 * Picker item that asks the system document-tree chooser for a storage location.
 * LocalCatalogHomeSection adds it only when it finds no USB file catalog and no media storage
 * catalog. Unlike the utility items, it is not registered statically; each refresh creates a new
 * instance.
 */
package nextapp.fx.ui.homeimpl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.error.FilePath;

import app.core2.Preferences;

import app.res.Strings;

import java.util.Collection;

import nextapp.fx.ui.homemodel.HomeActionHost;
import nextapp.fx.ui.homemodel.HomeItem;
import nextapp.fx.ui.widget.MessageUtil;

import ui.action.ActionType;

class UsbStorageHomeItem implements HomeItem {
    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getTitle(Resources resources, Preferences.HomeScreenIndexDisplayMode mode) {
        return resources.getString(Strings.home_usb_storage_title);
    }

    @Override
    public int getFlags() {
        // No flags, unlike the value 6 used by the utility items.
        return 0;
    }

    @Override
    public String getKey() {
        return "UsbStorage";
    }

    @Override
    public CharSequence getDescription(Resources resources) {
        return resources.getString(Strings.home_default_summary);
    }

    @Override
    @TargetApi(21)
    public void performAction(Activity activity, HomeActionHost host, ActionType actionType) {
        // OPEN_DOCUMENT_TREE needs API 21, which matches the section adding this item only on
        // Lollipop or later. Request code 1006 identifies the result when it returns to the
        // activity's onActivityResult.
        if (ActionType.OPEN.equals(actionType)) {
            try {
                activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 1006);
            } catch (ActivityNotFoundException e) {
                // Shown when no app handles the document-tree intent, so the tap ends with a
                // message instead of a crash.
                MessageUtil.showErrorResource(activity, Strings.error_open_document_tree);
            }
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
        return "media_drive";
    }
}
