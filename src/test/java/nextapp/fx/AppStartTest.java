/*
 * Checks what the application's start leaves behind. Three notification channels must exist, each
 * with its string-resource name and low importance. HiddenFileStore must work, so that setHidden
 * writes the path into the "hidden" file in the app's FileInfo directory.
 */
package nextapp.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nextapp.fx.dir.optionstore.HiddenFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final FX app = (FX) RuntimeEnvironment.getApplication();

    @Test
    public void startCreatesChannelsAndInitialisesModules() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Each row pairs a channel id with the resource string that must be its shown name.
        String[][] channels = {
                {"nextapp.fx.Operations", app.getString(nextapp.fx.mu.R.string.notification_channel_operations_name)},
                {"nextapp.fx.Sharing", app.getString(nextapp.fx.mu.R.string.notification_channel_sharing_name)},
                {"nextapp.fx.Alerts", app.getString(nextapp.fx.mu.R.string.notification_channel_alerts_name)}};
        for (String[] c : channels) {
            NotificationChannel channel = nm.getNotificationChannel(c[0]);
            assertNotNull(c[0], channel);
            assertEquals(c[1], channel.getName().toString());
            assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        }

        // HiddenFileStore is in the module list: its initContext gave it a data file to save to.
        HiddenFileStore.setHidden(app, "/sdcard/secret", true);
        File hidden = new File(app.getDir("FileInfo", Context.MODE_PRIVATE), "hidden");
        // The file may appear after setHidden returns; 100 polls of 20 ms give it up to about two
        // seconds.
        for (int i = 0; i < 100 && !hidden.exists(); i++) {
            Thread.sleep(20);
        }
        // Only the presence of the path in the UTF-8 text is checked, not the file's format.
        assertTrue(new String(Files.readAllBytes(hidden.toPath()), StandardCharsets.UTF_8).contains("/sdcard/secret"));
    }
}
