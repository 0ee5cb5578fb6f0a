/*
 * Writes a 1,100-byte text file with a hash file holding its SHA-256, and a second file whose hash
 * file holds that same digest, so one check matches and the other does not. For each file, the
 * hash file is copied from the folder view, then the file is selected and its details opened. The
 * details labels are checked, the checksum tab computes three digests, and the compare row names
 * the copied hash file as its source.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.MessageDigest;
import java.util.HexFormat;

import nextapp.fx.OpenKit;
import nextapp.fx.Screens;
import nextapp.fx.ui.details.DetailsActivity;
import nextapp.fx.ui.details.DetailsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Details of a file from the folder view's selection: its name, path, size and type, its digests,
 * and the check against a copied hash file that lies beside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w700dp-h1600dp") // wide enough for the selection header's details action
public class FileDetailsTest {

    private Browser b;

    @Test
    public void showsTheFileAndItsDigestsAndChecksACopiedHashFile() throws Exception {
        b = new Browser();
        // Eleven characters repeated 100 times give 1,100 bytes, which shows as 1.1 KiB (1,100 /
        // 1,024 rounds to 1.1).
        String text = "some notes\n".repeat(100);
        File notes = OpenKit.write(new File(b.root, "notes.txt"), text);
        OpenKit.write(new File(b.root, "notes.txt.sha256"), hex("SHA-256", text) + "  notes.txt\n");
        OpenKit.write(new File(b.root, "other.txt"), "other notes");
        // This is the digest of the notes text, not of other.txt's own content, so the check of
        // other.txt reports a mismatch.
        OpenKit.write(new File(b.root, "other.txt.sha256"), hex("SHA-256", text) + "  other.txt\n");
        b.start();
        b.expect("notes.txt", "notes.txt.sha256", "other.txt", "other.txt.sha256");

        DetailsActivity details = details("notes.txt.sha256", "notes.txt");
        // The title shows the name in capitals followed by a zero-width non-joiner.
        assertTrue(DetailsScreen.texts(details).contains("NOTES.TXT\u200c"));
        assertEquals(notes.getAbsolutePath(), DetailsScreen.value(details, "LABEL PATH"));
        // The size value holds the rounded size with a no-break space before the unit, and the
        // exact byte count on a second line.
        assertEquals("1.1\u00a0KiB\n(Byte count format 1,100)", DetailsScreen.value(details, "LABEL SIZE"));
        assertEquals("text/plain", DetailsScreen.value(details, "LABEL MIME TYPE"));
        assertTrue(DetailsScreen.texts(details).contains("TYPE FILE"));

        hashes(details);
        // The screen shows each digest as lowercase hex pairs separated by single spaces, which is
        // the form spaced() builds.
        assertEquals(spaced("SHA-256", text), DetailsScreen.value(details, "HASH CHECK HEADER SHA256"));
        assertEquals(spaced("SHA-1", text), DetailsScreen.value(details, "HASH CHECK HEADER SHA1"));
        assertEquals(spaced("MD5", text), DetailsScreen.value(details, "HASH CHECK HEADER MD5"));
        assertEquals("Hash check match source Label storage phone/notes.txt.sha256", DetailsScreen.value(details, "HASH CHECK HEADER COMPARE"));
        // Closing the details returns to the folder view with the file still selected.
        Screens.back(details);
        b.back(); // leaves the selection

        details = details("other.txt.sha256", "other.txt");
        hashes(details);
        assertEquals("Hash check mismatch source Label storage phone/other.txt.sha256", DetailsScreen.value(details, "HASH CHECK HEADER COMPARE"));
    }

    /** Copies the hash file in the folder view, then opens the details of the file from its selection. */
    private DetailsActivity details(String hashFile, String file) throws Exception {
        // Copying first puts the hash file on the clipboard, which the compare row later names as
        // its source.
        b.cell(hashFile).performLongClick();
        b.idle();
        b.click("COPY");
        b.cell(file).performLongClick();
        b.idle();
        DetailsScreen.pressSelectionDetails(b.activity);
        return DetailsScreen.startFrom(b.activity);
    }

    /**
     * Opens the checksum tab and starts the computation, then treats the appearance of the compare
     * row as the end of it.
     */
    private static void hashes(DetailsActivity details) {
        Screens.click("DETAILS TAB CHECKSUM");
        Screens.click("Hash check start");
        DetailsScreen.waitFor("the digests", () -> DetailsScreen.texts(details).contains("HASH CHECK HEADER COMPARE"));
    }

    /**
     * Digests the UTF-8 bytes of the text, so the expected values match a file written from the
     * same text.
     */
    private static byte[] digest(String algorithm, String text) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
    }

    /**
     * Produces lowercase hex with no separator, the form of the digest in a .sha256 line.
     */
    private static String hex(String algorithm, String text) throws Exception {
        return HexFormat.of().formatHex(digest(algorithm, text));
    }

    private static String spaced(String algorithm, String text) throws Exception {
        return HexFormat.ofDelimiter(" ").formatHex(digest(algorithm, text));
    }
}
