/*
 * Checks that a date range set on the search form is applied, at both of its ends, to the folders
 * walked in system storage.
 */
package nextapp.fx.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.res.Strings;
import nextapp.fx.Screens;

/** The search of a storage without an index walks its folders and applies the same criteria. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WalkSearchTest {

    @Test
    public void theWalkAppliesBothBoundsOfADateRange() throws Exception {
        Searcher s = new Searcher().tree();
        s.activity = Screens.startExplorer();
        // The tree's folder is opened through system storage, not phone storage, so that the
        // search walks the folders.
        s.openInSystemStorage();
        s.openSearch();
        // The form names what it searches: the system catalog's title.
        String title = s.activity.getString(Strings.SYSTEM_CATALOG_TITLE);
        assertTrue(Screens.texts().toString(), Screens.texts().contains(title));
        Screens.click("Sort date");
        Screens.click("Search date custom range");
        // From 15 May 2021. cat.jpg (10 May) falls before this and is left out, and kitten.png (20
        // May) is inside the range.
        s.pickDay(0, 2021, 5, 15);
        // To 1 June 2021. notes.txt is dated 1 June at noon and is still listed, so the end day
        // itself counts. Concat.txt (2020) and big.bin (2022) are left out.
        s.pickDay(1, 2021, 6, 1);
        Screens.click("ACTION CONFIRM");
        // An empty query matches every name, so only the date range narrows the results. With date
        // sorting, kitten.png (20 May) comes before notes.txt (1 June).
        assertEquals(Arrays.asList("kitten.png", "notes.txt"), s.search(""));
    }
}
