/*
 * Clicks the primary storage on the home screen, then checks that the current window model's path
 * equals the catalog's root path and that the window's path bar shows it.
 */
package nextapp.fx.ui.content;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mime.StorageVolumes;
import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.widget.PathBar;

/** Job 2: a storage opened from the home screen becomes the window's location. */
@RunWith(RobolectricTestRunner.class)
public class OpenStorageTest {

    @Test
    public void openingAStorageNavigatesTheWindowToIt() {
        ExplorerActivity activity = Explorer.startAtHome();
        FileCatalog phone = new FileCatalog(activity, StorageVolumes.getInstance(activity).getPrimaryVolume());
        String label = phone.getLabel(activity);

        Explorer.click(label);

        assertEquals(phone.getRootPath(), ((ContentActivity) activity).getCurrentWindowModel().getPath());
        // The window's path bar: the home crumb (its icon alone), then the storage.
        PathBar pathBar = Explorer.first(Explorer.window(activity), PathBar.class);
        // The home crumb has no text, so the only visible text is the storage label, which the bar
        // shows in upper case.
        assertEquals(Collections.singletonList(label.toUpperCase()), Explorer.texts(pathBar));
    }
}
