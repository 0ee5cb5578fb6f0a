/*
 * Sets up Media with a new file, a file whose stored row is out of date, a folder marked by
 * .nomedia and a hidden .cache folder. A sibling Media2, whose name begins with Media, is set up
 * as well. The folder scan must add a.jpg, refresh old.jpg and skip both quiet folders. Deleting
 * Media must then remove its rows and keep Media2's.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nextapp.fx.TestMediaStore;

/**
 * What the media store keeps for a folder: its scan leaves out .nomedia and hidden folders and
 * rescans a changed file; its delete takes the rows below it, not those of a folder whose name
 * begins with its own.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScanRulesTest {

    @Test
    public void scanSkipsQuietFoldersAndRescansChangesDeleteTakesTheRowsBelow() throws Exception {
        TestMediaStore.install();
        Browser b = new Browser();
        String added = Ops.write(new File(b.root, "Media/a.jpg"), "new").getPath();
        String changed = Ops.write(new File(b.root, "Media/old.jpg"), "changed").getPath();
        Ops.write(new File(b.root, "Media/Quiet/.nomedia"), "");
        Ops.write(new File(b.root, "Media/Quiet/q.jpg"), "quiet");
        Ops.write(new File(b.root, "Media/.cache/h.jpg"), "hidden");
        File sibling = Ops.write(new File(b.root, "Media2/c.jpg"), "sibling");
        TestMediaStore.insert(changed);
        TestMediaStore.scan(sibling);
        b.start();
        b.cell("Media").performClick();
        b.expect("Quiet", "a.jpg", "old.jpg");

        b.menu("Media scan title");
        Ops.run(b);
        assertEquals(Arrays.asList(added, changed, sibling.getPath()), TestMediaStore.rows());
        // The row's size is that of the file on disk, since "changed" is 7 bytes.
        assertEquals(Long.valueOf(7), TestMediaStore.size(changed));

        b.back();
        b.expect("Media", "Media2");
        Ops.select(b, "Media");
        Ops.action(b, "action_delete");
        b.click("Item operation warning");
        b.click("ACTION CONFIRM");
        Ops.run(b);
        // runScanRequests runs inside the condition, so each poll handles pending requests before
        // the rows are read.
        b.waitFor("the rows below the folder to go", () -> TestMediaStore.runScanRequests() >= 0
                && TestMediaStore.rows().equals(Collections.singletonList(sibling.getPath())));
    }
}
