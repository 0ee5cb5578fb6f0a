/*
 * Registers a test app for SEND_MULTIPLE of any type, shares two selected files from the selection
 * menu and picks that app. The sent intent must hold both files as content Uris of the app's file
 * provider, both in EXTRA_STREAM and as clip data, and the resolver must read each file's bytes
 * back.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.util.List;

import nextapp.fx.OpenKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Share from the selection's menu: two selected files go to another app in one SEND_MULTIPLE. */
@RunWith(RobolectricTestRunner.class)
public class ShareSelectionTest {

    @Test
    public void twoSelectedFilesGoToAnotherAppWhichReadsTheirBytes() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        OpenKit.installApp("com.example.mail", "Mail", filter);
        Browser b = new Browser();
        File a = Ops.write(new File(b.root, "a.txt"), "first");
        Ops.write(new File(b.root, "b.jpg"), "second");
        b.start();
        b.expect("a.txt", "b.jpg");

        Ops.select(b, "a.txt", "b.jpg");
        b.menu("Action share");
        OpenKit.clickText("Mail");

        Intent sent = shadowOf(b.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.example.mail", sent.getComponent().getPackageName());
        // The system grants the receiver read access to the streams (they travel as clip data).
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(2, sent.getClipData().getItemCount());
        // A read grant on the intent needs a provider that allows Uri permission grants, which
        // this flag shows.
        assertTrue(b.activity.getPackageManager().resolveContentProvider("nextapp.fx.FileProvider", 0).grantUriPermissions);
        List<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The Uri is the provider authority followed directly by the absolute path, which starts
        // with a slash.
        assertEquals(Uri.parse("content://nextapp.fx.FileProvider" + a.getAbsolutePath()), uris.get(0));
        assertEquals("first", OpenKit.read(b.activity.getContentResolver().openInputStream(uris.get(0))));
        // Index 1 holds b.jpg, the second file both selected and listed.
        assertEquals("second", OpenKit.read(b.activity.getContentResolver().openInputStream(uris.get(1))));
    }
}
