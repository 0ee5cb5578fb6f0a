/*
 * Starts DexClassViewerActivity twice: first with no item extra, then with the item of a plain
 * file on the storage. Each start must end the activity with its own toast text.
 */
package nextapp.fx.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import app.dirlist.CatalogFactory;
import app.res.Strings;
import nextapp.fx.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The dex class viewer reads a class only from a node inside a dex file's catalog (loading it needs
 * dalvik.system.DexFile, which has no native side on this host: see the README); anything else ends
 * it with a message.
 */
@RunWith(RobolectricTestRunner.class)
public class DexClassViewerTest {

    @Test
    public void itemsOutsideADexFileEndTheViewerWithAMessage() throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), DexClassViewerActivity.class.getName());
        // A copy is started so that the item extra added below never reaches the first launch's
        // intent.
        Activity viewer = ViewerScreen.start(DexClassViewerActivity.class, new Intent(intent));
        // Finishing can follow posted work, so the main looper is idled until the activity reports
        // it is finishing.
        ViewerScreen.waitFor(viewer::isFinishing);
        assertEquals(viewer.getString(Strings.errorItemNotAvailable), ShadowToast.getTextOfLatestToast());

        File file = new File(TestDevice.storage(), "Main.class");
        // The file's contents do not matter here. It lies outside any dex catalog, so the viewer
        // ends with errorDexRead rather than with item-not-available.
        Files.write(file.toPath(), new byte[] {(byte) 0xca, (byte) 0xfe});
        intent.putExtra("nextapp.fx.intent.extra.ITEM", CatalogFactory.getFileItem(RuntimeEnvironment.getApplication(), file.getPath()));
        viewer = ViewerScreen.start(DexClassViewerActivity.class, intent);
        ViewerScreen.waitFor(viewer::isFinishing);
        assertTrue(viewer.isFinishing());
        assertEquals(viewer.getString(Strings.errorDexRead), ShadowToast.getTextOfLatestToast());
    }
}
