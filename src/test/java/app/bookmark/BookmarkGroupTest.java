/*
 * Drives the home screen through BookmarkScreen. It checks that a group's menu opens a child's
 * folder, that a drag reorder survives a restart, and that removal waits for confirmation.
 */
package app.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nextapp.maui.ui.dataview.TouchImageView;
import ui.action.ActionType;

/** Groups, order and removal of the bookmarks on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkGroupTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own screen.
     */
    private final BookmarkScreen s = new BookmarkScreen();

    @Test
    public void aGroupOpensItsMenuOfChildrenWhichOpenTheirFolders() throws IOException {
        bookmarks.Bookmark group = s.group("Media");
        s.folder("Music", "Tunes", group);
        s.folder("Movies", "Films", group);
        // A file in the folder gives the listing a text to wait for.
        new File(s.root, "Music/song.mp3").createNewFile();
        s.start();
        s.click("Media");
        // The children are listed in the order they were added.
        assertEquals(List.of("Tunes", "Films"), shown("Tunes", "Films"));
        s.click("Tunes");
        s.waitFor("the folder's listing", () -> s.find("song.mp3") != null);
    }

    @Test
    public void aDragReordersTheBookmarks() {
        s.folder("A", "First", null);
        s.folder("B", "Second", null);
        s.folder("C", "Third", null);
        s.start();
        s.longClick("First");
        s.click(s.activity.getString(ActionType.REARRANGE.labelResource));
        // The first two handles belong to First and Second; dropping First on the lower part of
        // Second moves it below Second.
        List<TouchImageView> handles = s.all(TouchImageView.class);
        s.drag(handles.get(0), handles.get(1));
        s.click("Action confirm");
        s.waitFor("the new order", () -> shown("First", "Second", "Third").equals(List.of("Second", "First", "Third")));

        s.restart();
        assertEquals(List.of("Second", "First", "Third"), shown("First", "Second", "Third"));
    }

    @Test
    public void aBookmarkIsRemovedAfterConfirming() {
        s.folder("A", "First", null);
        s.start();
        s.longClick("First");
        s.click(s.activity.getString(ActionType.REMOVE.labelResource));
        // Cancelling the first time must keep the bookmark; only the second, confirmed removal
        // deletes it.
        s.click("Action cancel");
        s.longClick("First");
        s.click(s.activity.getString(ActionType.REMOVE.labelResource));
        s.click("Action confirm");
        s.waitFor("the bookmark gone", () -> s.find("First") == null);
        // The store is empty too, so the removal reached storage and not just the screen.
        assertTrue(s.store().listAll().isEmpty());
    }

    /** These texts in their order on the screen. */
    private List<String> shown(String... texts) {
        List<String> shown = new ArrayList<>();
        for (String text : s.texts()) {
            // Texts not asked for are skipped, and repeated texts are kept as often as they show.
            if (List.of(texts).contains(text)) {
                shown.add(text);
            }
        }
        return shown;
    }
}
