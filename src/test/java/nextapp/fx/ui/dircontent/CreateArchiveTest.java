/*
 * Builds archives from the folder view's selection through the archive screen, then reads them
 * back with ArchiveKit and compares every entry's bytes with the sources. create runs one round:
 * it selects the items, rebuilds the archive screen from the intent the menu started, sets the
 * format, password, level and store option, presses start, then runs the queued operation to
 * completion. The archive lands in the root under the name the screen proposed. The test repeats
 * this for each container format, then for the single-stream compressors with one file.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.card.CircleProgressView;
import app.card.ColorSwatch;
import app.res.Strings;
import archive.ArchiveFormat;
import net.lingala.zip4j.model.FileHeader;
import nextapp.fx.ui.Picking;
import nextapp.fx.ui.dir.ArchiveActivity;
import nextapp.xf.operation.Operation;

/** The folder view's selection menu packs the selected files and folder into an archive of the chosen format. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CreateArchiveTest {

    /**
     * The browser that create and the test share; it is set at the start of the test.
     */
    private Browser b;

    /**
     * Selects the items, presses "create archive", chooses the format and level (and the password, typed twice),
     * and confirms; returns the archive under the name the screen proposed once its operation ends.
     */
    private File create(ArchiveFormat format, int level, boolean store, String password, String... items) {
        // A long press starts selection mode; further plain clicks add to it, and the looper is
        // drained after each click so the selection updates.
        b.cell(items[0]).performLongClick();
        b.idle();
        for (int i = 1; i < items.length; i++) {
            b.cell(items[i]).performClick();
            b.idle();
        }
        b.menu(b.activity.getString(Strings.createArchive));
        // The menu starts the archive screen for a result; Robolectric does not launch it, so the
        // test builds it from that intent.
        Intent intent = shadowOf(b.activity).getNextStartedActivityForResult().intent;
        ArchiveActivity screen = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
        View window = screen.getWindow().getDecorView();
        b.idle();
        Picking.find(window, ColorSwatch.class, s -> s.getTag() == format).performClick();
        EditText nameField = Picking.find(window, EditText.class, e -> true);
        // The name is read after the format is picked, so the proposed name already carries that
        // format's extension, for example Archive.zip.
        String name = nameField.getText().toString();
        if (password != null) {
            // The password goes into the first empty field other than the name; once that field is
            // filled, the same search finds the confirmation field.
            Picking.find(window, EditText.class, e -> e != nameField && e.getText().length() == 0).setText(password);
            Picking.find(window, EditText.class, e -> e != nameField && e.getText().length() == 0).setText(password);
        }
        // The seek bar counts from zero, so level 1 is progress 0 and level 5 is progress 4.
        Picking.find(window, SeekBar.class, s -> true).setProgress(level - 1);
        if (store) {
            Picking.find(window, CheckBox.class, c -> true).performClick();
        }
        Picking.find(window, CircleProgressView.class, c -> true).performClick();
        // The screen must finish with result code 9 before the queued operation is run.
        assertEquals(9, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        Operation operation = ArchiveKit.runOperation(b);
        assertEquals(Operation.OperationStatus.COMPLETED, operation.getStatus());
        return new File(b.root, name);
    }

    private static void assertEntries(Map<String, byte[]> expected, Map<String, byte[]> entries) {
        // The key sets are compared first, so a missing or extra entry fails before any bytes are
        // compared; the entry name labels a byte mismatch.
        assertEquals(expected.keySet(), entries.keySet());
        for (String name : expected.keySet()) {
            assertArrayEquals(name, expected.get(name), entries.get(name));
        }
    }

    /** The size of the bytes deflated at that level. */
    private static long deflated(byte[] bytes, int level) {
        // With nowrap set to true, the output is a raw deflate stream with no zlib header or
        // checksum, the form stored in a zip entry, so its size can equal the header's compressed
        // size.
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(bytes);
        deflater.finish();
        long size = 0;
        byte[] buffer = new byte[65536];
        // Each deflate call returns the bytes it wrote into the buffer; the calls are summed until
        // the deflater is finished. For example, a 70000-byte output arrives as 65536 plus 4464.
        while (!deflater.finished()) {
            size += deflater.deflate(buffer);
        }
        return size;
    }

    @Test
    public void eachFormatHoldsTheSelectedFilesAndFolderAtTheChosenLevel() throws Exception {
        b = new Browser();
        Map<String, byte[]> sources = ArchiveKit.sources(b.root);
        b.start();
        b.expect("docs", "data.bin", "notes.txt");
        String[] items = {"docs", "data.bin", "notes.txt"};

        File zip = create(ArchiveFormat.ZIP, 1, false, null, items);
        assertEquals("Archive.zip", zip.getName());
        Map<String, FileHeader> headers = new HashMap<>();
        assertEntries(sources, ArchiveKit.readZip(zip, null, headers));
        // At level 1 the entry must be deflated (zip method 8) to exactly the size Deflater gives
        // at level 1.
        assertEquals(8, headers.get("notes.txt").getCompressionMethod());
        assertEquals(deflated(sources.get("notes.txt"), 1), headers.get("notes.txt").getCompressedSize());

        // AES (256 bits by default), stored: only the password reads it.
        File aes = create(ArchiveFormat.ZIP_AES, 5, true, "s3cret", items);
        headers.clear();
        assertEntries(sources, ArchiveKit.readZip(aes, "s3cret", headers));
        assertEquals(99, headers.get("notes.txt").getEncryptionMethod());
        assertEquals(3, headers.get("notes.txt").getAesExtraDataRecord().getAesStrength());
        // With store checked, the AES record's compression method is 0 even though level 5 was
        // chosen.
        assertEquals(0, headers.get("notes.txt").getAesExtraDataRecord().getCompressionMethod());

        assertEntries(sources, ArchiveKit.read7z(create(ArchiveFormat.SEVENZIP, 5, false, null, items)));
        assertEntries(sources, ArchiveKit.readTar(create(ArchiveFormat.TAR, 5, false, null, items)));
        assertEntries(sources, ArchiveKit.readTar(create(ArchiveFormat.TAR_GZIP, 5, false, null, items)));
        File bz2 = create(ArchiveFormat.TAR_BZIP2, 2, false, null, items);
        assertEntries(sources, ArchiveKit.readTar(bz2));
        // A bzip2 stream starts with BZh followed by its block-size digit, so level 2 shows as
        // BZh2.
        assertEquals("BZh2", new String(Files.readAllBytes(bz2.toPath()), 0, 4, StandardCharsets.US_ASCII));
        assertEntries(sources, ArchiveKit.readTar(create(ArchiveFormat.TAR_XZ, 5, false, null, items)));

        // One file packs into a bare compressed stream, named after it.
        for (ArchiveFormat format : new ArchiveFormat[] {ArchiveFormat.GZIP, ArchiveFormat.BZIP2, ArchiveFormat.XZ}) {
            File packed = create(format, 7, false, null, "notes.txt");
            // Selecting notes.txt alone gives a bare stream named after that file plus the
            // format's extension.
            assertEquals("notes.txt." + format.extension, packed.getName());
            try (InputStream in = ArchiveKit.decompress(packed)) {
                assertArrayEquals(sources.get("notes.txt"), ArchiveKit.read(in));
            }
        }
    }
}
