/*
 * Checks that with the mediaDatabaseSync preference set to false, a copy made through the folder
 * view starts no further service and adds no row to the test media store. The media store is
 * installed and the preference committed before the Browser starts, so the setting is already off
 * when the app first reads it. The copy is run to its end before the started services are
 * collected.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nextapp.fx.TestMediaStore;
import nextapp.xf.operation.OperationManager;

/** With the setting "Update media library" off, what the app adds is not sent to the media store. */
@RunWith(RobolectricTestRunner.class)
public class MediaSyncOffTest {

    @Test
    public void aCopyIsNotScannedWithTheSettingOff() throws Exception {
        TestMediaStore.install();
        // commit writes the value synchronously, so it is in place before the Browser starts,
        // unlike apply.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("mediaDatabaseSync", false).commit();
        Browser b = new Browser();
        Ops.write(new File(b.root, "pic.jpg"), "image");
        new File(b.root, "Target").mkdirs();
        b.start();
        Ops.copyIntoTarget(b, "pic.jpg");
        b.waitFor("the end of the copy", () -> !OperationManager.hasRunningOperations());
        b.expect("pic.jpg");

        List<String> started = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            started.add(intent.getComponent().getClassName());
        }
        assertEquals(Collections.emptyList(), started);
        assertEquals(Collections.emptyList(), TestMediaStore.rows());
    }
}
