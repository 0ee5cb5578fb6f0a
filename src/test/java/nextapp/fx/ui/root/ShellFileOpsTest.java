/*
 * Carries out every change to a root folder through the explorer's menus in one sequence, checking
 * the real disk after each step. A new folder is made, notes.txt is renamed, the renamed file is
 * opened, edited and saved, and then a folder is deleted. The steps depend on one another: the
 * edit opens renamed.txt, which exists only after the rename.
 */
package nextapp.fx.ui.root;

import static nextapp.fx.ui.root.RootScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res.Strings;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.textedit.EditorActivity;
import nextapp.fx.ui.viewer.TextViewerActivity;

/** A root folder changed through the folder view's own menus, as a local folder is: new folder, rename, delete, write. */
@RunWith(RobolectricTestRunner.class)
public class ShellFileOpsTest {

    @Test
    public void makesRenamesDeletesAndWritesAsRoot() throws Exception {
        unlocked();
        File dir = rootFolder();
        ExplorerActivity explorer = openAsRoot(dir);

        clickIcon("action_overflow");
        press(string(Strings.newFolder));
        type("Made");
        press(string(Strings.actionConfirm));
        // Finding the new cell confirms the listing shows the folder before the disk is checked.
        cell("Made");
        assertTrue(new File(dir, "Made").isDirectory());

        select("notes.txt");
        clickIcon("action_overflow");
        press(string(Strings.menuRename));
        type("renamed.txt");
        press(string(Strings.actionConfirm));
        cell("renamed.txt");
        // The rename must move the file, not copy it, so the old name must be gone.
        assertFalse(new File(dir, "notes.txt").exists());

        // The file is written through the root shell: opened, edited and saved.
        cell("renamed.txt").performClick();
        TextViewerActivity viewer = next(explorer, TextViewerActivity.class);
        waitFor(() -> hasText("hello"));
        clickIcon("action_edit_file");
        next(viewer, EditorActivity.class);
        // Waits until exactly one EditText shows the loaded file, whose text begins with hello,
        // before typing into it.
        waitFor(() -> views(v -> v instanceof EditText && ((EditText) v).getText().toString().startsWith("hello")).size() == 1);
        type("written as root");
        clickIcon("action_overflow");
        press(string(Strings.SAVE));
        File renamed = new File(dir, "renamed.txt");
        // Saving finishes asynchronously, so the test waits until the file holds 15 bytes, the
        // length of the typed text. The exact comparison below then shows that the typed text
        // replaced the old contents rather than adding to them.
        waitFor(() -> renamed.length() == "written as root".length());
        assertEquals("written as root", new String(Files.readAllBytes(renamed.toPath()), StandardCharsets.UTF_8));

        select("Folder");
        clickIcon("action_delete");
        // The delete warning has to be acknowledged before confirm, and runOperation then runs the
        // deletion.
        clickText(string(Strings.itemOperationWarning));
        press(string(Strings.actionConfirm));
        runOperation();
        waitFor(() -> !listed().contains("Folder"));
        assertFalse(new File(dir, "Folder").exists());
    }
}
