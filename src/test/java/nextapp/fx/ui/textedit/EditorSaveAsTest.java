/*
 * Checks how a new document is saved: with Save as, into a folder and in a chosen encoding; with
 * Save when it has no name yet, including the overwrite prompt; and opened from the home screen.
 * Steps go through EditorScreen presses and waits. Saves are detected by a new toast appearing,
 * and the bytes on disk are then compared with the text encoded in the charset.
 */
package nextapp.fx.ui.textedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.core2.Preferences;
import app.res.Strings;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A new document saved with "Save as" into a folder, under a name and in a chosen encoding. */
@RunWith(RobolectricTestRunner.class)
public class EditorSaveAsTest {

    /**
     * Every character exists in ISO-8859-1, so both encodings can hold the text, but the bytes
     * differ: "ö" is one byte in Latin-1 and two in UTF-8.
     */
    private static final String TEXT = "Größe: 3 Äpfel für Zoë\n";

    /**
     * The device storage, in which each test writes its files.
     */
    private final File storage = TestDevice.storage();

    @Test
    public void newDocumentSavedAsIsWrittenInTheChosenEncoding() throws Exception {
        File documents = new File(storage, "Documents");
        documents.mkdir();
        File other = new File(storage, "other.txt");
        Files.write(other.toPath(), "other\n".getBytes(StandardCharsets.UTF_8));
        // A file is opened first, so the editor has a folder for Save as to start in.
        EditorActivity editor = EditorTest.view(other);

        EditorScreen.press(editor.getString(Strings.NEW_DOCUMENT));
        assertEquals("", editor.editor.getText().toString());
        EditorScreen.type(editor, TEXT);
        EditorScreen.press(editor.getString(Strings.SAVE_AS));
        // It opens in the folder of the file edited before.
        EditorScreen.waitFor(() -> EditorScreen.texts().contains("Documents"));
        EditorScreen.tap("Documents");
        // The save dialog starts on UTF-8, the encoding of the file edited before.
        saveAs(editor, "UTF-8", "latin1.txt", "ISO-8859-1");
        // The bytes on disk must equal the text encoded as Latin-1, which proves the chosen
        // charset was used.
        assertArrayEquals(TEXT.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(new File(documents, "latin1.txt").toPath()));
        // The document counts as saved once it is written.
        assertFalse(editor.editor.isDocumentDirty());

        // The dialog opens in the saved file's folder, with the encoding the document now has.
        EditorScreen.press(editor.getString(Strings.SAVE_AS));
        // Now the dialog shows ISO-8859-1 and a new name is given, so latin1.txt is left as it
        // was.
        saveAs(editor, "ISO-8859-1", "utf8.txt", "UTF-8");
        assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(documents, "utf8.txt").toPath()));
        // The file opened at the start is never written.
        assertArrayEquals("other\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(other.toPath()));
    }

    @Test
    public void homeScreenItemOpensTheEditorOnANewDocument() throws Exception {
        // With the licence accepted, the explorer starts on its home screen.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        // The text editor is an optional home item: it shows once chosen in the home screen's settings.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setHomeScreen("TextEdit", true);
        ExplorerActivity explorer = EditorScreen.start(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN));
        String title = explorer.getString(Strings.home_text_edit_title);
        EditorScreen.waitFor(() -> EditorScreen.texts().contains(title));
        EditorScreen.tap(title);
        // The explorer only records the intent for the editor; edit() starts the editor from it.
        EditorActivity editor = EditorScreen.edit(shadowOf(explorer).getNextStartedActivity());
        assertEquals(editor.getString(Strings.EDITING_NEW_DOCUMENT), ShadowToast.getTextOfLatestToast());
        assertEquals("", editor.editor.getText().toString());
        // The title shows in capitals on screen, so the upper-cased string is looked for.
        assertTrue(EditorScreen.texts().contains(editor.getString(Strings.untitled).toUpperCase()));
    }

    @Test
    public void saveOnANewDocumentAsksForANameAndAnExistingFileIsOverwrittenOnlyWhenConfirmed() throws Exception {
        File existing = new File(storage, "notes.txt");
        Files.write(existing.toPath(), "old notes\n".getBytes(StandardCharsets.UTF_8));
        // notes.txt is opened and then replaced by a new document, so Save below targets a file
        // that already exists.
        EditorActivity editor = EditorTest.view(existing);
        EditorScreen.press(editor.getString(Strings.NEW_DOCUMENT));
        EditorScreen.type(editor, "new notes\n");

        EditorScreen.press(editor.getString(Strings.SAVE));
        EditorScreen.waitFor(() -> EditorScreen.texts().contains("notes.txt"));
        ((EditText) EditorScreen.find(v -> v instanceof EditText && !(v instanceof EditTextView))).setText("notes.txt");
        EditorScreen.press(editor.getString(Strings.ok));
        EditorScreen.waitFor(() -> EditorScreen.texts().contains(editor.getString(Strings.overwriteMessage)));
        EditorScreen.press(editor.getString(Strings.actionCancel));
        // After Cancel the old content is still on disk.
        assertEquals("old notes\n", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));

        // The toast count is taken before confirming, so that only a toast shown by this save ends
        // the wait.
        int toasts = ShadowToast.shownToastCount();
        EditorScreen.press(editor.getString(Strings.ok));
        EditorScreen.waitFor(() -> EditorScreen.texts().contains(editor.getString(Strings.overwriteMessage)));
        EditorScreen.press(editor.getString(Strings.actionConfirm));
        EditorScreen.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("new notes\n", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
    }

    /** In the open save dialog, which shows the encoding {@code shown}: picks the encoding from the charset list, types the name, presses OK. */
    private static void saveAs(EditorActivity editor, String shown, String name, String charset) throws InterruptedException {
        // The encoding button is found by its formatted title, which contains the encoding now
        // shown.
        EditorScreen.press(editor.getString(Strings.encoding_format, shown));
        RecyclerView charsets = (RecyclerView) EditorScreen.find(v -> v instanceof DataGridView);
        List<String> names = new ArrayList<>(Charset.availableCharsets().keySet());
        // Scrolls the grid to the charset's index among availableCharsets's sorted names. Only
        // cells near the visible rows are bound, and find needs the charset's cell to exist.
        charsets.scrollToPosition(names.indexOf(charset));
        EditorScreen.idle();
        EditorScreen.find(v -> v instanceof CellView && charset.equals(((CellView<?>) v).getValue())).performClick();
        EditorScreen.idle();
        ((EditText) EditorScreen.find(v -> v instanceof EditText && !(v instanceof EditTextView))).setText(name);
        int toasts = ShadowToast.shownToastCount();
        EditorScreen.press(editor.getString(Strings.ok));
        // The save is complete once a new toast shows; it must say the save completed.
        EditorScreen.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(editor.getString(Strings.SAVE_COMPLETE), ShadowToast.getTextOfLatestToast());
    }
}
