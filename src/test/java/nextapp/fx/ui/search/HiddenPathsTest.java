/*
 * Adds a file under a hidden folder and one under Android/data, then checks that a name search
 * leaves both out. After the click on the option below, the search lists them too.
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
public class HiddenPathsTest {

    @Test
    public void theIndexLeavesOutHiddenAndAppDataFoldersUnlessAllIsSearched() throws Exception {
        Searcher s = new Searcher().tree();
        // Both files are added before start so they are on disk when the index is first built.
        s.file("Tree/.private/cat.txt", 10, Searcher.date(2021, 1, 1));
        s.file("Android/data/app/cat.db", 10, Searcher.date(2021, 1, 1));
        s.start();
        Screens.back(s.activity);
        s.openSearch();
        // cat.txt and cat.db are missing here, and outside-cat.txt is found.
        assertEquals(Arrays.asList("Cats", "Concat.txt", "cat.jpg", "outside-cat.txt"), s.search("cat"));

        Screens.back(s.activity);
        Screens.click("Search folders first option");
        // The two extra files come first in the results.
        assertEquals(Arrays.asList("cat.db", "cat.txt", "Cats", "Concat.txt", "cat.jpg", "outside-cat.txt"), s.search("cat"));
    }
}
