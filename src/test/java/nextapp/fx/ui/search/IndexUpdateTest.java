/*
 * Opens the recent files listing and checks when the index sees a file made after it was built.
 * openRecentFiles makes one file a week old, backdates its folder and opens the listing, which
 * holds only that file. A file added later shows up either once it is reported to MediaIndexer or
 * once the listing is refreshed, never on a plain new query.
 */
package nextapp.fx.ui.search;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import index.MediaIndexer;
import nextapp.fx.Screens;

/**
 * Once built, the index answers a listing's new queries as it stands, until a change is reported
 * for a folder or the listing is refreshed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class IndexUpdateTest {

    private static Searcher openRecentFiles() throws Exception {
        Searcher s = new Searcher();
        // Dated seven days back so it is recent, yet older than the file the tests add later.
        s.file("Recent/week.txt", 10, System.currentTimeMillis() - 7 * 24 * 3600_000L);
        // An old folder: a file made in it later moves its date on by far more than the ten
        // seconds an update of the index looks for.
        s.dir("Recent", Searcher.date(2019, 1, 1));
        // The explorer is started directly rather than through start, and the recent listing is
        // reached from the home screen.
        s.activity = Screens.startExplorer();
        s.waitFor("home screen", () -> s.label("Home recent title") != null);
        Screens.click("Home recent title");
        // Checks the starting state that both tests build on.
        assertEquals(Arrays.asList("week.txt"), s.results());
        return s;
    }

    @Test
    public void aChangeTheFileLayerReportsIsIndexedForTheNextQuery() throws Exception {
        Searcher s = openRecentFiles();
        // As the app's file operations report a file they made.
        File made = s.file("Recent/new.txt", 10, System.currentTimeMillis());
        MediaIndexer.add(s.activity, made.getAbsolutePath(), false, false);
        // Picking the type again runs a new query against the index.
        Screens.click("Type all");
        assertEquals(Arrays.asList("new.txt", "week.txt"), s.results());
    }

    @Test
    public void refreshingTheListingUpdatesTheIndex() throws Exception {
        Searcher s = openRecentFiles();
        s.file("Recent/new.txt", 10, System.currentTimeMillis());
        Screens.click("Type all");
        // The unreported file is not listed: the index still answers as it stood.
        assertEquals(Arrays.asList("week.txt"), s.results());

        s.button("action_overflow").performClick();
        Screens.idle();
        Screens.click("Refresh label");
        // After the refresh the new file is listed, with the same query as before.
        assertEquals(Arrays.asList("new.txt", "week.txt"), s.results());
    }
}
