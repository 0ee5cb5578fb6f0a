/*
 * Tests the text editor on real files in device storage. Each test writes a file in a given
 * charset, opens it through a VIEW intent or from the explorer, acts through EditorScreen (typing
 * through the input connection, pressing menu items by title, pressing Back) and checks the
 * document text, the cursor, the clipboard, the bytes on disk or the texts on screen. view() opens
 * files the way another app would, so the editor's manifest entry is exercised as well.
 */
package nextapp.fx.ui.textedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.res.Strings;
import app.ui.action.ActionBadgeView;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.ExplorerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The text editor on a file another app hands it (VIEW with a file: URI, resolved through the
 * manifest): typing, saving, leaving, and the Edit and File menus' tools.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Every character is in ISO-8859-1 and several are outside ASCII, so reading or saving it in
     * the wrong encoding would change the text or the bytes.
     */
    private static final String LATIN1 = "Ça a été déjà très bien, garçon.\nÀ bientôt, señor Müller; où êtes-vous?\n";

    /**
     * The device storage, in which write() creates each test's files.
     */
    private final File storage = TestDevice.storage();

    @Test
    public void fileFromAViewIntentIsEditedAndSavedInItsEncoding() throws Exception {
        File file = write("lettre.txt", LATIN1, StandardCharsets.ISO_8859_1);
        EditorActivity editor = view(file);
        // The text reads back as written, so the Latin-1 bytes were decoded as Latin-1.
        assertEquals(LATIN1, editor.editor.getText().toString());

        // Moves the cursor to the end, so the typed line is appended.
        editor.editor.setSelection(editor.editor.length());
        EditorScreen.type(editor, "Grüße, François\n");
        EditorScreen.press(editor.getString(Strings.SAVE));
        EditorScreen.waitFor(() -> !editor.editor.isDocumentDirty());
        // The whole file is still Latin-1, with one byte for each "ü", "ß" and "ç".
        assertArrayEquals((LATIN1 + "Grüße, François\n").getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(file.toPath()));
        assertEquals(editor.getString(Strings.SAVE_COMPLETE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileFromTheFolderViewsOpenWithIsEditedAndSavedInItsEncoding() throws Exception {
        String utf8 = "Grüße aus Köln – naïve café\n";
        write("notiz.txt", utf8, StandardCharsets.UTF_8);
        ExplorerActivity explorer = EditorScreen.browse("notiz.txt");
        // A long press selects the file; its open-with badge, then the editor's row in the dialog.
        EditorScreen.cell("notiz.txt").performLongClick();
        View badges = EditorScreen.find(EditorScreen.cell("notiz.txt"), v -> v instanceof ActionBadgeView);
        ((ViewGroup) badges).getChildAt(1).performClick();
        // Waits for the dialog row titled with Strings.Na, which the tap below then opens.
        EditorScreen.waitFor(() -> EditorScreen.texts().contains(explorer.getString(Strings.Na)));
        EditorScreen.tap(explorer.getString(Strings.Na));
        EditorActivity editor = EditorScreen.edit(shadowOf(explorer).getNextStartedActivity());
        assertEquals(utf8, editor.editor.getText().toString());

        EditorScreen.type(editor, "Liebe ");
        EditorScreen.press(editor.getString(Strings.SAVE));
        EditorScreen.waitFor(() -> !editor.editor.isDocumentDirty());
        // Nothing moved the cursor, so "Liebe " lands at the start; the file stays UTF-8.
        assertArrayEquals(("Liebe " + utf8).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(storage, "notiz.txt").toPath()));
    }

    @Test
    public void folderViewOpensTextFilesInTheEditorWhenTheSettingSaysSo() throws Exception {
        write("plan.txt", "plan\n", StandardCharsets.UTF_8);
        // commit() writes the setting before the explorer starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("textViewerUseEditor", true).commit();
        ExplorerActivity explorer = EditorScreen.browse("plan.txt");
        // A plain click, with no long press, opens the file because of the setting.
        EditorScreen.cell("plan.txt").performClick();
        EditorScreen.idle();
        EditorActivity editor = EditorScreen.edit(shadowOf(explorer).getNextStartedActivity());
        assertEquals("plan\n", editor.editor.getText().toString());
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() throws Exception {
        File file = write("draft.txt", "first draft\n", StandardCharsets.UTF_8);
        EditorActivity editor = view(file);
        EditorScreen.type(editor, "new ");
        EditorScreen.back(editor);
        // The editor stays open while the prompt shows.
        assertFalse(editor.isFinishing());
        assertTrue(EditorScreen.texts().toString(), EditorScreen.texts().contains(editor.getString(Strings.SAVE_CHANGES_PROMPT, "draft.txt")));

        // Discard: the editor closes and the file keeps its text.
        EditorScreen.press(editor.getString(Strings.DELETE_CONFIRM));
        assertTrue(editor.isFinishing());
        assertEquals("first draft\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void leavingSavesWhenAskedAndLeavesAtOnceWithoutChanges() throws Exception {
        File file = write("draft.txt", "first draft\n", StandardCharsets.UTF_8);
        EditorActivity editor = view(file);
        EditorScreen.type(editor, "new ");
        EditorScreen.back(editor);
        EditorScreen.press(editor.getString(Strings.SAVE));
        EditorScreen.waitFor(editor::isFinishing);
        // The cursor was at 0 when "new " was typed, so the saved text is "new first draft\n".
        assertEquals("new first draft\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Opened again, the file matches what was saved, so Back closes it at once.
        EditorActivity clean = view(file);
        EditorScreen.back(clean);
        assertTrue(clean.isFinishing());
    }

    @Test
    public void anotherFileSentWhileEditingAsksBeforeReplacingTheDocument() throws Exception {
        File first = write("one.txt", "one\n", StandardCharsets.UTF_8);
        File second = write("two.txt", "two\n", StandardCharsets.UTF_8);
        // A controller is kept so that later intents can be delivered to this same activity.
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(first), "text/plain")).setup();
        EditorActivity editor = controller.get();
        EditorScreen.waitFor(() -> editor.editor.getParent() != null);
        EditorScreen.type(editor, "edited ");

        // singleTop: the running editor gets the new intent; with no file in it, the document stays.
        controller.newIntent(new Intent(editor, EditorActivity.class));
        EditorScreen.idle();
        assertEquals("edited one\n", editor.editor.getText().toString());

        // The document has unsaved changes, so it is not replaced until the user answers.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(second), "text/plain"));
        EditorScreen.idle();
        assertEquals("edited one\n", editor.editor.getText().toString());
        // Discarding the changes loads the second file. The first file keeps its text on disk.
        EditorScreen.press(editor.getString(Strings.DELETE_CONFIRM));
        EditorScreen.waitFor(() -> editor.editor.getText().toString().equals("two\n"));
        assertEquals("two\n", editor.editor.getText().toString());
        assertEquals("one\n", new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void enterWithAutoIndentReplacesASelectionMadeBackwards() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("textEditAutoIndent", true).commit();
        EditorActivity editor = view(write("indent.txt", "  abc\nxyz\n", StandardCharsets.UTF_8));
        // The cursor after "abc", the selection extended back to its start.
        editor.editor.setSelection(5);
        editor.editor.extendSelection(2);
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        EditorScreen.idle();
        // Enter replaces "abc" with a line break and the line's two-space indent: "  " + "\n" + "
        // " + "\nxyz\n".
        assertEquals("  \n  \nxyz\n", editor.editor.getText().toString());
    }

    @Test
    public void searchIgnoresCaseAndWrapsAround() throws Exception {
        EditorActivity editor = view(write("greek.txt", "alpha Beta\ngamma\nbeta delta\n", StandardCharsets.UTF_8));
        EditorScreen.press(editor.getString(Strings.SEARCH));
        EditText query = (EditText) EditorScreen.find(v -> v instanceof EditText && !(v instanceof EditTextView));
        query.setText("BETA");
        // One match is recorded per search action, as selection start and end.
        int[][] found = new int[3][];
        for (int i = 0; i < 3; i++) {
            query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            EditorScreen.idle();
            found[i] = new int[] {editor.editor.getSelectionStart(), editor.editor.getSelectionEnd()};
        }
        // "Beta" takes 6–10 in "alpha Beta\n". "gamma\n" takes 11–16, so "beta" takes 17–21. The
        // third search wraps back to 6–10.
        assertArrayEquals(new int[][] {{6, 10}, {17, 21}, {6, 10}}, found);

        query.setText("omega");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        EditorScreen.idle();
        // A query with no match leaves only the not-found toast.
        assertEquals(editor.getString(Strings.NOT_FOUND), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToLineMovesTheCursorToThatLine() throws Exception {
        EditorActivity editor = view(write("lines.txt", "one\ntwo\nthree\nfour\n", StandardCharsets.UTF_8));
        EditorScreen.press(editor.getString(Strings.JUMP_TO));
        // Presses the item titled "3".
        EditorScreen.press("3");
        EditorScreen.press(editor.getString(Strings.action_go));
        assertEquals("one\ntwo\n".length(), editor.editor.getSelectionStart());
    }

    @Test
    public void undoAndRedoStepThroughTheEditsBackToTheSavedText() throws Exception {
        EditorActivity editor = view(write("history.txt", "base\n", StandardCharsets.UTF_8));
        // The cursor is at 0, so this gives "one base\n"; "two" then goes at the end.
        EditorScreen.type(editor, "one ");
        editor.editor.setSelection(editor.editor.length());
        EditorScreen.type(editor, "two");
        EditorScreen.press(editor.getString(Strings.HISTORY));
        EditorScreen.press(editor.getString(Strings.UNDO));
        assertEquals("one base\n", editor.editor.getText().toString());
        EditorScreen.press(editor.getString(Strings.UNDO));
        assertEquals("base\n", editor.editor.getText().toString());
        // Undoing the two edits gives the loaded text again, which counts as not dirty.
        assertFalse("back at the loaded text", editor.editor.isDocumentDirty());
        EditorScreen.press(editor.getString(Strings.REDO));
        EditorScreen.press(editor.getString(Strings.REDO));
        // Redo restores both edits in order, and the document is dirty again.
        assertEquals("one base\ntwo", editor.editor.getText().toString());
        assertTrue(editor.editor.isDocumentDirty());
    }

    @Test
    public void cutCopyPasteAndSelectAll() throws Exception {
        EditorActivity editor = view(write("clip.txt", "alpha beta\n", StandardCharsets.UTF_8));
        EditorScreen.press(editor.getString(Strings.SELECT_ALL));
        assertEquals(0, editor.editor.getSelectionStart());
        assertEquals("alpha beta\n".length(), editor.editor.getSelectionEnd());

        // Selects "alpha ", offsets 0 to 6.
        editor.editor.setSelection(0, 6);
        EditorScreen.press(editor.getString(Strings.CUT));
        assertEquals("beta\n", editor.editor.getText().toString());
        assertEquals("alpha ", clipboard(editor));
        editor.editor.setSelection(editor.editor.length());
        EditorScreen.press(editor.getString(Strings.PASTE));
        // Pasting at the end appends the cut text to the remaining "beta\n".
        assertEquals("beta\nalpha ", editor.editor.getText().toString());

        // Selects "beta"; copying leaves the text as it was.
        editor.editor.setSelection(0, 4);
        EditorScreen.press(editor.getString(Strings.COPY));
        assertEquals("beta", clipboard(editor));
        assertEquals("beta\nalpha ", editor.editor.getText().toString());
    }

    @Test
    public void detailsCountLinesWordsAndCharacters() throws Exception {
        // 11 + 6 + 11 + 8 = 36 characters on 4 lines with 6 words. The whitespace is 2 spaces and
        // 4 line breaks, 6 in all, leaving 30 other characters.
        EditorActivity editor = view(write("count.txt", "alpha Beta\ngamma\nbeta delta\nepsilon\n", StandardCharsets.UTF_8));
        EditorScreen.press(editor.getString(Strings.DETAILS));
        // The dialog has loaded once the words label shows, in capitals.
        EditorScreen.waitFor(() -> EditorScreen.texts().toString().contains(editor.getString(Strings.stats_words).toUpperCase()));
        assertEquals("count.txt", EditorScreen.valueOf(editor.getString(Strings.stats_name)));
        assertEquals("4", EditorScreen.valueOf(editor.getString(Strings.stats_lines)));
        assertEquals("6", EditorScreen.valueOf(editor.getString(Strings.stats_words)));
        assertEquals("36", EditorScreen.valueOf(editor.getString(Strings.stats_characters)));
        assertEquals("30", EditorScreen.valueOf(editor.getString(Strings.stats_non_whitespace)));
        assertEquals("6", EditorScreen.valueOf(editor.getString(Strings.stats_whitespace)));
    }

    @Test
    public void detailsOfAnUnsavedDocumentCountEveryLineEnding() throws Exception {
        // An intent with no data opens an untitled document that has no file.
        EditorActivity editor = EditorScreen.edit(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditorActivity.class));
        // Two spaces make one gap; CR LF is one line ending; the last line has none and is not counted.
        EditorScreen.type(editor, "one  two\nthree\r\nfour");
        EditorScreen.press(editor.getString(Strings.DETAILS));
        EditorScreen.waitFor(() -> EditorScreen.texts().toString().contains(editor.getString(Strings.stats_words).toUpperCase()));
        assertEquals(editor.getString(Strings.stats_no_file), EditorScreen.valueOf(editor.getString(Strings.label_path)));
        assertEquals(editor.getString(Strings.untitled), EditorScreen.valueOf(editor.getString(Strings.stats_name)));
        assertEquals("2", EditorScreen.valueOf(editor.getString(Strings.stats_lines)));
        assertEquals("4", EditorScreen.valueOf(editor.getString(Strings.stats_words)));
        assertEquals("20", EditorScreen.valueOf(editor.getString(Strings.stats_characters)));
        assertEquals("5", EditorScreen.valueOf(editor.getString(Strings.stats_whitespace)));
    }

    private static String clipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text of the clipboard's first item.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Writes the text in the given charset to a file of this name in storage and returns the file.
     */
    private File write(String name, String text, Charset charset) throws IOException {
        File file = new File(storage, name);
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    /** Opens the file as another app does: VIEW with its file: URI and a text type. */
    static EditorActivity view(File file) throws InterruptedException {
        // The intent names no component, so edit() resolves it through the manifest.
        return EditorScreen.edit(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain"));
    }
}
