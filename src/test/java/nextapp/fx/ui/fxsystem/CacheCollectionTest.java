/*
 * Reaches "Delete thumbnails" from the drawer through the main settings and the thumbnail section
 * screen. With a file in one thumbnail category folder, confirming queues a trash operation on
 * OperationService, which the test starts from the recorded intent and then idles until the folder
 * is gone. With no thumbnails, a toast reports that there is nothing to delete.
 */
package nextapp.fx.ui.fxsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.ThumbnailCache;
import nextapp.fx.Screens;
import nextapp.fx.operation.OperationService;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.fxsystem.pref.ScreenPrefActivity;

/** Settings, thumbnail options, "Delete thumbnails": the thumbnail cache folders go to the trash. */
@RunWith(RobolectricTestRunner.class)
public class CacheCollectionTest {

    @Test
    public void thumbnailFoldersAreTrashed() throws Exception {
        ExplorerActivity explorer = Screens.startExplorer();
        // A folder of the first category, given a file below so there is something to trash.
        File dir = ThumbnailCache.getCategoryDir(explorer, ThumbnailCache.categories.iterator().next(), true);
        new File(dir, "thumb").createNewFile();
        deleteThumbnails(explorer);
        // The warning item leads to the confirmation, which starts the trash.
        Screens.click("Item operation warning");
        Screens.click("ACTION CONFIRM");

        // The trash operation runs in the operation service.
        Intent operation = shadowOf(explorer.getApplication()).getNextStartedService();
        // The delete is not run inline: the next started service must be OperationService.
        assertEquals(OperationService.class.getName(), operation.getComponent().getClassName());
        Robolectric.buildService(OperationService.class, operation).create().startCommand(0, 1);
        // Up to 50 idle rounds, stopping early once the folder is gone.
        for (int i = 0; i < 50 && dir.exists(); i++) {
            Screens.idle();
        }
        assertFalse(dir.exists());
    }

    @Test
    public void withoutThumbnailsItSaysSo() {
        ExplorerActivity explorer = Screens.startExplorer();
        deleteThumbnails(explorer);
        assertEquals("Nj", ShadowToast.getTextOfLatestToast()); // nothing to delete (short-coded)
    }

    /**
     * Each startNext takes up the activity the click before it started, so the clicks and starts
     * must stay in this order.
     */
    private static void deleteThumbnails(ExplorerActivity explorer) {
        Screens.openDrawer(explorer);
        Screens.click("Settings");
        MainPrefActivity main = Screens.startNext(explorer, MainPrefActivity.class).get();
        Screens.click("Fc"); // the thumbnail options section (short-coded title)
        Screens.startNext(main, ScreenPrefActivity.class);
        Screens.click("Delete thumbnails");
    }
}
