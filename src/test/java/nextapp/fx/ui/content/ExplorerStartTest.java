/*
 * Drives the explorer's first start under Robolectric through the licence dialog and then the home
 * screen. Explorer.start(false) is used where the dialog must appear, and Explorer.startAtHome
 * where it must not. Outcomes are read from ShadowDialog, from the intents queued on the
 * activity's shadow, and from the Preferences singleton, which carries the accepted licence from
 * one start to the next.
 */
package nextapp.fx.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core2.Preferences;
import app.dialog.LicenseDialog;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import app.res.Strings;
import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.ui.ExplorerActivity;

/** Job 1: the first start shows the licence dialog; accepting it shows the home screen, declining leaves. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerStartTest {

    @Test
    public void acceptingTheLicenceShowsStorageAndUtilities() {
        ExplorerActivity activity = Explorer.start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The same dialog instance is checked again after the click, so it must be the showing
        // licence dialog before anything is pressed.
        assertTrue(dialog instanceof LicenseDialog && dialog.isShowing());

        Explorer.click(activity.getString(Strings.license_accept));

        assertFalse(dialog.isShowing());
        // Acceptance is persisted in Preferences, which is what lets a later start skip the dialog
        // (anAcceptedLicenceIsNotAskedAgain).
        assertTrue(Preferences.getInstance(activity).isLicenseAccepted());
        assertFalse(activity.isFinishing());
        // Every volume of this device, then every utility shown at first (those of flag 2 only once chosen: HomeCustomizeTest).
        for (VolumeInfo volume : StorageVolumes.getInstance(activity).getAllVolumes()) {
            String label = new FileCatalog(activity, volume).getLabel(activity);
            // waitFor polls rather than finding once, so a storage label that appears only after
            // pending work still passes; on failure the message lists every visible text.
            assertTrue(label + " in " + Explorer.texts(), Explorer.waitFor(() -> Explorer.find(label) != null));
        }
        for (int title : new int[] {Strings.home_recent_title, Strings.homeItemCleanTitle}) {
            // Unlike the volume labels, these two titles must already be present without waiting.
            assertTrue(activity.getString(title), Explorer.find(activity.getString(title)) != null);
        }
    }

    @Test
    public void decliningAsksToUninstallAndLeavingTheDialogFinishes() {
        ExplorerActivity activity = Explorer.start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();

        Explorer.click(activity.getString(Strings.license_decline));

        // Declining queues an uninstall request for this package; it is read from the shadow's
        // list of started activities rather than actually run.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), uninstall.getData());
        // The user stays on the dialog until the app is gone; leaving it without accepting ends the activity.
        assertTrue(dialog.isShowing());
        // Cancelling stands for the user leaving the dialog; idle runs the posted work so that the
        // finishing state can be seen.
        dialog.cancel();
        Explorer.idle();
        assertTrue(activity.isFinishing());
        assertFalse(Preferences.getInstance(activity).isLicenseAccepted());
    }

    @Test
    public void anAcceptedLicenceIsNotAskedAgain() {
        Explorer.startAtHome();
        // With the licence already accepted, no dialog is created at all during the start.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
