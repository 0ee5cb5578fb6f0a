/*
 * Creates a symbolic link named alias to notes.txt from the selection menu in a folder opened as
 * root, then checks on disk that alias is a link.
 */
package nextapp.fx.ui.root;

import static nextapp.fx.ui.root.RootScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res.Strings;

/** A symbolic link made to a root folder's file through the selection menu. */
@RunWith(RobolectricTestRunner.class)
public class ShellLinkTest {

    @Test
    public void createsASymbolicLink() throws Exception {
        unlocked();
        File dir = rootFolder();
        openAsRoot(dir);
        select("notes.txt");
        clickIcon("action_overflow");
        press(string(Strings.create_link_header));
        type("alias");
        press(string(Strings.actionConfirm));
        cell("alias");
        File alias = new File(dir, "alias");
        assertTrue(Files.isSymbolicLink(alias.toPath()));
        // readSymbolicLink returns the stored target, so this checks that the link holds the path
        // of notes.txt built from dir, not just its bare name.
        assertEquals(new File(dir, "notes.txt").toPath(), Files.readSymbolicLink(alias.toPath()));
    }
}
