/*
 * Starts TextViewerActivity in one of two ways: through the package manager with a VIEW intent and
 * a file: URI, or by class name with an ITEM extra. It then waits for the rows and compares the
 * lines on screen with what was written. The tests cover charset handling, menu settings that
 * outlast the activity, going to a line, the line and character limits, handing over to the
 * editor, compiled Android manifests and read errors. Every file goes to TestDevice.storage(), so
 * a name reused later replaces the earlier file. The shared helpers are write, view, textView and
 * lines.
 */
package nextapp.fx.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import app.core2.Preferences;
import app.dirlist.CatalogFactory;
import app.res.Strings;
import app.viewer.LineNumberedTextView;
import nextapp.fx.TestDevice;
import node.FileNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The text viewer, started as other apps start it (VIEW with a file: URI, resolved through the
 * manifest) or as the file list starts it (explicit intent with the ITEM extra).
 */
@RunWith(RobolectricTestRunner.class)
public class TextViewerTest {

    /**
     * The device storage that every test file is written to; it outlives a single test.
     */
    private final File storage = TestDevice.storage();

    @Test
    public void utf8AndLatin1FilesShowTheirCharacters() throws Exception {
        String utf8 = "Grüße aus Köln – naïve café\n日本語のテキスト\n";
        String latin1 = "Ça a été déjà très bien, garçon.\nÀ bientôt, señor Müller; où êtes-vous?\n";
        // The intent carries only text/plain and no charset, so the viewer has to work out each
        // encoding from the bytes alone.
        Activity viewer = view(write("utf8.txt", utf8, StandardCharsets.UTF_8));
        // The trailing newline adds no empty last row.
        assertEquals(Arrays.asList("Grüße aus Köln – naïve café", "日本語のテキスト"), lines(textView(viewer)));
        viewer = view(write("latin1.txt", latin1, StandardCharsets.ISO_8859_1));
        assertEquals(Arrays.asList("Ça a été déjà très bien, garçon.", "À bientôt, señor Müller; où êtes-vous?"),
                lines(textView(viewer)));
    }

    @Test
    public void menuChangesLineNumbersTextSizeAndColoursAndTheyAreKept() throws Exception {
        File file = write("notes.txt", "first\nsecond\n", StandardCharsets.UTF_8);
        Activity viewer = view(file);
        ViewerScreen.openOverflow();
        // After this press every row carries a number cell, which is what assertShown expects.
        ViewerScreen.press(viewer.getString(Strings.menu_item_line_numbers));
        ViewerScreen.openOverflow();
        ViewerScreen.press(viewer.getString(Strings.menu_item_text_size));
        ((SeekBar) ViewerScreen.find(v -> v instanceof SeekBar)).setProgress(20 - 6);
        ViewerScreen.press(viewer.getString(Strings.actionConfirm));
        ViewerScreen.openOverflow();
        ViewerScreen.press(viewer.getString(Strings.menu_item_color_scheme));
        ViewerScreen.press(viewer.getString(Strings.color_scheme_dark));
        assertShown(textView(viewer), Preferences.SCHEME_WHITE_ON_BLACK_COMPACT.getCount("foregroundText"));

        // Kept: the next viewer starts with the same settings.
        viewer = view(file);
        // A new activity on the same file shows the numbers, size and colour again, so these
        // settings are kept beyond the activity that changed them.
        assertShown(textView(viewer), Preferences.SCHEME_WHITE_ON_BLACK_COMPACT.getCount("foregroundText"));
    }

    private static void assertShown(LineNumberedTextView view, int textColor) {
        // Each row is the number cell followed by the text cell, and only the two lines of
        // notes.txt appear.
        assertEquals(Arrays.asList(Arrays.asList("1", "first"), Arrays.asList("2", "second")), ViewerScreen.rows(view));
        TextView text = (TextView) ViewerScreen.find(v -> v instanceof TextView && "first".equals(((TextView) v).getText().toString()));
        // 20 sp is converted to pixels with the display's metrics, and a tolerance of 0.01 absorbs
        // float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, text.getResources().getDisplayMetrics()),
                text.getTextSize(), 0.01f);
        assertEquals(textColor, text.getCurrentTextColor());
    }

    @Test
    public void goToLineJumpsToTheLineTyped() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 500; i++) {
            text.append("line ").append(i).append('\n');
        }
        Activity viewer = view(write("long.txt", text.toString(), StandardCharsets.UTF_8));
        ViewerScreen.openOverflow();
        ViewerScreen.press(viewer.getString(Strings.menu_item_go_to_line));
        // The entry takes as many digits as the line count has: the fourth is dropped.
        for (String digit : new String[] {"3", "0", "0", "7"}) {
            ViewerScreen.press(digit);
        }
        ViewerScreen.press(viewer.getString(Strings.action_go));
        // The list scrolls until that line is on screen.
        List<String> shown = lines(textView(viewer));
        assertTrue(shown.toString(), shown.contains("line 300") && !shown.contains("line 1"));
    }

    @Test
    public void fileOverTheLineLimitShowsTheTruncationNotice() throws Exception {
        StringBuilder text = new StringBuilder();
        // 51300 lines, 100 more than the limit of 51200 that the notice names.
        for (int i = 1; i <= 51300; i++) {
            text.append(i).append('\n');
        }
        Activity viewer = view(write("huge.txt", text.toString(), StandardCharsets.UTF_8));
        assertEquals(viewer.getString(Strings.text_viewer_truncated), ShadowToast.getTextOfLatestToast());
        ViewerScreen.openOverflow();
        ViewerScreen.press(viewer.getString(Strings.menu_item_bottom));
        List<String> shown = lines(textView(viewer));
        assertEquals(Arrays.asList("51201", "--- EXCEEDED MAXIMUM LINE COUNT (51200)"),
                shown.subList(shown.size() - 2, shown.size()));
    }

    @Test
    public void editOpensTheEditorOnTheSameFile() throws Exception {
        File file = write("todo.txt", "buy milk\n", StandardCharsets.UTF_8);
        FileNode item = (FileNode) CatalogFactory.getFileItem(RuntimeEnvironment.getApplication(), file.getPath());
        // As the file list opens a text file (ItemOpener): the viewer by class name, the item as an extra.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), TextViewerActivity.class.getName())
                .putExtra("nextapp.fx.intent.extra.ITEM", item);
        Activity viewer = ViewerScreen.start(TextViewerActivity.class, intent);
        ViewerScreen.waitFor(() -> textView(viewer) != null && textView(viewer).getChildCount() > 0);
        assertEquals(Arrays.asList("buy milk"), lines(textView(viewer)));

        // Index 1 is the second untitled header icon in traversal order, and pressing it must open
        // the editor.
        ViewerScreen.pressHeaderIcon(viewer, 1);
        Intent started = shadowOf(viewer).getNextStartedActivity();
        // The viewer starts the editor by class name, passes the same file as ITEM, and finishes
        // itself.
        assertEquals("nextapp.fx.ui.textedit.EditorActivity", started.getComponent().getClassName());
        FileNode edited = started.getParcelableExtra("nextapp.fx.intent.extra.ITEM");
        assertEquals(item.getPath(), edited.getPath());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void compiledManifestShowsAsIndentedXml() throws Exception {
        // Files.write creates no parent folders, so tiny must exist before the source is written.
        new File(storage, "tiny").mkdir();
        File source = write("tiny/AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"org.example.tiny\">\n"
                + "  <application android:label=\"Tiny app\">\n"
                + "    <activity android:name=\".Main\" />\n"
                + "  </application>\n"
                + "  <extra>Some text</extra>\n"
                + "</manifest>\n", StandardCharsets.UTF_8);
        File apk = new File(storage, "tiny.apk");
        // Needs aapt on the PATH and the framework resources at this path; it compiles the source
        // manifest into tiny.apk.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", source.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit status fails here, before the viewer is involved.
        assertEquals(0, aapt.waitFor());
        File manifest = new File(storage, "AndroidManifest.xml");
        // The entry is copied out of the apk unchanged, so the viewer gets the compiled form
        // rather than the source.
        try (ZipFile zip = new ZipFile(apk)) {
            Files.copy(zip.getInputStream(zip.getEntry("AndroidManifest.xml")), manifest.toPath());
        }

        Activity viewer = view(manifest);
        List<String> shown = lines(textView(viewer));
        // aapt adds attributes of its own (platform build versions) to the root element.
        assertTrue(shown.get(0), shown.get(0).startsWith("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" ")
                && shown.get(0).contains(" package=\"org.example.tiny\""));
        // Children are indented one space per level, an empty element shows as an open tag and a
        // close tag, and element text gets its own line one level deeper.
        assertEquals(Arrays.asList(
                " <application android:label=\"Tiny app\">",
                "  <activity android:name=\".Main\">",
                "  </activity>",
                " </application>",
                " <extra>",
                "  Some text",
                " </extra>",
                "</manifest>"), shown.subList(1, shown.size()));

        // A copy cut short by its last chunk (the namespace end), while its header still counts
        // those bytes, shows the same document.
        byte[] bytes = Files.readAllBytes(manifest.toPath());
        File cut = new File(storage, "cut.xml");
        Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 24));
        Activity cutViewer = view(cut);
        // view waits without failing, so this check is what catches a viewer that never filled its
        // rows.
        assertTrue("The viewer is still loading", textView(cutViewer) != null && textView(cutViewer).getChildCount() > 0);
        assertEquals(shown, lines(textView(cutViewer)));
    }

    @Test
    public void fileOverTheCharacterLimitIsCutThere() throws Exception {
        StringBuilder text = new StringBuilder();
        // 119 zero digits; with its newline each line is 120 characters, and 50000 lines make
        // 6,000,000, which is above the limit of 5,242,880.
        String line = String.format("%0119d", 0);
        for (int i = 0; i < 50000; i++) {
            text.append(line).append('\n');
        }
        Activity viewer = view(write("wide.txt", text.toString(), StandardCharsets.UTF_8));
        assertEquals(viewer.getString(Strings.text_viewer_truncated), ShadowToast.getTextOfLatestToast());
        ViewerScreen.openOverflow();
        ViewerScreen.press(viewer.getString(Strings.menu_item_bottom));
        List<String> shown = lines(textView(viewer));
        // Only the final row is checked: it must be the notice, whatever partial line comes before
        // it.
        assertEquals("--- EXCEEDED MAXIMUM CHARACTER COUNT (5242880)", shown.get(shown.size() - 1));
    }

    @Test
    public void charsetTheRuntimeLacksIsReadAsUtf8WithANotice() throws Exception {
        // A UCS-4 (3412 order) byte order mark: the detector names a charset that Java cannot decode.
        File file = new File(storage, "ucs4.txt");
        Files.write(file.toPath(), new byte[] {(byte) 0xfe, (byte) 0xff, 0, 0, 'o', 'k'});
        Activity viewer = view(file);
        // The notice names the charset the text is read with.
        assertEquals(viewer.getString(Strings.text_viewer_unsupported_charset, "UTF-8"),
                ShadowToast.getTextOfLatestToast());
        // The byte order mark read as UTF-8 may show as other characters, so only the end of the
        // first line is compared.
        assertTrue(lines(textView(viewer)).get(0).endsWith("ok"));
    }

    @Test
    public void unreadableFileShowsAReadError() throws Exception {
        // The missing file still resolves through the manifest by its text/plain type, and the
        // read then fails inside the viewer.
        Activity viewer = ViewerScreen.startResolved(TextViewerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(storage, "missing.txt")), "text/plain"));
        String error = viewer.getString(Strings.text_viewer_error_read);
        // waitFor returns even on timeout, so the assertion repeats the check.
        ViewerScreen.waitFor(() -> ViewerScreen.texts().contains(error));
        assertTrue(ViewerScreen.texts().toString(), ViewerScreen.texts().contains(error));
    }

    private File write(String name, String text, Charset charset) throws IOException {
        File file = new File(storage, name);
        // Encodes the text with the given charset and replaces any file of that name.
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    /** Opens the file as another app does: VIEW with its file: URI and a text type. */
    static Activity view(File file) throws Exception {
        // startResolved first asserts that the manifest lets TextViewerActivity take this intent.
        Activity viewer = ViewerScreen.startResolved(TextViewerActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain"));
        // Returns once the view has rows, meaning the background load has shown text, or once
        // waitFor gives up.
        ViewerScreen.waitFor(() -> textView(viewer) != null && textView(viewer).getChildCount() > 0);
        return viewer;
    }

    static LineNumberedTextView textView(Activity viewer) {
        // Searches only this activity's window and returns null while the view is not yet visible,
        // which the callers' wait conditions allow for.
        return (LineNumberedTextView) ViewerScreen.find(viewer.getWindow().getDecorView(), v -> v instanceof LineNumberedTextView);
    }

    /** The text of each line on screen, without its number. */
    static List<String> lines(LineNumberedTextView view) {
        List<String> lines = new java.util.ArrayList<>();
        for (List<String> row : ViewerScreen.rows(view)) {
            // The last cell is the line's text whether or not a number cell comes before it, and a
            // row without text gives an empty line.
            lines.add(row.isEmpty() ? "" : row.get(row.size() - 1));
        }
        return lines;
    }
}
