/*
 * Checks that the listing follows changes made on disk with no user action: a file added through
 * Browser.file and a file deleted directly both show up in the expected names.
 */
package nextapp.fx.ui.dircontent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RefreshTest {

    @Test
    public void folderChangedOnDiskRefreshes() throws Exception {
        Browser b = new Browser().tree().start();
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");

        b.file("new.txt", 7, Browser.date(2023, 1, 1));
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "new.txt", "zeta.mp3");
        new File(b.root, "apple.txt").delete();
        b.expect("Alpha", "Beta", "movie.mp4", "new.txt", "zeta.mp3");
    }
}
