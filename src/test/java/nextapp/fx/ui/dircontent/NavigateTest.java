/*
 * Walks the tree that Browser.tree builds: into Alpha and back with the back key, then two levels
 * down to the empty Deep folder and up again through the path bar's storage label.
 */
package nextapp.fx.ui.dircontent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigateTest {

    @Test
    public void opensSubfolderGoesUpWithBackAndThePathBar() throws Exception {
        Browser b = new Browser().tree().start();
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");

        b.cell("Alpha").performClick();
        b.expect("Deep", "inner.txt");
        b.back();
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");

        b.cell("Alpha").performClick();
        b.expect("Deep", "inner.txt");
        b.cell("Deep").performClick();
        // Deep has no items, so the empty-folder message shows its listing has loaded before the
        // path bar is used.
        b.waitFor("the empty folder", () -> b.find("Folder message empty") != null);
        // The path bar's crumb of the storage goes up two levels at once.
        b.click("Label storage phone");
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");
    }
}
