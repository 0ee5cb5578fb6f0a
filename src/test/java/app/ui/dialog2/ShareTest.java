/*
 * Checks ShareDialog.showShareDialog against one mail app that setup installs for ACTION_SEND and
 * ACTION_SEND_MULTIPLE of any type. A single PNG is shared as ACTION_SEND with type image/png and
 * an EXTRA_STREAM URI whose bytes are the file's text. A list holding a folder shows
 * Strings.shareErrorUnsupportedItem and offers no app at all.
 */
package app.ui.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.Arrays;

import app.res.Strings;
import node.BaseNode;
import nextapp.fx.FX;
import nextapp.fx.OpenKit;
import nextapp.fx.TestDevice;
import nextapp.fx.dirimpl.file.FileEntries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final FX app = (FX) RuntimeEnvironment.getApplication();
    private Activity activity;
    private File storage;

    @Before
    public void installMailApp() throws Exception {
        storage = TestDevice.storage();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        // Implicit intents passed to startActivity match only activities whose filters declare
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        OpenKit.installApp("com.example.mail", "Mail", filter);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void oneFileGoesAsSendWithItsTypeAndFoldersAreRefused() throws Exception {
        ShareDialog.showShareDialog(activity, Arrays.asList(node("c.png", "image")));
        OpenKit.clickText("Mail");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        // The stream extra is read through the content resolver; its bytes are the text "image"
        // that node() wrote, so the image/png type can only come from the .png name.
        assertEquals("image", OpenKit.read(app.getContentResolver().openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM))));

        File folder = new File(storage, "folder");
        folder.mkdir();
        // The second share mixes a plain file with a folder entry; the whole request is refused,
        // not just the folder.
        ShareDialog.showShareDialog(activity, Arrays.asList(node("d.txt", "text"), (BaseNode) FileEntries.getEntryForPath(app, folder.getAbsolutePath())));
        OpenKit.await(() -> OpenKit.texts().contains(app.getString(Strings.shareErrorUnsupportedItem)) ? true : null);
        // No "Mail" on screen means no app list was offered next to the error.
        assertTrue(!OpenKit.texts().contains("Mail"));
    }

    private BaseNode node(String name, String text) throws Exception {
        // The file's content is the given text; the node is looked up by absolute path, as the
        // app's own lookups do.
        File file = OpenKit.write(new File(storage, name), text);
        return (BaseNode) FileEntries.getEntryForPath(app, file.getAbsolutePath());
    }
}
