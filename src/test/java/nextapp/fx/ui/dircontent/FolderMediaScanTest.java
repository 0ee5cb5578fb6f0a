/*
 * Puts the media store out of step with a folder: kept.jpg is already scanned, new.jpg is missing,
 * and a row names gone.jpg, which was never written. The folder's media scan must leave exactly
 * the rows of the two files on disk. The completed operation's details in the drawer must report a
 * processed count of two.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nextapp.fx.Screens;
import nextapp.fx.TestMediaStore;

/** The folder view's media scan: the media store is brought in line with the folder. */
@RunWith(RobolectricTestRunner.class)
public class FolderMediaScanTest {

    @Test
    public void missingFilesAreScannedRowsOfRemovedFilesGoAndTheCountsShow() throws Exception {
        TestMediaStore.install();
        Browser b = new Browser();
        File kept = Ops.write(new File(b.root, "Photos/kept.jpg"), "kept");
        File added = Ops.write(new File(b.root, "Photos/new.jpg"), "new");
        String gone = new File(b.root, "Photos/gone.jpg").getPath();
        b.start();
        b.cell("Photos").performClick();
        b.expect("kept.jpg", "new.jpg");
        TestMediaStore.runScanRequests();
        TestMediaStore.insert(gone);
        TestMediaStore.scan(kept);

        b.menu("Media scan title");
        Ops.run(b);
        assertEquals(Arrays.asList(kept.getPath(), added.getPath()), TestMediaStore.rows());

        // One file scanned and one row deleted: the completed operation's details count two.
        Screens.openDrawer(b.activity);
        b.click("Completed count 1");
        b.click("Operation title");
        ViewGroup row = (ViewGroup) b.find("Processed count").getParent();
        // The value of a details row is its last child, beside the label that was found by its
        // text.
        assertEquals("2", String.valueOf(((TextView) row.getChildAt(row.getChildCount() - 1)).getText()));
    }
}
