/*
 * Edits a bookmark through its dialog on the home screen, then checks the result after a restart,
 * both in the store and in the drawn icon. Native graphics mode makes Robolectric rasterise
 * drawables, so the pixel colours read back are real.
 */
package app.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ui.action.ActionType;

/** A bookmark edited from the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkEditTest {

    @Test
    public void theNameIconOverlayColourAndANewGroupShowOnTheHomeScreenAfterARestart() {
        BookmarkScreen s = new BookmarkScreen();
        s.folder("Music", "Tunes", null);
        s.start();
        s.longClick("Tunes");
        s.click(s.activity.getString(ActionType.EDIT.labelResource));

        List<EditText> fields = s.all(EditText.class); // the name and the overlay label
        fields.get(0).setText("Renamed");
        fields.get(1).setText("XY");
        // Opens the edit dialog's icon picker and then picks the icon tagged folder_music.
        s.click(s.last(IconPickerView.class));
        s.click(s.tagged("folder_music"));
        s.click(s.last(ColorSelectorView.class));
        s.click("Bookmark color green");
        // "New group" (the second choice) opens the group's own dialog.
        s.last(Spinner.class).setSelection(1);
        s.idle();
        // The third text field belongs to the group dialog opened above the edit dialog, since
        // windows are listed topmost last.
        s.all(EditText.class).get(2).setText("Media");
        // The first confirm closes the group dialog, which holds the topmost match; the second
        // confirms the edit.
        s.click("Action confirm");
        s.click("Action confirm");
        s.waitFor("the group in place of the bookmark", () -> s.find("Media") != null && s.find("Tunes") == null);

        // The restart shows that the changes were stored, not just shown.
        s.restart();
        s.click("Media");
        s.waitFor("the renamed bookmark in the group's menu", () -> s.find("Renamed") != null);
        // The store holds one group, so the first is the new one; its timestamp identifies its
        // children.
        bookmarks.Bookmark group = s.store().listGroups().iterator().next();
        bookmarks.Bookmark edited = s.store().listChildren(group.getTimestamp(), false, false).iterator().next();
        // The label holds the chosen icon name, the summary holds the overlay text, and the detail
        // holds the colour spec.
        assertEquals("folder_music", edited.getLabel());
        assertEquals("XY", edited.getSummary());
        assertEquals(BookmarkIcons.BookmarkColor.DEFAULT_GREEN.spec, edited.getDetail());
        assertNull(s.find("Tunes"));
        // Its icon there: the music folder's (a magenta placeholder) under the label on green.
        BookmarkView shown = null;
        for (BookmarkView view : s.all(BookmarkView.class)) {
            // Keeps the last view titled Renamed.
            shown = "Renamed".equals(String.valueOf(view.getTitle())) ? view : shown;
        }
        Set<Integer> drawn = colours(shown.getIcon());
        assertTrue(drawn.contains(0xffd657db));
        assertTrue(drawn.contains(0xff007f00));
    }

    /** The colours the drawable draws at 96 px. */
    private static Set<Integer> colours(Drawable icon) {
        // ARGB_8888 makes getPixel return exact ARGB values to compare against the constants.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 96, 96);
        icon.draw(new Canvas(bitmap));
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        return colours;
    }
}
