/*
 * Each test links a tree through Drives, whose Browser then lists the tree's Photos and notes.txt.
 * Linking replaces the home screen's USB storage item with the drive named Stick, and that entry
 * survives a restart. Removing the drive through its home action brings the USB item back, and the
 * drive stays gone after a restart.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.res.Strings;
import nextapp.fx.StorageDocuments;
import ui.action.ActionType;

/** Job: a tree picked through the home screen's USB item becomes a storage catalog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageDocuments.Query.class)
public class LinkTreeTest {

    @Test
    public void aPickedTreeListsShowsOnHomeAndIsKeptAcrossRestarts() throws Exception {
        Drives drives = new Drives().start();
        drives.link();
        drives.browser.expect("Photos", "notes.txt");

        drives.browser.back();
        drives.browser.waitFor("the drive on home", () -> drives.onHome("Stick"));
        assertFalse(drives.onHome(drives.activity().getString(Strings.home_usb_storage_title)));

        // The restart checks that the link is stored, not merely held by the running screen.
        drives.restart();
        drives.browser.waitFor("the drive on home after a restart", () -> drives.onHome("Stick"));
        drives.browser.click("Stick");
        drives.browser.expect("Photos", "notes.txt");
    }

    @Test
    public void removingTheTreeDropsIt() throws Exception {
        Drives drives = new Drives().start();
        drives.link();
        drives.browser.back();
        drives.browser.waitFor("the drive on home", () -> drives.onHome("Stick"));

        drives.homeAction("Stick", ActionType.REMOVE.labelResource);
        drives.browser.waitFor("the drive gone", () -> !drives.onHome("Stick"));
        assertTrue(drives.onHome(drives.activity().getString(Strings.home_usb_storage_title)));

        drives.restart();
        // The drive is absent at once after the restart, with no wait.
        assertFalse(drives.onHome("Stick"));
    }
}
