/*
 * Opens the details screen for a file in a root folder, adds group read in the permission editor
 * and checks the new mode on disk. The wide screen qualifier is needed for the details button.
 */
package nextapp.fx.ui.root;

import static nextapp.fx.ui.root.RootScreen.*;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.res.Strings;
import app.ui.dialog2.PermissionEditorView;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.details.DetailsActivity;

/** A root folder's file: its mode changed through the details' permission editor (a screen wide enough for the details button). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h1600dp")
public class ShellPermissionsTest {

    /**
     * Renders the file's permissions in rwx form, for example rw-r----- for 0640.
     */
    private static String mode(File file) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    @Test
    public void changesAFilesModeThroughThePermissionEditor() throws Exception {
        unlocked();
        File dir = rootFolder();
        ExplorerActivity explorer = openAsRoot(dir);
        select("notes.txt");
        clickIcon("action_details");
        DetailsActivity details = next(explorer, DetailsActivity.class);
        // The details screen must show the starting mode, 0600, before the editor is opened.
        waitFor(() -> hasText("0600"));

        view(details, PermissionEditorView.class).performClick();
        waitFor(() -> hasText(string(Strings.actionConfirm)));
        // The dialog's read, write and execute toggles: owner, group, others (the last nine shown).
        List<View> toggles = views(v -> v.getClass().getSimpleName().equals("BitToggle"));
        // With nine toggles, index size minus 6 is 3, the group read toggle; 0600 plus group read
        // (040) gives 0640.
        toggles.get(toggles.size() - 6).performClick();
        assertTrue(hasText("0640"));
        press(string(Strings.actionConfirm));
        waitFor(() -> {
            try {
                // rw-r----- is the rwx form of 0640.
                return mode(new File(dir, "notes.txt")).equals("rw-r-----");
            } catch (Exception e) {
                // The wait's lambda cannot throw checked exceptions, so a failed read is rethrown
                // as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }
}
