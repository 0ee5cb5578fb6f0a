/*
 * Pins shortcuts through the explorer's own UI, reads the single pinned intent back from the
 * ShortcutManager, then destroys the explorer and launches what the intent names, as a launcher
 * would. The folder test expects the new explorer to open straight inside the folder. The file
 * test checks the view intent's URI and type, that the package manager resolves it to the text
 * viewer, and that the viewer shows the file's text. The explorer's controller is kept in a field
 * so the first activity can be torn down before the second launch.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.viewer.TextViewerActivity;

/**
 * Launcher shortcuts pinned from the folder view, and started as the launcher (Robolectric's
 * ShortcutManager) starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    /**
     * Its root is usable before start(), so files written there in a test appear in the first
     * listing.
     */
    private final Browser b = new Browser();
    /**
     * Set by start() and used to pause, stop and destroy the first explorer before launching from
     * the shortcut.
     */
    private ActivityController<ExplorerActivity> explorer;

    /** Browser.start(), keeping the activity's controller. */
    private void start() {
        // Marked accepted so the explorer does not stop at the license screen.
        b.settings().markLicenseAccepted();
        explorer = Robolectric.buildActivity(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        b.activity = explorer.get();
        // Opens phone storage from the home screen, then waits until the listing has cells.
        b.click("Label storage phone");
        b.waitFor("listing", () -> b.content() != null && !b.cells().isEmpty());
    }

    private Intent pinnedIntent() {
        List<ShortcutInfo> pinned = b.activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one pin is required, so a missing or duplicate pin fails here rather than in a
        // later assertion.
        assertEquals(1, pinned.size());
        return pinned.get(0).getIntent();
    }

    @Test
    public void aFolderPinnedFromItsBookmarkDialogOpensInTheExplorer() throws Exception {
        // The tree is made before start() so Alpha and its content exist when the listing loads.
        b.tree();
        start();
        b.cell("Alpha").performClick();
        b.expect("Deep", "inner.txt");
        b.button("action_overflow").performClick();
        b.idle();
        b.button("action_bookmark").performClick();
        b.idle();
        // The shortcut tab of the bookmark dialog pins the folder currently shown.
        b.click("Tab shortcut");
        b.click("Action confirm");
        Intent shortcut = pinnedIntent();
        assertEquals("nextapp.fx.intent.action.OPEN_LOCAL", shortcut.getAction());
        // The folder travels as an absolute path in the explorer's own extra.
        assertEquals(new File(b.root, "Alpha").getAbsolutePath(), shortcut.getStringExtra("nextapp.fx.intent.extra.PATH"));

        // The first explorer is destroyed so the new one starts from the shortcut intent alone.
        explorer.pause().stop().destroy();
        b.activity = Robolectric.buildActivity(ExplorerActivity.class, shortcut).setup().get();
        // The new explorer shows Alpha's content without any navigation.
        b.expect("Deep", "inner.txt");
    }

    @Test
    public void aFilePinnedFromTheSelectionOpensInTheViewer() throws Exception {
        // Written before start() so the first listing holds it without a refresh.
        File notes = new File(b.root, "notes.txt");
        try (Writer out = new FileWriter(notes)) {
            out.write("some notes");
        }
        start();
        b.cell("notes.txt").performLongClick();
        b.idle();
        b.button("action_overflow").performClick();
        b.idle();
        // From a file selection the bookmark item pins a shortcut to that file.
        b.click("Bookmark label");
        b.click("Action confirm");
        Intent shortcut = pinnedIntent();
        assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
        // The shortcut carries a file URI and a text/plain type rather than the explorer's own
        // action.
        assertEquals(Uri.fromFile(notes), shortcut.getData());
        assertEquals("text/plain", shortcut.getType());

        explorer.pause().stop().destroy();
        List<String> takers = new ArrayList<>();
        // Resolves the intent the way a launcher would, collecting the activity names so a failure
        // message lists every match.
        for (ResolveInfo info : b.activity.getPackageManager().queryIntentActivities(shortcut, 0)) {
            takers.add(info.activityInfo.name);
        }
        assertTrue(takers.toString(), takers.contains(TextViewerActivity.class.getName()));
        // Launched directly with the shortcut intent; the viewer then shows the file's content.
        Robolectric.buildActivity(TextViewerActivity.class, shortcut).setup();
        b.waitFor("the file's text", () -> b.find("some notes") != null);
    }
}
