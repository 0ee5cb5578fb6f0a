/*
 * Copies pic.jpg into Target, then waits for the copy and for its scan, and checks that the store
 * holds only the copy's row. Deleting pic.jpg from the listing must then empty the store.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nextapp.fx.TestMediaStore;
import nextapp.xf.operation.OperationManager;

/** Files the app adds and deletes reach the media store through the media scan service. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreUpdateTest {

    @Test
    public void aCopiedImageIsScannedAndItsRowGoesWithItsDelete() throws Exception {
        TestMediaStore.install();
        Browser b = new Browser();
        Ops.write(new File(b.root, "pic.jpg"), "image");
        new File(b.root, "Target").mkdirs();
        b.start();
        Ops.copyIntoTarget(b, "pic.jpg");
        // Waiting until no operation is running means the copied file is complete before its scan
        // is looked for.
        b.waitFor("the end of the copy", () -> !OperationManager.hasRunningOperations());
        String copy = new File(b.root, "Target/pic.jpg").getPath();
        b.waitFor("the scan of the copy", () -> TestMediaStore.runScanRequests() >= 0 && TestMediaStore.rows().contains(copy));
        // Only the copy has a row; the source pic.jpg gets none.
        assertEquals(Collections.singletonList(copy), TestMediaStore.rows());

        b.expect("pic.jpg");
        Ops.select(b, "pic.jpg");
        Ops.action(b, "action_delete");
        b.click("Item operation warning");
        b.click("ACTION CONFIRM");
        Ops.run(b);
        b.waitFor("the row to go", () -> TestMediaStore.runScanRequests() >= 0 && TestMediaStore.rows().isEmpty());
    }
}
