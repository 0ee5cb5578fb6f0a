/*
 * Toggles the show-hidden menu item on the Browser's sample tree. .dotfile and private.txt appear
 * only while it is on, the choice is stored in the settings, and a second toggle hides them again.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class HiddenItemsTest {

    @Test
    public void dotFilesAndUserHiddenItemsShowOnlyWithShowHidden() throws Exception {
        Browser b = new Browser().tree().start();
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");

        b.menu("Menu show hidden");
        b.expect("Alpha", "Beta", ".dotfile", "apple.txt", "movie.mp4", "private.txt", "zeta.mp3");
        assertTrue(b.settings().isFileShowHidden());

        b.menu("Menu show hidden");
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");
    }
}
