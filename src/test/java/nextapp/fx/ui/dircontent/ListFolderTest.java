/*
 * Shows the Browser's sample tree in list mode and checks each row's name, size and date, using
 * the app's own formatters to build the expected text. It then turns folders-first off and
 * refreshes, after which folders sort among the files by name.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.preference.PreferenceManager;

import app.core2.ViewMode;
import app.text.TextFormat;

@RunWith(RobolectricTestRunner.class)
public class ListFolderTest {

    @Test
    public void listsNamesSizesAndDatesFoldersFirstWhenSet() throws Exception {
        Browser b = new Browser().tree();
        b.settings().setDirectoryViewerMode(ViewMode.LIST);
        b.start();

        // With folders first, Alpha and Beta lead and the files follow by name.
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");
        String apple = b.texts("apple.txt");
        assertTrue(apple, apple.contains("apple.txt"));
        assertTrue(apple, apple.contains(TextFormat.formatSize(3000, false)));
        assertTrue(apple, apple.contains(TextFormat.formatDate(b.activity, Browser.date(2020, 6, 1))));
        String movie = b.texts("movie.mp4");
        assertTrue(movie, movie.contains(TextFormat.formatSize(50000, false)));
        assertTrue(movie, movie.contains(TextFormat.formatDate(b.activity, Browser.date(2018, 1, 1))));

        // Without folders first, folders take their place by name.
        PreferenceManager.getDefaultSharedPreferences(b.activity).edit().putBoolean("fileViewFoldersFirst", false).commit();
        // With the bookmark action beside it, the refresh action shows as its icon alone.
        b.button("action_overflow").performClick();
        b.idle();
        b.button("action_refresh").performClick();
        b.idle();
        // Sorted by name regardless of case, apple.txt falls between Alpha and Beta.
        b.expect("Alpha", "apple.txt", "Beta", "movie.mp4", "zeta.mp3");
    }
}
