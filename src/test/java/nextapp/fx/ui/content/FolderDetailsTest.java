/*
 * Builds a small tree on the test device's storage, then opens the primary storage's details from
 * the home screen through a long press and the details action. DetailsScreen.startFrom builds the
 * details activity that the explorer asked for, and the usage rows are read as label/value pairs
 * of visible texts.
 */
package nextapp.fx.ui.content;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mime.StorageVolumes;
import nextapp.fx.OpenKit;
import nextapp.fx.TestDevice;
import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.details.DetailsActivity;
import nextapp.fx.ui.details.DetailsScreen;
import ui.action.ActionType;

/** Details of a folder from the home screen: the phone storage item's details count the tree on it. */
@RunWith(RobolectricTestRunner.class)
public class FolderDetailsTest {

    @Test
    public void theStorageItemsDetailsCountItsFilesFoldersAndBytes() throws Exception {
        File root = TestDevice.storage();
        new File(root, "Docs/Sub/Deep").mkdirs();
        OpenKit.write(new File(root, "Docs/a.txt"), "12345");
        OpenKit.write(new File(root, "Docs/Sub/b.txt"), "1234567");
        // The three files hold 5 + 7 + 100 = 112 bytes, which both size rows must show. Deep holds
        // no file, but it still counts as a folder.
        OpenKit.write(new File(root, "top.txt"), new byte[100]);

        ExplorerActivity activity = Explorer.startAtHome();
        Explorer.longClick(new FileCatalog(activity, StorageVolumes.getInstance(activity).getPrimaryVolume()).getLabel(activity));
        Explorer.click(activity.getString(ActionType.DETAILS.labelResource));
        DetailsActivity details = DetailsScreen.startFrom(activity);
        // Usage is read only after its size row is visible, so the values below are not read
        // before they are filled in.
        DetailsScreen.waitFor("the usage", () -> DetailsScreen.texts(details).contains("Usage summary size"));
        // The storage tab (chosen on a user storage) counts the tree: a.txt, b.txt, top.txt in Docs, Sub, Deep.
        assertEquals("3", DetailsScreen.value(details, "Usage summary files"));
        assertEquals("3", DetailsScreen.value(details, "Usage summary folders"));
        assertEquals("112\u00a0Bytes", DetailsScreen.value(details, "Usage summary size"));
        // The directory size row must agree with the usage summary for the same tree.
        assertEquals("112\u00a0Bytes", DetailsScreen.value(details, "LABEL SIZE DIR"));
    }
}
