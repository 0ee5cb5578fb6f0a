/*
 * Test of the large files tool. It builds sparse files on and around the 20 MiB bound plus one
 * small file, then opens the tool from the clean screen. It waits until the results view shows and
 * the progress header is gone, then picks the file names out of the screen's texts in order.
 */
package nextapp.fx.ui.clean;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nextapp.fx.Screens;
import nextapp.fx.ui.search.SearchResultsView;
import nextapp.fx.ui.widget.ProgressHeaderView;

/** Clean, "Large files": the files over 20 MiB, largest first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class LargeFilesTest {

    @Test
    public void listsFilesOverTwentyMebibytesLargestFirst() throws Exception {
        Cleaner c = new Cleaner();
        // n << 20 is n MiB; for example, 21 MiB is 22020096 bytes.
        sparse(new File(c.root, "A/film.mkv"), 21L << 20);
        sparse(new File(c.root, "B/Deep/disk.iso"), 300L << 20);
        sparse(new File(c.root, "A/just-over.bin"), (20L << 20) + 1);
        // The index search takes sizes above the bound: a file of exactly 20 MiB is not listed.
        sparse(new File(c.root, "A/exact.bin"), 20L << 20);
        c.file("A/small.txt", 100, 1);

        c.start();
        Screens.click("Large files title");
        Cleaner.waitFor("the search's end", () -> Cleaner.shown(SearchResultsView.class) != null
                && Cleaner.shown(ProgressHeaderView.class) == null);
        List<String> names = new ArrayList<>();
        for (String text : Screens.texts()) {
            // Only texts shaped like a lower-case name, a dot and an extension count as names,
            // which leaves out sizes and labels.
            if (text.matches("[a-z-]+\\.[a-z]+")) {
                names.add(text);
            }
        }
        assertEquals(Arrays.asList("disk.iso", "film.mkv", "just-over.bin"), names);
    }

    /** A file of this length whose content takes no room (sparse). */
    private static void sparse(File file, long length) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength extends the file without writing content, so even 300 MiB takes little
            // real room.
            out.setLength(length);
        }
    }
}
