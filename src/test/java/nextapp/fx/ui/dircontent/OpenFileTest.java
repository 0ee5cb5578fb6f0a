/*
 * Taps five files of different types in the folder view and checks where each one goes. Text and
 * image files open internal viewer activities and the package goes to the system installer. The
 * jar and the unknown type open an in-app list of open actions instead of starting an activity.
 * Started activities are taken from the Robolectric shadow's queue, so tap returns null when a tap
 * started none.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import app.res.Strings;
import nextapp.fx.OpenKit;
import nextapp.fx.dirimpl.file.FileEntryCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on a file in the folder view opens it with the viewer, installer or dialog its type asks for. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    /**
     * Shared by tap and assertItem, so it is set at the start of the test.
     */
    private Browser b;

    @Test
    public void tapOpensEachKindOfFileItsWay() throws Exception {
        b = new Browser();
        for (String name : new String[] {"notes.txt", "photo.png", "tool.jar", "app.apk", "blob.xyz"}) {
            OpenKit.write(new File(b.root, name), "content of " + name);
        }
        b.start();
        b.expect("app.apk", "blob.xyz", "notes.txt", "photo.png", "tool.jar");

        assertItem("notes.txt", tap("notes.txt"), "nextapp.fx.ui.viewer.TextViewerActivity");
        assertItem("photo.png", tap("photo.png"), "nextapp.fx.ui.viewer.image.InternalImageViewerActivity");

        // A package goes to the system installer, which reads it through the file provider.
        Intent install = tap("app.apk");
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the data Uri through the content resolver shows the installer can read the same
        // bytes that were written.
        assertEquals("content of app.apk", OpenKit.read(b.activity.getContentResolver().openInputStream(install.getData())));

        // An archive that is not browsed in place offers the extractor among its open actions.
        assertEquals(null, tap("tool.jar"));
        b.waitFor("open actions", () -> b.find(b.activity.getString(Strings.Da)) != null);
        b.click(b.activity.getString(Strings.Da));
        assertItem("tool.jar", shadowOf(b.activity).getNextStartedActivity(), "nextapp.fx.ui.viewer.ExtractorActivity");

        // A file of unknown type: the open actions, with the built-in viewers to choose from.
        assertEquals(null, tap("blob.xyz"));
        b.waitFor("open actions", () -> b.find(b.activity.getString(Strings.va, "blob.xyz")) != null);
        assertNotNull(b.find(b.activity.getString(Strings.Oa)));
        assertNotNull(b.find(b.activity.getString(Strings.Ea)));
    }

    /**
     * Taps the cell, lets the main looper run, and returns the next started activity, or null if
     * none was started.
     */
    private Intent tap(String name) {
        b.cell(name).performClick();
        b.idle();
        return shadowOf(b.activity).getNextStartedActivity();
    }

    private void assertItem(String name, Intent intent, String activity) {
        assertEquals(activity, intent.getComponent().getClassName());
        // The ITEM extra carries a FileEntryCatalog whose file must be the tapped one under the
        // Browser's root.
        assertEquals(new File(b.root, name), ((FileEntryCatalog) intent.getParcelableExtra("nextapp.fx.intent.extra.ITEM")).getFile());
    }
}
