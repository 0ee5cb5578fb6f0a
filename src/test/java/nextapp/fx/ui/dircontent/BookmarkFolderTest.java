/*
 * Bookmarks the Alpha folder through the overflow menu's bookmark action and checks that the
 * bookmark store holds its absolute path as the subtitle. The test then goes back to the home
 * screen and opens the bookmark there, which must list Alpha's content again.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bookmark2.BookmarkStore;
import nextapp.fx.ui.widget.ListItemView;

/** A folder bookmarked from its window. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkFolderTest {

    @Test
    public void itShowsOnTheHomeScreenAndOpensThatFolder() throws Exception {
        Browser b = new Browser().tree().start();
        b.cell("Alpha").performClick();
        b.expect("Deep", "inner.txt");
        b.button("action_overflow").performClick();
        b.idle();
        b.button("action_bookmark").performClick();
        b.idle();
        b.click("Action confirm");
        // Takes the first stored bookmark, which must be the one just added.
        bookmarks.Bookmark stored = new BookmarkStore(RuntimeEnvironment.getApplication()).listAll().iterator().next();
        assertEquals(new File(b.root, "Alpha").getAbsolutePath(), stored.getSubtitle());

        // Two backs leave Alpha and then the storage listing, reaching the home screen.
        b.back();
        b.back();
        b.waitFor("the bookmark on the home screen", () -> homeItem(b, "Alpha") != null);
        homeItem(b, "Alpha").performClick();
        b.expect("Deep", "inner.txt");
    }

    /** The home screen's item of this title. */
    private static View homeItem(Browser b, String title) {
        // Only shown list items are searched, and String.valueOf turns each title into text for
        // the comparison.
        for (ListItemView item : b.all(ListItemView.class)) {
            if (title.equals(String.valueOf(item.getTitle()))) {
                return item;
            }
        }
        return null;
    }
}
