/*
 * Sets the all-files access app-op through the AppOpsManager shadow, marks the licence as accepted
 * so no dialog gets in the way, and builds ExplorerActivity from a MAIN intent. The Browser helper
 * is pointed at that activity to wait for, find and click texts, and the settings request is read
 * back from the activity's shadow before a result is delivered.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.res.Strings;
import nextapp.fx.ui.ExplorerActivity;

/**
 * The storage mode of this API level (all-files access): without the grant the explorer shows the
 * storage access request below its windows, its button opens the system's all-files access screen
 * (request 1010), and coming back with the grant takes the request away.
 */
@RunWith(RobolectricTestRunner.class)
public class AllFilesAccessTest {

    private static void setAllFilesAccess(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        // The mode is set for this app's uid and package, so the explorer's own check of the grant
        // sees it.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), mode);
    }

    @Test
    public void withoutAllFilesAccessTheExplorerAsksForItUntilGranted() {
        Browser b = new Browser();
        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        // Done before the activity is built, so the first start skips the licence dialog.
        b.settings().markLicenseAccepted();
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // b.activity must be set before waitFor, find or click, since they search this activity.
        b.activity = explorer;
        b.waitFor("the access request", () -> b.find(explorer.getString(Strings.storage_access_required)) != null);

        b.click(explorer.getString(Strings.storage_access_action));
        ShadowActivity.IntentForResult settings = shadowOf(explorer).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals(1010, settings.requestCode);

        // The grant is set before the result arrives, and the result is RESULT_CANCELED, so
        // removing the request depends on the granted mode and not on the result code.
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(explorer).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(b.find(explorer.getString(Strings.storage_access_required)));
        // With access granted, the phone storage item becomes visible.
        assertNotNull(b.find("Label storage phone"));
    }
}
