/*
 * Checks that opening a folder listed among a search's results shows that folder's own listing in
 * the window, with the result view gone.
 */
package nextapp.fx.ui.search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nextapp.fx.Screens;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OpenResultTest {

    @Test
    public void aFolderResultOpensInTheWindow() throws Exception {
        Searcher s = new Searcher().tree().start();
        s.openSearch();
        s.search("cat");
        s.openFolder("Cats");
        // Both must hold together: a file inside the folder is on screen and no result view is
        // left.
        s.waitFor("the folder's listing", () -> s.label("kitten.png") != null && s.resultView() == null);
    }
}
