/*
 * Builds a zip from a set of source files and opens it from the folder view through its
 * selection's open-with badge, which starts the extractor activity. The extractor's extract-to
 * action opens a folder picker. After a folder is tapped and extract is pressed, the operation is
 * run. The target folder must then hold exactly the archive's entries with their bytes, and no
 * folder named after the archive may appear.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.res.Strings;
import nextapp.fx.ui.Picking;
import nextapp.fx.ui.viewer.ExtractorActivity;
import nextapp.xf.operation.Operation;

/** From the folder view, open with on an archive offers the extractor, whose "extract to" puts the files in the chosen folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ExtractToTest {

    private Browser b;

    @Test
    public void extractToFromTheFolderViewPutsTheFilesInTheChosenFolder() throws Exception {
        b = new Browser();
        // The map is both the archive's content and the expected result, so its keys are paths
        // inside the archive (data.bin, docs/readme.txt) and its values are their bytes.
        Map<String, byte[]> entries = ArchiveKit.sources(new File(b.root, "sources"));
        ArchiveKit.zip(new File(b.root, "pack.zip"), entries);
        new File(b.root, "target").mkdir();
        b.start();
        b.expect("sources", "target", "pack.zip");

        // Open with, on the selected archive: the extractor.
        b.cell("pack.zip").performLongClick();
        // Lets the long click's selection settle so that the open-with badge can be found.
        b.idle();
        ArchiveKit.openWithBadge(b).performClick();
        b.waitFor("open actions", () -> b.find(b.activity.getString(Strings.Da)) != null);
        b.click(b.activity.getString(Strings.Da));
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // here and the extractor is built from it by hand.
        Intent intent = shadowOf(b.activity).getNextStartedActivity();
        ExtractorActivity extractor = Robolectric.buildActivity(ExtractorActivity.class, intent).setup().get();
        b.waitFor("listing", () -> Picking.find(extractor.getWindow().getDecorView(), TextView.class,
                t -> t.getText().toString().equals("docs/readme.txt")) != null);

        ArchiveKit.press(extractor, extractor.getString(Strings.actionExtractTo));
        // The dialog opened last is the folder picker of extract to.
        Dialog picker = ShadowDialog.getLatestDialog();
        Picking.tapItem(picker.getWindow().getDecorView(), "target");
        ArchiveKit.press(extractor, extractor.getString(Strings.action_extract));
        // The extraction runs here, so the checks below read finished files.
        assertEquals(Operation.OperationStatus.COMPLETED, ArchiveKit.runOperation(b).getStatus());
        assertEquals(entries.keySet(), ArchiveKit.tree(new File(b.root, "target")).keySet());
        assertArrayEquals(entries.get("data.bin"), Files.readAllBytes(new File(b.root, "target/data.bin").toPath()));
        // Extracting to the chosen folder must not also create a folder named after the archive
        // beside it.
        assertFalse(new File(b.root, "pack").exists());
    }
}
