/*
 * Checks home screen behaviour that depends on settings or item type. Preferences are changed on
 * the application before Explorer.startAtHome, so the home screen sees them when it is built.
 * Results are read from the visible views and from the intents queued on the activity's shadow.
 */
package nextapp.fx.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.core2.Preferences;
import app.mime.StorageVolumes;
import app.res.Strings;
import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.ui.ExplorerActivity;
import ui.action.ActionType;

/** The home screen's rules: hidden items, items without a location, an item's other actions. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void anItemHiddenInTheSettingsIsNotShown() {
        // The key of the clean item (shown unless hidden; the file systems item is off until chosen).
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setHomeScreen("Clean", false);
        ExplorerActivity activity = Explorer.startAtHome();
        // Only the hidden item disappears; the recent item stays, which shows that one key removes
        // one item rather than emptying the screen.
        assertNull(Explorer.find(activity.getString(Strings.homeItemCleanTitle)));
        assertNotNull(Explorer.find(activity.getString(Strings.home_recent_title)));
    }

    @Test
    public void anItemWithoutALocationOpensItself() {
        // The file systems item (flag 2) is on the home screen once chosen on the customize screen.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setHomeScreen("FilesystemManager", true);
        ExplorerActivity activity = Explorer.startAtHome();
        Explorer.click(activity.getString(Strings.homeItemFilesystemsTitle));
        // The item starts its own screen for a result instead of navigating the window.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("nextapp.fx.ui.filesystem.FilesystemActivity", started.intent.getComponent().getClassName());
        // The window's path stays empty (size 0), so the home screen is still the current
        // location.
        assertEquals(0, ((ContentActivity) activity).getCurrentWindowModel().getPath().size());
    }

    @Test
    public void aLongPressOffersTheItemsOtherActions() {
        ExplorerActivity activity = Explorer.startAtHome();
        FileCatalog phone = new FileCatalog(activity, StorageVolumes.getInstance(activity).getPrimaryVolume());
        // A long press opens the item's action menu, and the details action is chosen from it by
        // its label resource.
        Explorer.longClick(phone.getLabel(activity));
        Explorer.click(activity.getString(ActionType.DETAILS.labelResource));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("nextapp.fx.ui.details.DetailsActivity", details.getComponent().getClassName());
        // The item goes to the details screen in the NODE extra, the same extra that
        // DetailsIntentTest passes in by hand.
        assertNotNull(details.getParcelableExtra("nextapp.fx.intent.extra.NODE"));
    }
}
