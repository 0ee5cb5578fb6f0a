/*
 * Renames a file through the selection menu, then tries to rename a second file to the name now
 * taken. The refusal must show the message that ArchiveException.exists describes, and both files
 * must keep their contents, so neither a rename nor an overwrite happened.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.error.ArchiveException;

/** Rename from the selection's menu; a name the folder already has is refused with its message. */
@RunWith(RobolectricTestRunner.class)
public class RenameTest {

    /**
     * Selects the item, opens rename, and checks that the dialog's first text field is prefilled
     * with the current name before replacing it.
     */
    private static void rename(Browser b, String from, String to) {
        Ops.select(b, from);
        b.menu("Menu rename");
        EditText field = b.all(EditText.class).get(0);
        assertEquals(from, field.getText().toString());
        field.setText(to);
        b.click("ACTION CONFIRM");
    }

    @Test
    public void renamesAFileAndRefusesATakenName() throws Exception {
        Browser b = new Browser();
        File a = Ops.write(new File(b.root, "a.txt"), "first");
        File other = Ops.write(new File(b.root, "other.txt"), "second");
        b.start();
        b.expect("a.txt", "other.txt");

        rename(b, "a.txt", "renamed.txt");
        b.expect("other.txt", "renamed.txt");
        Ops.assertGone(a);
        assertEquals("first", Ops.read(new File(b.root, "renamed.txt")));

        rename(b, "other.txt", "renamed.txt");
        String message = ArchiveException.exists(null, "renamed.txt").describe(b.activity).toString();
        b.waitFor("the error message", () -> b.find(message) != null);
        assertEquals("second", Ops.read(other));
        assertEquals("first", Ops.read(new File(b.root, "renamed.txt")));
        // The refused file is still listed under its old name.
        assertNotNull(b.find("other.txt"));
    }
}
