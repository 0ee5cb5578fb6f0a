package nextapp.fx.ui.fxsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core2.Preferences;
import nextapp.fx.Screens;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.fxsystem.pref.ScreenPrefActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    public static void dump(android.view.View v, String ind) {
        System.out.println(ind + v.getClass().getName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + " tag=" + v.getTag() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + "  ");
        }
    }

    @Test
    public void settingChangedInSectionScreenAppliesInExplorer() {
        ExplorerActivity explorer = Screens.startExplorer();
        // The device has been up a while: a back press is no second press of an earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Screens.back(explorer);
        assertFalse("the first back press asks for a second one", explorer.isFinishing());

        Screens.openDrawer(explorer);
        Screens.click("Settings");
        MainPrefActivity main = Screens.startNext(explorer, MainPrefActivity.class).get();
        Screens.click("Pc"); // the home screen section (its title is a short-coded string)
        ScreenPrefActivity section = Screens.startNext(main, ScreenPrefActivity.class).get();

        Screens.click("Back on home screen");
        Screens.click("Exit");
        assertEquals(1, Preferences.getInstance(explorer).getHomeBackBehavior());
        Screens.back(section);
        Screens.back(main);
        Screens.returnTo(main, explorer);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Screens.back(explorer);
        assertTrue("back now leaves the app", explorer.isFinishing());
    }
}
