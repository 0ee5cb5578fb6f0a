/*
 * Tests of the back key in the explorer. Each test stores the back-behaviour setting in the
 * default shared preferences, starts at the home screen through Explorer and presses back with
 * dispatched key events, then checks whether the activity is finishing. Further tests check that
 * back goes up from a storage to home first, closes an open drawer first, and, with more than one
 * window, starts the home activity instead of finishing.
 */
package nextapp.fx.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.mime.StorageVolumes;
import app.res.Strings;
import nextapp.fx.dirimpl.file.FileCatalog;

/** Job 3, back: on the home screen back leaves the app as the back-behaviour setting says. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {

    /** The setting's values (res/xml/g.xml): 0 never, 1 at once, 2 on a second press. */
    private static ContentActivity startWithBackBehaviour(String value) {
        // commit writes at once, so the value is stored before the activity starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("homeBackBehavior", value).commit();
        return Explorer.startAtHome();
    }

    @Test
    public void neverLeaves() {
        ContentActivity activity = startWithBackBehaviour("0");
        // Two presses, so that even a second press is shown not to leave.
        Explorer.back(activity);
        Explorer.back(activity);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavesAtOnce() {
        ContentActivity activity = startWithBackBehaviour("1");
        Explorer.back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavesOnASecondPressWithinFiveSeconds() {
        ContentActivity activity = startWithBackBehaviour("2");
        // The device has been up a while (Robolectric's clock starts near 0, inside the first five seconds).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Explorer.back(activity);
        assertFalse(activity.isFinishing());
        // The first press only shows the confirm toast.
        assertEquals(activity.getString(Strings.backExitConfirm), ShadowToast.getTextOfLatestToast());
        // A press more than five seconds later asks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Explorer.back(activity);
        assertFalse(activity.isFinishing());
        // No time passes between these two presses, so they fall within five seconds and the
        // second one leaves.
        Explorer.back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backInAStorageGoesUpToTheHomeScreenFirst() {
        ContentActivity activity = startWithBackBehaviour("1");
        // Built only for the primary volume's label, the text the home screen shows for it.
        FileCatalog phone = new FileCatalog(activity, StorageVolumes.getInstance(activity).getPrimaryVolume());
        Explorer.click(phone.getLabel(activity));
        Explorer.back(activity);
        // A path of size 0 is the home screen.
        assertEquals(0, activity.getCurrentWindowModel().getPath().size());
        assertFalse(activity.isFinishing());
        Explorer.back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheOpenDrawerFirst() {
        ContentActivity activity = startWithBackBehaviour("1");
        Explorer.openDrawer(activity);
        Explorer.back(activity);
        assertFalse(activity.hasVisibleWindow());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withSeveralWindowsLeavingSendsTheAppToTheHomeScreen() {
        ContentActivity activity = startWithBackBehaviour("1");
        Explorer.openDrawer(activity);
        // The drawer's add-window button opens a second window.
        Explorer.addWindowButton(activity).performClick();
        Explorer.idle();
        Explorer.back(activity);
        Intent home = shadowOf(activity).getNextStartedActivity();
        // With several windows, leaving starts the home activity and the activity does not finish.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }
}
