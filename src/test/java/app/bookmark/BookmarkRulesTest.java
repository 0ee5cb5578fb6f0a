/*
 * Checks the store after a group is removed, and the screen after opening a bookmark whose folder
 * was deleted.
 */
package app.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ui.action.ActionType;

/** What removing a group and a missing folder do to the bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkRulesTest {

    private final BookmarkScreen s = new BookmarkScreen();

    @Test
    public void removingAGroupRemovesTheBookmarksInIt() {
        bookmarks.Bookmark group = s.group("Media");
        s.folder("Music", "Tunes", group);
        s.folder("A", "First", null);
        s.start();
        s.longClick("Media");
        s.click(s.activity.getString(ActionType.REMOVE.labelResource));
        s.click("Action confirm");
        s.waitFor("the group gone", () -> s.find("Media") == null);
        // The remaining bookmark is the top-level one; getPath holds its shown name.
        assertEquals("First", s.store().listAll().iterator().next().getPath());
        assertEquals(1, s.store().listAll().size());
        // No child is left under the group's timestamp.
        assertEquals(0, s.store().countChildren(group.getTimestamp()));
    }

    @Test
    public void aBookmarkWhoseFolderIsGoneSaysSoWhenOpened() {
        s.folder("Gone", "Gone", null);
        // folder() made the directory, so deleting it after the bookmark is stored leaves a
        // bookmark to a missing folder.
        new File(s.root, "Gone").delete();
        s.start();
        s.click("Gone");
        s.waitFor("the message", () -> s.find("Error location unavailable") != null);
        // The home screen stays in place behind the message.
        assertNotNull(s.find("Home recent title"));
    }
}
