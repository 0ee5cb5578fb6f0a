/*
 * Exercises settings export and import through the real screens under Robolectric. One test
 * exports a bookmark and a preference, changes both, imports the file and checks that the exported
 * values come back. One builds an archive whose entry climbs out of its folder and checks that the
 * import refuses it. One checks how back steps through the export and import dialogs, each reached
 * through openTools after the explorer has started.
 */
package app.config.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.bookmark2.BookmarkStore;
import app.mime.StorageVolumes;
import bookmarks.Bookmark;
import nextapp.fx.FX;
import nextapp.fx.Screens;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.fxsystem.MainPrefActivity;
import nextapp.fx.ui.fxsystem.pref.ScreenPrefActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfigTransferTest {

    /**
     * The application Robolectric creates is the app's own FX class, so the first test can call
     * its onCreate again to act as the restart.
     */
    private final FX app = (FX) RuntimeEnvironment.getApplication();

    @Test
    public void importBringsBackTheExportedBookmarksAndSettings() throws Exception {
        BookmarkStore store = new BookmarkStore(app);
        Bookmark bookmark = new Bookmark(Bookmark.LocationType.LOCAL);
        bookmark.setPath("Music");
        bookmark.setSubtitle("/sdcard/Music");
        store.save(bookmark);
        // Both values are saved before the export so the file holds "Music" and true; both are
        // then changed, and only the import can bring them back.
        setShowHidden(true);

        ExplorerActivity explorer = Screens.startExplorer();
        ScreenPrefActivity tools = openTools(explorer);
        Screens.click("Export settings");
        Screens.click("OK"); // the file name dialog offers FX_<date>.fxconfig on the primary storage
        File root = new File(StorageVolumes.getInstance(app).getPrimaryVolume().path);
        String[] exported = root.list((dir, name) -> name.startsWith("FX_") && name.endsWith(".fxconfig"));
        // Exactly one match means the export wrote a single FX_...fxconfig file, and its name is
        // what the import dialog is asked to click later.
        assertEquals(1, exported.length);

        bookmark.setPath("Songs");
        store.save(bookmark);
        setShowHidden(false);

        Screens.click("Import settings");
        Screens.click("Label storage phone");
        Screens.click(exported[0]);
        // Dismissing this message restarts the app: it ends the process, so the test stops here and
        // starts the application again as the restart would.
        assertTrue(Screens.texts().contains("Config restore complete message"));
        app.onCreate();

        List<String> names = new ArrayList<>();
        for (Bookmark b : new BookmarkStore(app).listAll()) {
            names.add(b.getPath());
        }
        // The import replaces the bookmarks, so only "Music" is left: "Songs" neither survives nor
        // sits beside it.
        assertEquals("[Music]", names.toString());
        // Reads the preferences file on disk, so the check sees what the import wrote there.
        String prefs = new String(Files.readAllBytes(new File(app.getApplicationInfo().dataDir,
                "shared_prefs/nextapp.fx_preferences.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(prefs, prefs.contains("<boolean name=\"fileShowHidden\" value=\"true\" />"));
    }

    @Test
    public void archiveReachingOutsideIsRefused() throws Exception {
        ExplorerActivity explorer = Screens.startExplorer();
        File root = new File(StorageVolumes.getInstance(app).getPrimaryVolume().path);
        // An entry named "../evil.txt" would land beside the folder it is unpacked into, not
        // inside it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "evil.fxconfig")))) {
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write(1);
            zip.closeEntry();
        }
        openTools(explorer);
        Screens.click("Import settings");
        Screens.click("Label storage phone");
        Screens.click("evil.fxconfig");
        assertEquals("Config restore failed", ShadowToast.getTextOfLatestToast());
        // The checks look for a READY file in the pending folder and for evil.txt in that folder's
        // parent, where the climbing entry would have ended up.
        File pending = app.getDir("ConfigPendingInstall", Context.MODE_PRIVATE);
        assertFalse(new File(pending, "READY").exists());
        assertFalse(new File(pending.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void backInTheSettingsFileDialogsStepsUpThenClosesThem() throws Exception {
        openTools(Screens.startExplorer());
        Screens.click("Export settings");
        Dialog export = ShadowDialog.getLatestDialog();
        // The first back only steps up to the storage list, so the dialog stays open.
        Screens.back(export);
        assertTrue(export.isShowing());
        assertTrue(Screens.texts().contains("Label storage phone"));
        // A second back, now at the storage list, closes the dialog.
        Screens.back(export);
        assertFalse(export.isShowing());

        Screens.click("Import settings");
        Dialog select = ShadowDialog.getLatestDialog();
        Screens.click("Label storage phone");
        // Import behaves the same: after a storage is chosen, back returns to the storage list
        // rather than closing.
        Screens.back(select);
        assertTrue(select.isShowing());
        assertTrue(Screens.texts().contains("Label storage phone"));
        Screens.back(select);
        assertFalse(select.isShowing());
    }

    private void setShowHidden(boolean show) {
        // commit writes synchronously, so the value is stored before the export reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("fileShowHidden", show).commit();
    }

    /** Settings, then the tools section (import and export). */
    private static ScreenPrefActivity openTools(ExplorerActivity explorer) {
        Screens.openDrawer(explorer);
        Screens.click("Settings");
        // startNext starts the settings screen the explorer asked for, as the system would, and
        // fails if another activity was requested.
        MainPrefActivity main = Screens.startNext(explorer, MainPrefActivity.class).get();
        Screens.click("Rc"); // the tools section (its title is a short-coded string)
        return Screens.startNext(main, ScreenPrefActivity.class).get();
    }
}
