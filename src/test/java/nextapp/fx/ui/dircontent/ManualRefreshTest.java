/*
 * Turns off automatic refresh, starts the folder view, and adds new.txt on disk. The new file must
 * not show by itself, but must show after the refresh action.
 */
package nextapp.fx.ui.dircontent;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Without automatic refresh (a setting), a change on disk shows once the user refreshes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ManualRefreshTest {

    @Test
    public void withoutAutomaticRefreshAChangeShowsAfterTheMenusRefresh() throws Exception {
        Browser b = new Browser().tree();
        // Written before start() so that the folder view opens with automatic refresh already off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fileViewAutoRefresh", false).commit();
        b.start();
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");

        b.file("new.txt", 7, Browser.date(2023, 1, 1));
        // Ten idle passes give any watcher of the folder time to act, and the listing must still
        // be unchanged afterwards.
        for (int i = 0; i < 10; i++) {
            b.idle();
        }
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");
        // With the bookmark action beside it, the refresh action shows as its icon alone.
        b.button("action_overflow").performClick();
        b.idle();
        b.button("action_refresh").performClick();
        b.idle();
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "new.txt", "zeta.mp3");
    }
}
