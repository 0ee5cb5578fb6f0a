/*
 * Creates archives of each supported format, opens each one in the extractor as a VIEW from
 * another app would, extracts it and compares the result with the sources. open and extract share
 * the browser field: open waits until the listing shows a known entry, and extract presses the
 * extract button and runs the queued operation to completion. A second test builds archives whose
 * entry paths climb above the target and checks that only the safe entry is written and that
 * nothing lands outside the inbox folder.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import app.res.Strings;
import nextapp.fx.TestMediaStore;
import nextapp.fx.ui.Picking;
import nextapp.fx.ui.viewer.ExtractorActivity;
import nextapp.xf.operation.Operation;

/** The extractor lists an archive and extracts it next to itself or into the chosen folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ExtractArchiveTest {

    private Browser b;

    /** Opens the archive as another app does (VIEW with its file: URI and type) and waits until it lists the entry. */
    private ExtractorActivity open(File archive, String type, String entry) throws Exception {
        // The wait on the entry's name makes sure the archive has been read and listed before
        // extract is pressed.
        ExtractorActivity extractor = Picking.request(ExtractorActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(archive), type));
        b.waitFor("listing", () -> Picking.find(extractor.getWindow().getDecorView(), TextView.class,
                t -> t.getText().toString().equals(entry)) != null);
        return extractor;
    }

    private void extract(Activity extractor) {
        ArchiveKit.press(extractor, extractor.getString(Strings.actionExtract));
        Operation operation = ArchiveKit.runOperation(b);
        assertEquals(Operation.OperationStatus.COMPLETED, operation.getStatus());
    }

    @Test
    public void eachFormatExtractsIntoAFolderNamedAfterIt() throws Exception {
        // Installed first, so the media scan requests made while extracting can be run and checked
        // below.
        TestMediaStore.install();
        b = new Browser();
        Map<String, byte[]> entries = ArchiveKit.sources(new File(b.root, "sources"));
        // A TreeMap keeps the rounds in name order, a.zip to g.rar, each extracting into its own
        // folder beside the archives.
        Map<String, String> archives = new TreeMap<>();
        archives.put("a.zip", "application/zip");
        archives.put("b.7z", "application/x-7z-compressed");
        archives.put("c.tar", "application/x-tar");
        archives.put("d.tar.gz", "application/x-compressed-tar");
        archives.put("e.tar.bz2", "application/x-bzip-compressed-tar");
        archives.put("f.tar.xz", "application/x-xz-compressed-tar");
        archives.put("g.rar", "application/x-rar-compressed");
        ArchiveKit.zip(new File(b.root, "a.zip"), entries);
        ArchiveKit.sevenZip(new File(b.root, "b.7z"), entries);
        ArchiveKit.tar(new File(b.root, "c.tar"), entries);
        ArchiveKit.tar(new File(b.root, "d.tar.gz"), entries);
        ArchiveKit.tar(new File(b.root, "e.tar.bz2"), entries);
        ArchiveKit.tar(new File(b.root, "f.tar.xz"), entries);
        ArchiveKit.rar(new File(b.root, "g.rar"), entries);
        for (Map.Entry<String, String> archive : archives.entrySet()) {
            extract(open(new File(b.root, archive.getKey()), archive.getValue(), "notes.txt"));
            // The folder is the archive name cut at its first dot; for example, d.tar.gz extracts
            // into d.
            Map<String, byte[]> extracted = ArchiveKit.tree(new File(b.root, archive.getKey().replaceAll("\\..*", "")));
            assertEquals(archive.getKey(), entries.keySet(), extracted.keySet());
            for (String name : entries.keySet()) {
                assertArrayEquals(archive.getKey() + ": " + name, entries.get(name), extracted.get(name));
            }
            // Each file written is handed to the media scan when its stream closes.
            File folder = new File(b.root, archive.getKey().replaceAll("\\..*", ""));
            List<String> files = List.of(new File(folder, "data.bin").getPath(),
                    new File(folder, "docs/readme.txt").getPath(), new File(folder, "notes.txt").getPath());
            // Each poll first runs the pending scan requests, then checks that all three extracted
            // paths have rows.
            b.waitFor(archive.getKey() + ": the scan of each file", () -> TestMediaStore.runScanRequests() >= 0
                    && TestMediaStore.rows().containsAll(files));
        }

        // A compressed file comes back next to itself, named without the compressor's extension.
        archives.clear();
        archives.put("h.txt.gz", "application/x-gzip");
        archives.put("i.txt.bz2", "application/bzip2");
        archives.put("j.txt.xz", "application/x-xz");
        for (Map.Entry<String, String> archive : archives.entrySet()) {
            try (OutputStream out = ArchiveKit.compress(new File(b.root, archive.getKey()))) {
                out.write(entries.get("notes.txt"));
            }
            // Only the last extension is cut, so h.txt.gz gives h.txt, which must appear beside
            // the archive with notes.txt's bytes.
            String name = archive.getKey().replaceAll("\\.[a-z0-9]*$", "");
            extract(open(new File(b.root, archive.getKey()), archive.getValue(), name));
            assertArrayEquals(name, entries.get("notes.txt"), Files.readAllBytes(new File(b.root, name).toPath()));
        }
    }

    @Test
    public void entriesClimbingOutOfTheTargetAreSkipped() throws Exception {
        b = new Browser();
        Map<String, byte[]> entries = new TreeMap<>();
        // Two climbing forms: a leading .., and a path that enters docs and then climbs two
        // levels.
        entries.put("../escaped.txt", ArchiveKit.bytes("out"));
        entries.put("docs/../../escaped2.txt", ArchiveKit.bytes("out"));
        entries.put("good.txt", ArchiveKit.bytes("in"));
        Map<String, String> archives = new TreeMap<>();
        archives.put("a.zip", "application/zip");
        archives.put("b.7z", "application/x-7z-compressed");
        archives.put("c.tar.gz", "application/x-compressed-tar");
        // The archives sit in inbox, so an entry that escapes one level lands in the root, where
        // it is checked for below.
        File folder = new File(b.root, "inbox");
        folder.mkdir();
        ArchiveKit.zip(new File(folder, "a.zip"), entries);
        ArchiveKit.sevenZip(new File(folder, "b.7z"), entries);
        ArchiveKit.tar(new File(folder, "c.tar.gz"), entries);
        for (Map.Entry<String, String> archive : archives.entrySet()) {
            extract(open(new File(folder, archive.getKey()), archive.getValue(), "good.txt"));
            File target = new File(folder, archive.getKey().replaceAll("\\..*", ""));
            // Each target must hold good.txt alone; the climbing entries are dropped rather than
            // flattened into it.
            assertEquals(archive.getKey(), List.of("good.txt"), List.copyOf(ArchiveKit.tree(target).keySet()));
        }
        String[] names = folder.list();
        Arrays.sort(names);
        // inbox must hold only the three archives and their three folders, so no escaped file was
        // written beside them either.
        assertEquals(List.of("a", "a.zip", "b", "b.7z", "c", "c.tar.gz"), List.of(names));
        assertFalse(new File(b.root, "escaped.txt").exists());
        assertFalse(new File(b.root, "escaped2.txt").exists());
    }
}
