/*
 * Runs the explorer and the main settings without installing the root add-on and checks that no
 * root entry is offered. The home screen shows no root item, and the settings' root item only
 * asks, with a cancel that starts nothing.
 */
package nextapp.fx.ui.root;

import static nextapp.fx.ui.root.RootScreen.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core2.Preferences;
import app.res.Strings;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.fxsystem.MainPrefActivity;

/** Without the root add-on (a fresh app: the root state is kept for the process) the root entries stay hidden. */
@RunWith(RobolectricTestRunner.class)
public class RootHiddenTest {

    @Test
    public void withoutTheAddOnTheRootEntriesStayHidden() {
        TestDevice.storage();
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        Robolectric.buildActivity(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The storage label is awaited first, so the root item's absence is checked on a filled
        // home screen rather than on one still loading.
        waitFor(() -> hasText(string(Strings.LABEL_STORAGE_PHONE)));
        assertFalse(hasText(string(Strings.home_root_title)));

        // The settings' root item only offers to turn root on; declining leaves it off.
        MainPrefActivity settings = Robolectric.buildActivity(MainPrefActivity.class).setup().get();
        tapPreference(settings, string(Strings.id));
        // The Strings.Ie text must show, and cancelling it must start no activity.
        assertTrue(hasText(string(Strings.Ie)));
        press(string(Strings.actionCancel));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

}
