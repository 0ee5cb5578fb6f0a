package app.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ui.action.ActionType;

/** A bookmark edited from the home screen. */
@RunWith(RobolectricTestRunner.class)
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
        s.click(s.last(IconPickerView.class));
        s.click(s.tagged("folder_music"));
        s.click(s.last(ColorSelectorView.class));
        s.click("Bookmark color green");
        // "New group" (the second choice) opens the group's own dialog.
        s.last(Spinner.class).setSelection(1);
        s.idle();
        s.all(EditText.class).get(2).setText("Media");
        s.click("Action confirm");
        s.click("Action confirm");
        s.waitFor("the group in place of the bookmark", () -> s.find("Media") != null && s.find("Tunes") == null);

        s.restart();
        s.click("Media");
        s.waitFor("the renamed bookmark in the group's menu", () -> s.find("Renamed") != null);
        bookmarks.Bookmark group = s.store().listGroups().iterator().next();
        bookmarks.Bookmark edited = s.store().listChildren(group.getTimestamp(), false, false).iterator().next();
        assertEquals("folder_music", edited.getLabel());
        assertEquals("XY", edited.getSummary());
        assertEquals(BookmarkIcons.BookmarkColor.DEFAULT_GREEN.spec, edited.getDetail());
        assertNull(s.find("Tunes"));
    }
}
