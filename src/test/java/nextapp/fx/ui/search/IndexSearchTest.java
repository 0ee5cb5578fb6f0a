/*
 * Checks the file index against a plain folder walk. The same name search runs on the indexed
 * phone storage and on the system storage, and the results, compared without regard to order, must
 * be equal. A second test reads the index status dialog's file and folder counts before and after
 * clear and refresh.
 */
package nextapp.fx.ui.search;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nextapp.fx.Screens;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class IndexSearchTest {

    /**
     * Sorts a copy so the comparison ignores result order and leaves the searched lists unchanged.
     */
    private static List<String> sorted(List<String> names) {
        List<String> out = new ArrayList<>(names);
        Collections.sort(out);
        return out;
    }

    @Test
    public void theIndexGivesTheResultsOfTheFolderWalk() throws Exception {
        Searcher s = new Searcher().tree().start();
        // The phone storage is searched through its index, which the search brings up to date
        // first.
        s.openSearch();
        List<String> indexed = s.search("cat");

        // The system storage has no index: its search walks the folders.
        s.home();
        s.openInSystemStorage();
        s.openSearch();
        List<String> walked = s.search("cat");

        assertEquals(Arrays.asList("Cats", "Concat.txt", "cat.jpg"), sorted(walked));
        assertEquals(sorted(walked), sorted(indexed));
    }

    @Test
    public void theStatusDialogShowsTheCountsAndClearsAndRebuildsTheIndex() throws Exception {
        Searcher s = new Searcher().tree().start();
        s.openSearch();
        s.search("cat");
        Screens.back(s.activity);

        // Six files; the three folders of the tree, the storage folder and the folders above it.
        int folders = 3 + s.root.toPath().getNameCount();
        assertEquals(Arrays.asList("6", String.valueOf(folders)), s.indexCounts());

        s.indexAction("Action clear");
        // Clearing empties both counts.
        assertEquals(Arrays.asList("0", "0"), s.indexCounts());

        s.indexAction("Action refresh");
        // Refresh rebuilds the counts the first search produced.
        assertEquals(Arrays.asList("6", String.valueOf(folders)), s.indexCounts());
    }
}
