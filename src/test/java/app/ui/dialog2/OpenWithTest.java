/*
 * Exercises OpenWithDialog.showOpenAction against other apps installed in Robolectric's package
 * manager. Each test writes a file and shows the dialog through show(), which waits for the
 * Strings.Fa row so the list is known to be filled, and then reads or clicks texts. Choosing
 * another type through Strings.T0 must rebuild the list with that type's apps and the Strings.Ja
 * row. An app that filters only file: URIs stays listed but is not started. A video lists another
 * app's player but not the Strings.Ka row, and a .gz file gets the Strings.Da row.
 */
package app.ui.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.List;

import app.res.Strings;
import node.FileNode;
import nextapp.fx.FX;
import nextapp.fx.OpenKit;
import nextapp.fx.TestDevice;
import nextapp.fx.dirimpl.file.FileEntries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The open-with dialog's rules: another type chosen, apps that take only file URIs, no media player of its own. */
@RunWith(RobolectricTestRunner.class)
public class OpenWithTest {

    private final FX app = (FX) RuntimeEnvironment.getApplication();
    private Activity activity;
    private File storage;

    @Before
    public void start() {
        storage = TestDevice.storage();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void openAsAnotherTypeListsItsViewersAndApps() throws Exception {
        OpenKit.installApp("com.example.gallery", "Gallery", OpenKit.viewFilter("content", "image/*"));
        List<String> first = show("scan.dat");
        assertFalse(first.contains("Gallery"));
        assertFalse(first.contains(app.getString(Strings.Ja)));

        OpenKit.clickText(app.getString(Strings.T0));
        OpenKit.clickText("image/*");
        OpenKit.await(() -> OpenKit.texts().contains("Gallery") ? true : null);
        assertTrue(OpenKit.texts().contains(app.getString(Strings.Ja)));
        OpenKit.clickText("Gallery");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.gallery", sent.getComponent().getPackageName());
        // The intent's data is a content: URI opened through the app's resolver; reading back the
        // written text proves it points at scan.dat.
        assertEquals("content of scan.dat", OpenKit.read(app.getContentResolver().openInputStream(sent.getData())));
    }

    @Test
    public void appsTakingOnlyFileUrisAreListedButNotStarted() throws Exception {
        // The filter takes only the file scheme, so a content: intent for notes.txt does not match
        // it, yet the app must still be listed.
        OpenKit.installApp("com.example.old", "Old editor", OpenKit.viewFilter("file", "text/plain"));
        show("notes.txt");
        OpenKit.clickText("Old editor");
        // A click on that app starts no activity; the dialog shows the Strings.Pa text instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        OpenKit.await(() -> OpenKit.texts().contains(app.getString(Strings.Pa)) ? true : null);
    }

    @Test
    public void mediaOffersAnotherAppsPlayerButNoneOfItsOwn() throws Exception {
        OpenKit.installApp("com.example.player", "Player", OpenKit.viewFilter("content", "video/*"));
        List<String> texts = show("clip.mp4");
        assertTrue(texts.contains("Player"));
        // The media player row is offered only once an internal player registers; none does.
        assertFalse(texts.contains(app.getString(Strings.Ka)));
    }

    @Test
    public void aSingleFileArchiveCanBeExtracted() throws Exception {
        assertTrue(show("notes.txt.gz").contains(app.getString(Strings.Da)));
    }

    /** Shows the open-with dialog for a new file and waits for its list. */
    private List<String> show(String name) throws Exception {
        File file = OpenKit.write(new File(storage, name), "content of " + name);
        OpenWithDialog.showOpenAction(activity, (FileNode) FileEntries.getEntryForPath(app, file.getAbsolutePath()), null);
        // Returns the full text list only once Strings.Fa appears, so callers never check a
        // half-built list.
        return OpenKit.await(() -> OpenKit.texts().contains(app.getString(Strings.Fa)) ? OpenKit.texts() : null);
    }
}
