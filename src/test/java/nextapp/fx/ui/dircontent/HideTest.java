/*
 * Hides a file and a folder through the selection menu. They leave the listing, while the file
 * stays on disk and is recorded in HiddenFileStore. The test then shows hidden items, unhides
 * both, and turns showing off again.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nextapp.fx.dir.optionstore.HiddenFileStore;

/** Hide from the selection's menu: the items leave the listing, and show again when unhidden. */
@RunWith(RobolectricTestRunner.class)
public class HideTest {

    @Test
    public void hiddenItemsLeaveTheListingAndUnhideBringsThemBack() throws Exception {
        Browser b = new Browser();
        File a = Ops.write(new File(b.root, "a.txt"), "text");
        Ops.write(new File(b.root, "Folder/inner.txt"), "inside");
        Ops.write(new File(b.root, "keep.txt"), "kept");
        b.start();
        b.expect("Folder", "a.txt", "keep.txt");

        Ops.select(b, "a.txt", "Folder");
        b.menu("Menu hide");
        b.expect("keep.txt");
        assertTrue(a.exists() && HiddenFileStore.isHidden(a.getAbsolutePath()));

        // Turns showing hidden items on, so that the hidden pair can be selected again.
        b.menu("Menu show hidden");
        b.expect("Folder", "a.txt", "keep.txt");
        Ops.select(b, "a.txt", "Folder");
        b.menu("Menu unhide");
        // Turns showing off again; both names stay listed, which shows the unhide took effect.
        b.menu("Menu show hidden");
        b.expect("Folder", "a.txt", "keep.txt");
    }
}
