/*
 * Starts the chooser with an openable GET_CONTENT request for any type, opens Download and taps
 * report.txt, then checks what the caller would receive: RESULT_OK, a content URI under the app's
 * FileProvider authority, the read grant flag, and the exact bytes written when that URI is read.
 */
package nextapp.fx.ui.filechooser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nextapp.fx.TestDevice;
import nextapp.fx.ui.Picking;

@RunWith(RobolectricTestRunner.class)
public class ChooserActivityTest {

    /**
     * Files go here before the chooser starts so its first listing holds them.
     */
    private final File storage = TestDevice.storage();

    @Test
    public void pickedFileComesBackAsContentUriOfTheFileProvider() throws Exception {
        byte[] bytes = "picked bytes".getBytes(StandardCharsets.UTF_8);
        new File(storage, "Download").mkdirs();
        Files.write(new File(storage, "Download/report.txt").toPath(), bytes);

        ChooserActivity chooser = Picking.request(ChooserActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        Picking.tapItem(chooser, "Download");
        Picking.tapItem(chooser, "report.txt");

        // Tapping a file ends the chooser at once, with no confirm step.
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        Uri uri = result.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("nextapp.fx.FileProvider", uri.getAuthority());
        // The caller needs this grant to open a content URI it does not own.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through a content resolver shows the provider serves the file's actual bytes.
        try (InputStream in = chooser.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
