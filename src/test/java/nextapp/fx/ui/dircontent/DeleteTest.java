/*
 * Selects a file and a non-empty folder, backs out of the delete dialog once, then confirms the
 * delete and runs the operation, checking that only keep.txt is left.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Delete from the selection: the confirmation dialog's cancel keeps the items, its confirm deletes them. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    @Test
    public void confirmedDeleteRemovesBothItemsAndCancelKeepsThem() throws Exception {
        Browser b = new Browser();
        File file = Ops.write(new File(b.root, "a.txt"), "text");
        File folder = Ops.write(new File(b.root, "Folder/inner.txt"), "inside").getParentFile();
        Ops.write(new File(b.root, "keep.txt"), "kept");
        b.start();
        b.expect("Folder", "a.txt", "keep.txt");

        Ops.select(b, "a.txt", "Folder");
        Ops.action(b, "action_delete");
        b.click("ACTION CANCEL");
        // Cancel must leave both items on disk, including the folder with its content.
        assertTrue(file.exists() && folder.exists());

        // The selection is still held after the cancel, so the action is pressed again without
        // reselecting; the warning item must be clicked before confirm.
        Ops.action(b, "action_delete");
        b.click("Item operation warning");
        b.click("ACTION CONFIRM");
        Ops.run(b);
        Ops.assertGone(file, folder);
        b.expect("keep.txt");
    }
}
