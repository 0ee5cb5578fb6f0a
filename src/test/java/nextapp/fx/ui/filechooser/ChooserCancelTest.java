/*
 * Checks that back inside a chooser folder steps up to the parent instead of closing, and that the
 * menu's BasicItem closes the chooser with RESULT_CANCELED.
 */
package nextapp.fx.ui.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import items.BasicItem;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.Picking;

@RunWith(RobolectricTestRunner.class)
public class ChooserCancelTest {

    @Test
    public void backStepsUpAFolderAndCancelGivesCanceled() throws Exception {
        new File(TestDevice.storage(), "Download").mkdirs();
        ChooserActivity chooser = Picking.request(ChooserActivity.class, new Intent(Intent.ACTION_PICK).setType("*/*"));
        Picking.tapItem(chooser, "Download");

        // Sent straight to onKeyDown, so the chooser's own back handling decides; here it leaves
        // Download.
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(chooser.isFinishing());
        // Download being listed again means the storage root is shown.
        assertNotNull("back shows the parent folder", Picking.listed(chooser.getWindow().getDecorView(), "Download"));

        // The first BasicItem found in the menu is taken as the cancel action; only the result
        // code is checked, not a result intent.
        Picking.tapMenuItem(chooser.getWindow().getDecorView(), item -> item instanceof BasicItem);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }
}
