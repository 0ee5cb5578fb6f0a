/*
 * Checks the home screen's recent-files list. It builds files with modification times relative to
 * the current clock, then reads the list on screen before and after filtering it by file type.
 */
package nextapp.fx.ui.search;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nextapp.fx.Screens;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RecentFilesTest {

    @Test
    public void listsFilesModifiedWithinTheMonthNewestFirstFilteredByType() throws Exception {
        Searcher s = new Searcher().tree();
        // One day in milliseconds: 24 × 3,600,000 = 86,400,000.
        long day = 24 * 3600_000L;
        long now = System.currentTimeMillis();
        s.file("Recent/week.txt", 10, now - 7 * day);
        // One hour old (day / 24), so it is the newest file and comes first.
        s.file("Recent/new.png", 10, now - day / 24);
        // The file sits in a subfolder and still appears, so the list covers nested folders.
        s.file("Recent/Old/fortnight.jpg", 10, now - 14 * day);
        // Forty days old, so it must be left out of every list below.
        s.file("Recent/old.txt", 10, now - 40 * day);

        // start() is not used because the recent list opens from the home screen, not from a
        // folder listing.
        s.activity = Screens.startExplorer();
        s.waitFor("home screen", () -> s.label("Home recent title") != null);
        Screens.click("Home recent title");
        // Files only (no folders), of the last 744 hours; the tree's files are older.
        assertEquals(Arrays.asList("new.png", "week.txt", "fortnight.jpg"), s.results());

        // Each type filter replaces the previous one: the text filter below does not keep the
        // image filter.
        Screens.click("Type image");
        assertEquals(Arrays.asList("new.png", "fortnight.jpg"), s.results());
        Screens.click("Type text");
        assertEquals(Arrays.asList("week.txt"), s.results());
    }
}
