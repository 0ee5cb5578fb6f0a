/*
 * Runs ItemOpener.open on files freshly written to the test device's storage and checks what it
 * starts. With the editor preference on, a text file goes straight to the editor activity with its
 * catalog entry attached. A blocked executable, a video with no player, and an image with the
 * internal viewer off start nothing and show the open actions instead. Each test hosts the opener
 * in a plain Activity, so the intents it starts can be read off that activity's shadow.
 */
package app.ui.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;

import app.res.Strings;
import node.FileNode;
import nextapp.fx.FX;
import nextapp.fx.OpenKit;
import nextapp.fx.TestDevice;
import nextapp.fx.dirimpl.file.FileEntries;
import nextapp.fx.dirimpl.file.FileEntryCatalog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The opener's rules beside the tap's own paths: settings, blocked types, media with no player. */
@RunWith(RobolectricTestRunner.class)
public class ItemOpenerTest {

    private final FX app = (FX) RuntimeEnvironment.getApplication();
    private Activity activity;
    private File storage;

    @Before
    public void start() {
        // Storage is mounted first, so the files that open() writes land on a volume before the
        // host activity starts.
        storage = TestDevice.storage();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void textOpensTheEditorWhenSetSo() throws Exception {
        // commit() writes the preference at once, so the value is stored before ItemOpener reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("textViewerUseEditor", true).commit();
        open("notes.txt");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("nextapp.fx.ui.textedit.EditorActivity", started.getComponent().getClassName());
        assertEquals(new File(storage, "notes.txt"),
                ((FileEntryCatalog) started.getParcelableExtra("nextapp.fx.intent.extra.ITEM")).getFile());
    }

    @Test
    public void blockedTypesMediaWithoutPlayerAndImagesWithTheViewerOffShowTheOpenActions() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("imageViewerUseInternal", false).commit();
        // All three files share one host activity; each pass takes the DetailsActivity intent it
        // caused, so the next pass's null checks see only its own file.
        for (String name : new String[] {"setup.exe", "movie.mp4", "photo.png"}) {
            open(name);
            // Opening goes through the main looper, so the test waits until the text Strings.va
            // formatted with the file name appears.
            OpenKit.await(() -> OpenKit.texts().contains(app.getString(Strings.va, name)) ? true : null);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(shadowOf(app).getNextStartedService());
            // Clicking the Strings.Fa row is the one action whose result is checked: it must start
            // the details screen.
            OpenKit.clickText(app.getString(Strings.Fa));
            assertEquals("nextapp.fx.ui.details.DetailsActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private void open(String name) throws Exception {
        File file = OpenKit.write(new File(storage, name), "content of " + name);
        // Only the activity and the file's node are given; the other arguments are null or 0.
        ItemOpener.open(activity, (FileNode) FileEntries.getEntryForPath(app, file.getAbsolutePath()), null, null, null, 0);
    }
}
