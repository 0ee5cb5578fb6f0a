package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bookmarks made from a folder's window. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkFolderTest {

    @Test
    public void aFolderBookmarkedFromItsWindowShowsOnTheHomeScreenAndOpensThatFolder() throws Exception {
        Browser b = new Browser().tree().start();
        b.cell("Alpha").performClick();
        b.expect("Deep", "inner.txt");
        b.button("action_overflow").performClick();
        b.idle();
        b.button("action_bookmark").performClick();
        b.idle();
        System.out.println(texts(b));
        b.click("Action confirm");
        b.back();
        b.back();
        System.out.println(texts(b));
        for (int i = 0; i < 20; i++) b.idle();
        System.out.println(texts(b));
        b.waitFor("the bookmark on the home screen", () -> b.find("Alpha") != null);
        b.click("Alpha");
        b.expect("Deep", "inner.txt");
    }

    static String texts(Browser b) {
        StringBuilder out = new StringBuilder();
        for (android.widget.TextView v : b.all(android.widget.TextView.class)) {
            out.append(v.getText()).append(" | ");
        }
        return out.toString();
    }
}
