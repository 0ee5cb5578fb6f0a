/*
 * Checks the explorer's sort menu on the fixture tree plus two dated entries. Each key (date,
 * size, kind, name) is chosen, and a second press of the same key reverses it; under size, kind
 * and name the folders lead, while date mixes folders and files. The per-folder switch then keeps
 * the root's reversed name order, while Alpha, which has none of its own, follows the last chosen
 * order and can be re-sorted without disturbing the root.
 */
package nextapp.fx.ui.dircontent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SortTest {

    @Test
    public void sortsByNameDateSizeAndKindBothWaysKeptPerFolder() throws Exception {
        Browser b = new Browser().tree();
        // An old date for aa.txt and a recent one for Alpha fix their places in the date orders.
        b.file("Alpha/aa.txt", 1, Browser.date(2000, 1, 1));
        b.dir("Alpha", Browser.date(2021, 3, 1));
        b.start();

        // A second press of the same item turns the order round.
        b.menu("Sort date");
        b.expect("zeta.mp3", "Alpha", "apple.txt", "Beta", "movie.mp4");
        b.menu("Sort date");
        b.expect("movie.mp4", "Beta", "apple.txt", "Alpha", "zeta.mp3");
        b.menu("Sort size");
        b.expect("Alpha", "Beta", "movie.mp4", "apple.txt", "zeta.mp3");
        b.menu("Sort size");
        b.expect("Alpha", "Beta", "zeta.mp3", "apple.txt", "movie.mp4");
        b.menu("Sort kind");
        b.expect("Alpha", "Beta", "apple.txt", "zeta.mp3", "movie.mp4");
        b.menu("Sort name");
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");
        b.menu("Sort name");
        b.expect("Beta", "Alpha", "zeta.mp3", "movie.mp4", "apple.txt");

        // The switch keeps this folder's order; another folder follows the default.
        b.menu("Sort switch label");
        // The menu is closed before tapping a cell in the listing.
        b.closeMenu();
        b.cell("Alpha").performClick();
        // Alpha takes the reversed name order last chosen: the folder Deep first, then inner.txt
        // before aa.txt.
        b.expect("Deep", "inner.txt", "aa.txt");
        b.menu("Sort date");
        b.expect("inner.txt", "Deep", "aa.txt");
        b.closeMenu();
        b.back();
        // Sorting Alpha by date left the root's saved order untouched.
        b.expect("Beta", "Alpha", "zeta.mp3", "movie.mp4", "apple.txt");
    }
}
