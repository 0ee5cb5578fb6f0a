/*
 * Creates a folder, an empty text file and a document from the window menu, naming each in the
 * dialog's first text field, then checks the list, the disk and the refusal of a taken name. The
 * document's bytes must equal the asset doctemplate/Blank.docx, and opening it as a zip confirms
 * that it holds the entries a docx needs. The expected error text is built from
 * ArchiveException.exists, so the test follows whatever wording that class produces.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** New folder, new text file and a new document from the office template, from the window menu. */
@RunWith(RobolectricTestRunner.class)
public class NewItemsTest {

    /**
     * Fills the first EditText of the open dialog and confirms, so the name field must be the
     * dialog's first text field.
     */
    private static void name(Browser b, String name) {
        b.all(EditText.class).get(0).setText(name);
        b.click("ACTION CONFIRM");
    }

    @Test
    public void newFolderTextFileAndDocumentAppear() throws Exception {
        Browser b = new Browser();
        Ops.write(new File(b.root, "a.txt"), "text");
        b.start();
        b.expect("a.txt");

        // An empty name makes nothing and is not told as a taken name.
        b.menu("New folder");
        name(b, "");
        b.menu("New folder");
        name(b, "Made");
        b.expect("Made", "a.txt");
        assertTrue(new File(b.root, "Made").isDirectory());
        // Only the empty name was tried before this, so no text starting with Error exists may
        // have shown.
        assertTrue(b.all(TextView.class).stream().noneMatch(t -> t.getText().toString().startsWith("Error exists")));

        b.menu("Menu new file");
        b.click("New file type text");
        name(b, "notes.txt");
        b.expect("Made", "a.txt", "notes.txt");
        assertEquals(0, new File(b.root, "notes.txt").length());

        b.menu("Menu new file");
        b.click("New file type document");
        // The document dialog offers a default name, which is confirmed unchanged.
        assertEquals("New file default name.docx", b.all(EditText.class).get(0).getText().toString());
        b.click("ACTION CONFIRM");
        b.expect("Made", "a.txt", "New file default name.docx", "notes.txt");
        File document = new File(b.root, "New file default name.docx");
        try (InputStream template = b.activity.getAssets().open("doctemplate/Blank.docx")) {
            assertArrayEquals(template.readAllBytes(), Files.readAllBytes(document.toPath()));
        }
        try (ZipFile zip = new ZipFile(document)) {
            assertNotNull(zip.getEntry("word/document.xml"));
            assertNotNull(zip.getEntry("[Content_Types].xml"));
        }

        // A taken name is refused with its message.
        b.menu("New folder");
        name(b, "Made");
        String message = app.error.ArchiveException.exists(null, "Made").describe(b.activity).toString();
        b.waitFor("the error message", () -> b.find(message) != null);
    }
}
