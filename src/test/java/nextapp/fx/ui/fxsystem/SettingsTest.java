/*
 * Drives the settings screens reached from the explorer's drawer. One test sets the home screen
 * back behaviour to exit and checks that a single back press then leaves the explorer. Another
 * taps the version item ten times and expects developer options and their section to appear. A
 * third confirms the text editor's launcher entry, seen in the component's enabled state; the last
 * opens a section screen with an unknown id and expects it to close.
 */
package nextapp.fx.ui.fxsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.core2.Preferences;
import nextapp.fx.Screens;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.fxsystem.pref.ScreenPrefActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingChangedInSectionScreenAppliesInExplorer() {
        ExplorerActivity explorer = Screens.startExplorer();
        // The device has been up a while: a back press is no second press of an earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Screens.back(explorer);
        // By default one back press on home does not finish the explorer.
        assertFalse("the first back press asks for a second one", explorer.isFinishing());

        Screens.openDrawer(explorer);
        Screens.click("Settings");
        MainPrefActivity main = Screens.startNext(explorer, MainPrefActivity.class).get();
        Screens.click("Pc"); // the home screen section (its title is a short-coded string)
        Screens.startNext(main, ScreenPrefActivity.class);

        Screens.click("Back on home screen");
        Screens.click("Exit");
        // Choosing Exit stores 1 as the home back behaviour.
        assertEquals(1, Preferences.getInstance(explorer).getHomeBackBehavior());
        // Returns to the explorer so the next back press meets the new setting.
        Screens.backTo(explorer);

        // Another ten seconds so this press is not taken as the second of the earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Screens.back(explorer);
        assertTrue("back now leaves the app", explorer.isFinishing());
    }

    @Test
    public void tenTapsOnTheVersionTurnOnDeveloperOptions() {
        ExplorerActivity explorer = Screens.startExplorer();
        Screens.openDrawer(explorer);
        Screens.click("Settings");
        ActivityController<MainPrefActivity> main = Screens.startNext(explorer, MainPrefActivity.class);
        // Nine taps, one short of turning the options on.
        for (int i = 1; i <= 9; i++) {
            Screens.click("gc"); // the version item (short-coded title)
        }
        assertEquals("hc 1", ShadowToast.getTextOfLatestToast()); // "n more taps" (short-coded): one more
        // Five toasts over nine taps, so not every tap shows one.
        assertEquals(5, ShadowToast.shownToastCount());
        assertFalse(Preferences.getInstance(explorer).isDeveloperOptions());
        // The developer section is absent before the tenth tap.
        assertFalse(lists(main.get(), "vc"));

        // The tenth tap turns the options on, and the settings list is rebuilt with the new
        // section.
        Screens.click("gc");
        assertEquals("ic", ShadowToast.getTextOfLatestToast());
        assertTrue(Preferences.getInstance(explorer).isDeveloperOptions());
        assertTrue("the rebuilt screen has the developer section", lists(main.get(), "vc"));
        Screens.click("vc");
        Screens.startNext(main.get(), ScreenPrefActivity.class);
        assertTrue(Screens.texts().contains("Test catalog listing"));
    }

    @Test
    public void editorSettingsTurnOnTheEditorsLauncherEntry() {
        ExplorerActivity explorer = Screens.startExplorer();
        Screens.openDrawer(explorer);
        Screens.click("Settings");
        MainPrefActivity main = Screens.startNext(explorer, MainPrefActivity.class).get();
        Screens.click("od"); // the text editor item (short-coded title)
        Screens.startNext(main, TextEditPrefActivity.class);
        // Named by class string, since the test only checks its enabled state.
        ComponentName editor = new ComponentName(explorer, "nextapp.fx.ui.textedit.TextEditorActivity");
        PackageManager pm = explorer.getPackageManager();
        Screens.click("Launcher shortcut");
        // Clicking the setting alone leaves the component at its default state; only the confirm
        // enables it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(editor));
        Screens.click("LD"); // confirm (short-coded label)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(editor));
    }

    /** Whether the settings list holds an item of that title (scrolled into view or not). */
    private static boolean lists(PreferenceActivity a, String title) {
        // Titles are compared with contentEquals because getTitle returns a CharSequence.
        ListAdapter adapter = a.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.contentEquals(((Preference) adapter.getItem(i)).getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unknownSectionScreenCloses() {
        // An id that names no section.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenPrefActivity.class)
                .putExtra("nextapp.fx.intent.extra.PREFERENCE_SCREEN_ID", "none");
        // The screen finishes during setup instead of showing an empty section.
        assertTrue(Robolectric.buildActivity(ScreenPrefActivity.class, intent).setup().get().isFinishing());
    }
}
