/*
 * Starts DetailsActivity directly with intents built in the test instead of going through the
 * explorer. start sends only a data URI, which may be null. The viewer case sends the item in the
 * NODE extra, resolved by CatalogFactory.resolveItem, together with the OPENED_FROM_VIEWER flag.
 * assertCloses checks that an error message stays up and holds the activity open until it is
 * confirmed.
 */
package nextapp.fx.ui.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dirlist.CatalogFactory;
import nextapp.fx.OpenKit;
import nextapp.fx.Screens;
import nextapp.fx.TestDevice;

/**
 * The screen's intent: the item comes from the NODE or ITEM extra, else from a file: URI; without
 * one the screen says so and closes when the message is dismissed. Opened from a viewer, its menu
 * leaves out open and open with.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsIntentTest {

    private static DetailsActivity start(Uri data) {
        // The explicit component is given by class name, and the intent has no extras, so only the
        // data URI can name the item.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), DetailsActivity.class.getName()).setData(data);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Idling after setup lets posted work run, so the tabs or the error message are showing
        // when start returns.
        Screens.idle();
        return details;
    }

    @Test
    public void aFileUriNamesTheItem() throws Exception {
        File notes = OpenKit.write(new File(TestDevice.storage(), "notes.txt"), "some notes");
        DetailsActivity details = start(Uri.fromFile(notes));
        DetailsScreen.waitFor("the tabs", () -> DetailsScreen.texts(details).contains("LABEL PATH"));
        // The path row shows the absolute path of the file behind the file: URI.
        assertEquals(notes.getAbsolutePath(), DetailsScreen.value(details, "LABEL PATH"));
    }

    @Test
    public void openedFromAViewerTheMenuOffersOnlyCopyPath() throws Exception {
        File notes = OpenKit.write(new File(TestDevice.storage(), "viewed.txt"), "some notes");
        // The item returned by resolveItem is cast to Parcelable so that it can travel as the NODE
        // extra.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), DetailsActivity.class.getName())
                .putExtra("nextapp.fx.intent.extra.NODE", (Parcelable) CatalogFactory.resolveItem(RuntimeEnvironment.getApplication(), notes.getAbsolutePath()))
                .putExtra("nextapp.fx.intent.extra.OPENED_FROM_VIEWER", true);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        DetailsScreen.openMenu(details);
        assertTrue(Screens.texts().contains("Menu item copy path"));
        assertFalse(Screens.texts().contains("Menu item open"));
        assertFalse(Screens.texts().contains("Menu item open with"));
    }

    @Test
    public void withoutAnItemItSaysSoAndCloses() {
        File missing = new File(TestDevice.storage(), "missing.txt");
        // No data gives "item not found"; a file: URI to a file that was never written gives "open
        // path" followed by that path.
        assertCloses(start(null), "Error item not found");
        assertCloses(start(Uri.fromFile(missing)), "Error open path " + missing.getAbsolutePath());
    }

    private static void assertCloses(DetailsActivity details, String message) {
        assertTrue(Screens.texts().contains(message));
        // While the message shows, the activity is still open; only confirming it finishes the
        // activity and removes the message.
        assertFalse(details.isFinishing());
        Screens.click("ACTION CONFIRM");
        assertTrue(details.isFinishing());
        assertFalse(Screens.texts().contains(message));
    }
}
