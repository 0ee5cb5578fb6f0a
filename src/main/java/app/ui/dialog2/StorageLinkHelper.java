/*
 * Helpers for a storage volume's access link. startStorageLink opens StorageLinkActivity with the
 * volume as an extra. showStorageLinkPrompt shows a confirmation whose answer goes to
 * unlinkStorage, which clears the stored link only on an affirmative answer.
 */
package app.ui.dialog2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.core2.Preferences;
import app.error.ArchiveException;
import app.mime.VolumeInfo;
import app.res.Strings;

import nextapp.fx.ui.dir.StorageLinkActivity;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageUtil;

public class StorageLinkHelper {

    private static void unlinkStorage(Context context, VolumeInfo storageBase, boolean affirmative) {
        // Only a confirmed answer clears the link, by storing null for this volume; a failure is
        // shown using the exception's description.
        if(affirmative) {
            try {
                Preferences.getInstance(context).setStorageAccessLink(storageBase, null);
            } catch (ArchiveException e) {
                MessageUtil.showErrorText(context, e.describe(context));
            }
        }
    }

    public static void startStorageLink(Activity activity, VolumeInfo storageBase) {
        Intent i = new Intent(activity, StorageLinkActivity.class);
        i.putExtra("nextapp.fx.intent.extra.STORAGE_BASE", storageBase);
        // The result comes back to the activity's onActivityResult under request code 1008.
        activity.startActivityForResult(i, 1008);
    }

    public static void showStorageLinkPrompt(Context context, VolumeInfo storageBase, boolean linked) {
        int titleResourceId, positiveButtonResourceId, messageResourceId;
        // Both states share the title; only a linked volume gets the unlink action as its positive
        // button.
        if(linked) {
            titleResourceId = Strings.storageLinkTitle;
            positiveButtonResourceId = Strings.storageUnlinkAction;
            messageResourceId = Strings.storageLinkMessageLinked;
        } else {
            titleResourceId = Strings.storageLinkTitle;
            positiveButtonResourceId = 0;
            messageResourceId = Strings.storageLinkMessageUnlinked;
        }
        // The callback receives the user's answer, and unlinkStorage acts only when that answer is
        // affirmative.
        DialogUtil.showConfirmation(context, titleResourceId, messageResourceId, positiveButtonResourceId,
                affirmative -> unlinkStorage(context, storageBase, affirmative));
    }

}
