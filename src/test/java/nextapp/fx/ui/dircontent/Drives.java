/*
 * Sets up a drive whose files live in a temporary folder mounted as volume VOLUME, and drives the
 * explorer against it from the home screen. The constructor writes the drive's files, mounts them
 * and clears the storage registry. start opens the explorer, link adds the drive through the
 * folder picker, homeAction runs one of a home item's long-press actions, and restart waits for
 * the links to be stored, finishes the activity and clears the registry before starting again.
 * start must run before link, homeAction or restart, since they use the activity it sets.
 */
package nextapp.fx.ui.dircontent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import app.res.Strings;
import nextapp.fx.StorageDocuments;
import nextapp.fx.dirimpl.storage.StorageRegistry;
import nextapp.fx.ui.ExplorerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A USB drive ("Stick", volume 1234-ABCD) served by the stand-in document provider, and the
 * explorer that links it: started at home, its folder picker answered as the user would.
 */
final class Drives {

    static final String VOLUME = "1234-ABCD";

    final Browser browser = new Browser();
    final File drive;

    Drives() throws IOException {
        drive = new File(Files.createTempDirectory("usb").toFile(), "Stick");
        new File(drive, "Photos").mkdirs();
        Files.write(new File(drive, "Photos/cat.jpg").toPath(), new byte[300]);
        Files.write(new File(drive, "notes.txt").toPath(), "notes".getBytes());
        StorageDocuments.install();
        StorageDocuments.mount(VOLUME, drive);
        // Cleared after mounting, so the first start reads the registry afresh, as a new process
        // would.
        newProcess();
    }

    /** What the app's process held in memory (the storage registry) is gone, as in a new process. */
    private static void newProcess() {
        // Sets both static fields to null by reflection; the names must match StorageRegistry's
        // own fields.
        ReflectionHelpers.setStaticField(StorageRegistry.class, "catalogMap", null);
        ReflectionHelpers.setStaticField(StorageRegistry.class, "storageEntries", null);
    }

    ExplorerActivity activity() {
        return browser.activity;
    }

    /** Starts the explorer behind its accepted licence and waits for the home screen. */
    Drives start() {
        browser.settings().markLicenseAccepted();
        // A MAIN intent with the licence already accepted goes straight to home, and the phone
        // storage label there shows it is ready.
        browser.activity = Robolectric.buildActivity(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        browser.waitFor("home screen", () -> browser.find("Label storage phone") != null);
        return this;
    }

    /**
     * Presses the home screen's USB item and picks the drive in the folder picker it starts
     * (OPEN_DOCUMENT_TREE for request 1006); the explorer opens the linked tree.
     */
    void link() {
        browser.click(activity().getString(Strings.home_usb_storage_title));
        ShadowActivity.IntentForResult picker = shadowOf(activity()).getNextStartedActivityForResult();
        assertNotNull("No folder picker started", picker);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The result is routed by this request code, so the explorer must have asked with 1006.
        assertEquals(1006, picker.requestCode);
        Uri tree = StorageDocuments.tree(VOLUME);
        // The reply carries the tree URI with read, write and persistable grants, so the explorer
        // can keep the link.
        shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        browser.waitFor("the drive's listing", () -> browser.content() != null && !browser.cells().isEmpty());
    }

    /** Whether the home screen shows an item with this title. */
    boolean onHome(String title) {
        return browser.find(title) != null;
    }

    /**
     * The app starts again in a new process: the explorer is closed, and the app's files stay.
     */
    void restart() {
        // The store is written off the main thread: wait until it holds what the registry holds.
        File store = new File(RuntimeEnvironment.getApplication().getDir("Storage", 0), "Storage.xml");
        // linked is read once, before the wait: the store must exist and name the volume when the
        // registry has catalogs, and must not name it when there are none.
        boolean linked = StorageRegistry.getCatalogs().length > 0;
        browser.waitFor("the links stored", () -> linked == (store.exists() && read(store).contains(VOLUME)));
        // The activity is finished and memory cleared only after the store matches, so the new
        // start cannot read a store that has not been written yet.
        browser.activity.finish();
        browser.idle();
        newProcess();
        start();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // An unreadable store counts as not naming the volume, so the wait polls again.
            return "";
        }
    }

    /** Long-presses the home item and presses one of the actions offered. */
    void homeAction(String title, int actionLabel) {
        View item = browser.find(title);
        // Climbs from the title's view to its nearest long-clickable ancestor, which takes the
        // long press.
        while (!item.isLongClickable()) {
            item = (View) item.getParent();
        }
        item.performLongClick();
        browser.idle();
        browser.click(activity().getString(actionLabel));
    }
}
