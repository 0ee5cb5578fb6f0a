/*
 * Copies two root files and a nested folder into Target through the selection's copy action and
 * the clipboard paste, then checks the bytes at both ends.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Copy two files and a folder, then paste them into another folder from the clipboard panel. */
@RunWith(RobolectricTestRunner.class)
public class CopyTest {

    @Test
    public void copiedItemsArriveWithTheirBytesAndTheSourcesStay() throws Exception {
        Browser b = new Browser();
        File a = Ops.write(new File(b.root, "a.txt"), "first file");
        File c = Ops.write(new File(b.root, "c.bin"), "second file");
        File deep = Ops.write(new File(b.root, "Folder/Sub/deep.txt"), "deep inside");
        new File(b.root, "Target").mkdirs();
        b.start();
        b.expect("Folder", "Target", "a.txt", "c.bin");

        Ops.select(b, "a.txt", "c.bin", "Folder");
        Ops.action(b, "action_copy");
        b.cell("Target").performClick();
        // Target starts empty, so its empty message shows the listing is open before the paste.
        b.waitFor("the empty folder", () -> b.find("Folder message empty") != null);
        Ops.paste(b);
        Ops.run(b);

        File target = new File(b.root, "Target");
        assertEquals("first file", Ops.read(new File(target, "a.txt")));
        assertEquals("second file", Ops.read(new File(target, "c.bin")));
        // The nested file shows that folders are copied recursively, with Sub kept inside Folder.
        assertEquals("deep inside", Ops.read(new File(target, "Folder/Sub/deep.txt")));
        assertEquals("first file", Ops.read(a));
        assertEquals("second file", Ops.read(c));
        assertEquals("deep inside", Ops.read(deep));
        // The view is left in Target, which now lists the three pasted items.
        b.expect("Folder", "a.txt", "c.bin");
    }
}
