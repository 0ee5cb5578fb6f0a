/*
 * Checks the chooser's other result form: with the app targeting API 23 and the contentUriOpen7
 * preference off, picking notes.txt returns a plain file URI of its absolute path and no read
 * grant.
 */
package nextapp.fx.ui.filechooser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core2.DeviceTypes;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.Picking;

@RunWith(RobolectricTestRunner.class)
public class ChooserFileUriTest {

    /** Content URIs can be turned off only where the app targets Android before 7 (isContentUriOpen). */
    @Test
    public void withContentUrisOffThePickIsAFileUri() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Lowered before DeviceTypes.init runs, so what init derives from the application sees the
        // older target.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.targetSdkVersion = 23;
        DeviceTypes.init(app);
        // commit rather than apply, so the preference is written before the chooser starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("contentUriOpen7", false).commit();
        File file = new File(TestDevice.storage(), "notes.txt");
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        ChooserActivity chooser = Picking.request(ChooserActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        Picking.tapItem(chooser, "notes.txt");

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // A file scheme plus the absolute path, with no provider in between.
        assertEquals("file://" + file.getAbsolutePath(), result.getData().toString());
        // No read grant is set, since a file URI carries no permission.
        assertEquals(0, result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
