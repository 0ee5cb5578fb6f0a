/*
 * Walks the tree the browser builds and checks the folder view's messages. Beta is shown empty,
 * then holding only a hidden file. Alpha/Deep is then deleted while shown and refreshed, which
 * must replace the empty message with the no-access error.
 */
package nextapp.fx.ui.dircontent;

import java.io.File;

import app.error.ArchiveException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What a folder without items to show shows: empty, only hidden items, or the error when it has
 * gone.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyFolderTest {

    @Test
    public void emptyHiddenOnlyAndVanishedFolders() throws Exception {
        Browser b = new Browser().tree().start();

        b.cell("Beta").performClick();
        b.waitFor("the empty folder", () -> b.find("Folder message empty") != null);
        // A dot-file added while the folder is open must switch to the hidden-items message
        // without navigating away.
        b.file("Beta/.keep", 0, Browser.date(2020, 1, 1));
        b.waitFor("the folder with only hidden items", () -> b.find("Folder message empty visible") != null);
        b.back();

        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");
        b.cell("Alpha").performClick();
        b.expect("Deep", "inner.txt");
        b.cell("Deep").performClick();
        b.waitFor("the empty folder", () -> b.find("Folder message empty") != null);
        new File(b.root, "Alpha/Deep").delete();
        // With the bookmark action beside it, the refresh action shows as its icon alone.
        b.button("action_overflow").performClick();
        b.idle();
        b.button("action_refresh").performClick();
        b.idle();
        // The expected text is built from the same exception's description, so the test follows
        // its wording.
        String error = ArchiveException.noAccess(null, "Deep").describe(b.activity);
        b.waitFor("the error", () -> b.find(error) != null && b.find("Folder message empty") == null);
    }
}
