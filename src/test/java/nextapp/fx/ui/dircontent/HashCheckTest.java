/*
 * Each test writes files, waits for them in the folder view, and reads the compare row of a file's
 * checksum tab, which shows what the file's digests were checked against. The helpers keep a fixed
 * order: any copy in the folder view comes first, then the file is long-clicked, its details
 * opened and its digests computed. Closing leaves both the details and the selection, so each
 * check starts from a plain listing. The field holds the Browser of the running test.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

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
 * The checksum tab's rules: the copied hash file's name chooses the digest it is checked against,
 * and only one copied file with a hash line of that digest's length counts; otherwise a signature
 * copied as text is compared; a file that cannot be read shows the hash error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w700dp-h1600dp") // wide enough for the selection header's details action
public class HashCheckTest {

    private Browser b;

    @Test
    public void theCopiedHashFileChoosesTheDigestAndNeedsALineOfItsLength() throws Exception {
        b = new Browser();
        OpenKit.write(new File(b.root, "a.txt"), "text a");
        // A comment line and the * marker of a binary-mode line are both accepted, since the MD5
        // line still matches.
        OpenKit.write(new File(b.root, "a.txt.md5"), "# a comment\n" + hex("MD5", "text a") + " *a.txt\n");
        // This file holds MD5's 32 hex digits rather than SHA-1's 40, so its name selects SHA-1
        // and no line of that length is found.
        OpenKit.write(new File(b.root, "a.txt.sha1"), hex("MD5", "text a") + "  a.txt\n");
        b.start();
        shown("a.txt", "a.txt.md5", "a.txt.sha1");

        copy("a.txt.md5");
        assertEquals("Hash check match source Label storage phone/a.txt.md5", compareRow("a.txt"));
        // A SHA-1 file holding a line of MD5's length has no hash to check: the text clipboard is used.
        copy("a.txt.sha1");
        assertEquals("Hash check copy", compareRow("a.txt"));
        // Two copied files: neither is checked.
        b.cell("a.txt.md5").performLongClick();
        b.idle();
        copy("a.txt.sha1");
        // Two copied files give no single hash file, so the row falls back just as it did with the
        // SHA-1 file alone.
        assertEquals("Hash check copy", compareRow("a.txt"));
    }

    @Test
    public void aSignatureCopiedFromOneFileChecksAnother() throws Exception {
        b = new Browser();
        OpenKit.write(new File(b.root, "one.txt"), "same text");
        OpenKit.write(new File(b.root, "two.txt"), "same text");
        OpenKit.write(new File(b.root, "three.txt"), "other text");
        b.start();
        shown("one.txt", "three.txt", "two.txt");

        DetailsActivity details = hashes("one.txt");
        // Copies one.txt's signature from its own details; the compare row then reports that
        // source and target are the same file.
        Screens.click("Hash check copy");
        assertEquals("Hash check same file", DetailsScreen.value(details, "HASH CHECK HEADER COMPARE"));
        close(details);
        // The copied signature carries its source file, which the compare rows of the other files
        // name.
        assertEquals("Hash check match source Label storage phone/one.txt", compareRow("two.txt"));
        assertEquals("Hash check mismatch source Label storage phone/one.txt", compareRow("three.txt"));

        // A hash line as another app writes it ("MD5 (name) = digest"), copied as text.
        ClipboardManager clipboard = (ClipboardManager) b.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A plain-text clip replaces the copied signature; the row names its algorithm instead of
        // a source file.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "MD5 (one.txt) = " + hex("MD5", "same text")));
        assertEquals("Hash check match algorithms MD5", compareRow("two.txt"));
    }

    @Test
    public void aFileThatCannotBeReadShowsTheHashError() throws Exception {
        b = new Browser();
        File gone = OpenKit.write(new File(b.root, "gone.txt"), "soon gone");
        b.start();
        shown("gone.txt");
        b.cell("gone.txt").performLongClick();
        b.idle();
        DetailsScreen.pressSelectionDetails(b.activity);
        DetailsActivity details = DetailsScreen.startFrom(b.activity);
        // The file is removed after the details are open but before the digests start, so reading
        // it fails.
        assertTrue(gone.delete());
        Screens.click("DETAILS TAB CHECKSUM");
        Screens.click("Hash check start");
        DetailsScreen.waitFor("the error", () -> DetailsScreen.texts(details).contains("Hash check error"));
        // hashes() cannot be used in this test, because it waits for the compare row and an error
        // never shows one.
        assertFalse(DetailsScreen.texts(details).contains("HASH CHECK HEADER COMPARE"));
    }

    /** Waits until the listing shows these files (the storage keeps the files of this class's other tests). */
    private void shown(String... names) {
        b.waitFor("the files", () -> b.names().containsAll(java.util.List.of(names)));
    }

    /** Copies the file in the folder view (with any items already selected). */
    private void copy(String name) {
        b.cell(name).performLongClick();
        b.idle();
        b.click("COPY");
    }

    /** Opens the file's details from the folder view's selection and computes its digests. */
    private DetailsActivity hashes(String name) throws Exception {
        b.cell(name).performLongClick();
        b.idle();
        DetailsScreen.pressSelectionDetails(b.activity);
        DetailsActivity details = DetailsScreen.startFrom(b.activity);
        Screens.click("DETAILS TAB CHECKSUM");
        Screens.click("Hash check start");
        DetailsScreen.waitFor("the digests", () -> DetailsScreen.texts(details).contains("HASH CHECK HEADER COMPARE"));
        return details;
    }

    /** The comparison row of the file's digests; back in the folder view after. */
    private String compareRow(String name) throws Exception {
        // hashes waits for the compare row, so the value read here is final.
        DetailsActivity details = hashes(name);
        String row = DetailsScreen.value(details, "HASH CHECK HEADER COMPARE");
        close(details);
        return row;
    }

    private void close(DetailsActivity details) {
        // Both steps are needed so that the next long click starts a fresh selection rather than
        // adding to this one.
        Screens.back(details);
        b.back(); // leaves the selection
    }

    private static String hex(String algorithm, String text) throws Exception {
        // Produces lowercase hex of the UTF-8 bytes, the form used by the hash files and the
        // pasted text.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")));
    }
}
