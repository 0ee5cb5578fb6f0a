/*
 * Long-presses a text file to select it, presses the selection's open-with badge, and checks that
 * the built-in viewers and a test app registered for text/plain are both offered. Picking the app
 * must send ACTION_VIEW to its package with a read grant and a Uri that resolves to the file's
 * bytes.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;

import app.res.Strings;
import app.ui.action.ActionBadgeView;
import nextapp.fx.OpenKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open with: the badge of a selected file lists the built-in viewers and the apps for its type. */
@RunWith(RobolectricTestRunner.class)
public class OpenWithBadgeTest {

    @Test
    public void openWithListsViewersAndAppsAndStartsTheChoiceWithAReadableUri() throws Exception {
        Browser b = new Browser();
        OpenKit.write(new File(b.root, "notes.txt"), "some notes");
        // The app is registered with a view filter for the content scheme and the type text/plain,
        // which is the type the sent intent must carry.
        OpenKit.installApp("com.example.notes", "Notes", OpenKit.viewFilter("content", "text/plain"));
        b.start();
        b.expect("notes.txt");
        b.cell("notes.txt").performLongClick();
        b.idle();
        openWithBadge(b).performClick();
        b.waitFor("the apps", () -> b.find("Notes") != null);
        // Text viewer, editor, binary viewer and details.
        for (int label : new int[] {Strings.Oa, Strings.Na, Strings.Ea, Strings.Fa}) {
            assertNotNull(b.find(b.activity.getString(label)));
        }

        b.click("Notes");
        Intent sent = shadowOf(b.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("com.example.notes", sent.getComponent().getPackageName());
        assertEquals("text/plain", sent.getType());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("some notes", OpenKit.read(b.activity.getContentResolver().openInputStream(sent.getData())));
    }

    /** The selected cell's open-with badge (the one beside its details badge). */
    private static View openWithBadge(Browser b) throws ReflectiveOperationException {
        // The private field openWithBadge is read by reflection from the first ActionBadgeView in
        // the window, so renaming that field breaks the test here.
        Field badge = ActionBadgeView.class.getDeclaredField("openWithBadge");
        badge.setAccessible(true);
        return (View) badge.get(b.all(ActionBadgeView.class).get(0));
    }
}
