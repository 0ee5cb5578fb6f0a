/*
 * Searches the storage for cat and checks the exact list of matching files and folders.
 */
package nextapp.fx.ui.search;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NameSearchTest {

    @Test
    public void listsExactlyTheMatchingFilesAndFolders() throws Exception {
        // Builds the test tree and starts the explorer before the search screen is opened.
        Searcher s = new Searcher().tree().start();
        s.openSearch();
        // Names holding "cat" in any case, in the folder searched and below it; not outside it.
        assertEquals(Arrays.asList("Cats", "Concat.txt", "cat.jpg"), s.search("cat"));
    }
}
