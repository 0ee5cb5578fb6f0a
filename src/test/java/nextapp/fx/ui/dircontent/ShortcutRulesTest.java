/*
 * Drives the explorer under Robolectric to check three shortcut rules. When the launcher reports
 * that pinning is unsupported, the folder bookmark dialog and the file selection dialog both show
 * a notice and pin nothing. A file shortcut pinned with an app chosen in its dialog names that
 * app's component and carries a view action. An explorer intent pointing at a folder that does not
 * exist opens on the home screen. Each test builds its own Browser, and the helper below reads the
 * application's ShortcutManager, whose Robolectric shadow both takes the support switch and
 * records pins.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nextapp.fx.OpenKit;
import nextapp.fx.ui.ExplorerActivity;

/** Shortcuts where the launcher pins none, to an app chosen for a file, and to a folder since removed. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutRulesTest {

    /**
     * The same application-wide manager is used to turn support off and to read back what was
     * pinned.
     */
    private ShortcutManager shortcuts() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }

    @Test
    public void withoutPinnedShortcutsTheDialogsSaySoAndPinNothing() throws Exception {
        // Turned off before any dialog opens, so every pin request below meets an unsupported
        // launcher.
        shadowOf(shortcuts()).setIsRequestPinShortcutSupported(false);
        Browser b = new Browser().tree().start();
        // Opening Alpha and seeing its content first makes the bookmark action apply to that
        // folder rather than the root.
        b.cell("Alpha").performClick();
        b.expect("Deep", "inner.txt");
        b.button("action_overflow").performClick();
        b.idle();
        b.button("action_bookmark").performClick();
        b.idle();
        b.click("Tab shortcut");
        assertNotNull(b.find("Shortcuts not supported"));
        // The notice is still there after confirming, so confirming did not pin anything.
        b.click("Action confirm");
        assertNotNull(b.find("Shortcuts not supported"));
        // Cancelling and going back returns to the root, whose listing is awaited before a file is
        // long-clicked.
        b.click("Action cancel");
        b.back();

        b.waitFor("the storage's listing", () -> b.find("apple.txt") != null);
        b.cell("apple.txt").performLongClick();
        b.idle();
        b.button("action_overflow").performClick();
        b.idle();
        // From a file selection, this item leads to the pin request, which yields the error text
        // because pinning is off.
        b.click("Bookmark label");
        assertNotNull(b.find("Error shortcut not supported"));
        // Neither the folder path nor the file path left a pinned shortcut.
        assertTrue(shortcuts().getPinnedShortcuts().isEmpty());
    }

    @Test
    public void aFileShortcutOpensWithTheAppChosenInItsDialog() throws Exception {
        // Registers an app that accepts view intents for text/plain content URIs, so it is offered
        // in the shortcut dialog's app list.
        ComponentName notes = OpenKit.installApp("com.example.notes", "Notes", OpenKit.viewFilter("content", "text/plain"));
        Browser b = new Browser().tree().start();
        b.cell("apple.txt").performLongClick();
        b.idle();
        b.button("action_overflow").performClick();
        b.idle();
        b.click("Bookmark label");
        b.click("Bookmark action open with");
        // The app list fills in asynchronously, hence the wait before tapping the entry.
        b.waitFor("the apps", () -> b.find("Notes") != null);
        b.click("Notes");
        b.click("Action confirm");
        // Pinning is supported here by default, so the confirm is expected to have pinned at least
        // one shortcut.
        Intent shortcut = shortcuts().getPinnedShortcuts().get(0).getIntent();
        // The shortcut names the chosen app's component outright instead of leaving the choice to
        // the system.
        assertEquals(notes, shortcut.getComponent());
        assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
    }

    @Test
    public void aShortcutToAFolderSinceRemovedStartsAtTheHomeScreen() {
        Browser b = new Browser();
        // The license is marked accepted directly because this test launches the activity itself
        // instead of calling start().
        b.settings().markLicenseAccepted();
        // The same action and path extra a pinned folder shortcut carries, pointing at Gone under
        // the browser root, which is never created.
        Intent shortcut = new Intent("nextapp.fx.intent.action.OPEN_LOCAL")
                .setClassName(RuntimeEnvironment.getApplication(), ExplorerActivity.class.getName())
                .putExtra("nextapp.fx.intent.extra.PATH", new File(b.root, "Gone").getAbsolutePath());
        b.activity = Robolectric.buildActivity(ExplorerActivity.class, shortcut).setup().get();
        // The phone storage label is what the home screen shows, so finding it means the missing
        // path fell back there.
        b.waitFor("the home screen", () -> b.find("Label storage phone") != null);
        b.idle();
        assertNotNull(b.find("Label storage phone"));
    }
}
