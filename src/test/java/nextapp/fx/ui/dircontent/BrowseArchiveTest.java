/*
 * Packs the same sample files as a zip, a 7z and a tar.gz, then opens each archive from the
 * storage listing. It checks that the entries list as a folder and files of the right node types,
 * that the folder opens, and that a text file inside starts the text viewer showing its content.
 * Two backs return to the storage listing before the next archive.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import node.ContainerNode;
import node.FileNode;
import nextapp.fx.ui.Picking;
import nextapp.fx.ui.viewer.TextViewerActivity;

/** A tap on a zip, 7z or tar.gz in the folder view lists its entries as folders and files; a text entry opens and reads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BrowseArchiveTest {

    private Browser b;

    @Test
    public void zipSevenZipAndTarGzBrowseAsFolders() throws Exception {
        b = new Browser();
        Map<String, byte[]> entries = ArchiveKit.sources(new File(b.root, "sources"));
        // The folder is implied by the path of its file, as in archives made without folder entries.
        entries.remove("docs/");
        ArchiveKit.zip(new File(b.root, "pack.zip"), entries);
        ArchiveKit.sevenZip(new File(b.root, "pack.7z"), entries);
        ArchiveKit.tar(new File(b.root, "pack.tar.gz"), entries);
        b.start();
        // The sources folder lists along with the archives, and folders come before files.
        b.expect("sources", "pack.7z", "pack.tar.gz", "pack.zip");

        for (String name : new String[] {"pack.zip", "pack.7z", "pack.tar.gz"}) {
            b.cell(name).performClick();
            b.idle();
            b.expect("docs", "data.bin", "notes.txt");
            assertTrue(b.cell("docs").getValue() instanceof ContainerNode);
            assertTrue(b.cell("notes.txt").getValue() instanceof FileNode);
            b.cell("docs").performClick();
            b.expect("readme.txt");
            b.cell("readme.txt").performClick();
            b.idle();
            // Robolectric records the viewer's intent without starting it, so the test builds the
            // viewer activity from that intent and waits for its text.
            Intent viewer = shadowOf(b.activity).getNextStartedActivity();
            assertEquals("nextapp.fx.ui.viewer.TextViewerActivity", viewer.getComponent().getClassName());
            ActivityController<TextViewerActivity> text = Robolectric.buildActivity(TextViewerActivity.class, viewer).setup();
            View window = text.get().getWindow().getDecorView();
            b.waitFor("text", () -> Picking.find(window, TextView.class, t -> t.getText().toString().equals("Read me first.")) != null);
            // The viewer is destroyed before going back, so each archive starts from the explorer
            // alone.
            text.pause().stop().destroy();
            b.back();
            // The first back leaves docs and the second leaves the archive.
            b.back();
            b.expect("sources", "pack.7z", "pack.tar.gz", "pack.zip");
        }
    }
}
