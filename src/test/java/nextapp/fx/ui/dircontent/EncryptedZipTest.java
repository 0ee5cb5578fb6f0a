/*
 * Opens an encrypted zip twice. The first time it answers a wrong password and then cancels the
 * retry; the second time it answers the right one, reads a text entry and copies the entries out.
 * prompt and answer share the browser field. prompt waits for a showing PasswordDialog newer than
 * the one passed in, so each call must be given the previous prompt or it would return that one
 * again. The root tree is recorded before the start, so the failed attempt can be shown to have
 * written nothing.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.res.Strings;
import app.ui.dialog.PasswordDialog;
import nextapp.fx.ui.Picking;
import nextapp.fx.ui.viewer.TextViewerActivity;

/**
 * An encrypted zip asks for its password (the interaction handler of the XML list) when it is
 * opened: a wrong one asks again and, cancelled, reports the error and writes nothing; the right
 * one opens it, a text entry reads decrypted, and the entries copied out into a folder of the storage
 * come out with their bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EncryptedZipTest {

    private Browser b;

    /** Waits for the password prompt (a new one each time it asks). */
    private Dialog prompt(Dialog previous) {
        // The dialog must be a PasswordDialog, be showing and differ from previous; a null
        // previous accepts the first prompt.
        b.waitFor("password prompt", () -> ShadowDialog.getLatestDialog() instanceof PasswordDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Types the password into the prompt and presses the dialog's button. */
    private void answer(Dialog prompt, String password, int button) {
        // The first EditText in the prompt takes the password; the button is then found by its
        // label on screen.
        Picking.find(prompt.getWindow().getDecorView(), EditText.class, e -> true).setText(password);
        b.click(b.activity.getString(button));
    }

    @Test
    public void wrongPasswordReportsTheErrorAndTheRightOneExtractsTheEntries() throws Exception {
        b = new Browser();
        Map<String, byte[]> entries = ArchiveKit.sources(new File(b.root, "sources"));
        ArchiveKit.encryptedZip(new File(b.root, "secret.zip"), entries, "opensesame");
        new File(b.root, "Target").mkdirs();
        // A record of every file under the root, compared after the refusal to show that nothing
        // was extracted or left behind.
        Map<String, byte[]> before = ArchiveKit.tree(b.root);
        b.start();
        b.expect("sources", "Target", "secret.zip");

        b.cell("secret.zip").performClick();
        Dialog first = prompt(null);
        answer(first, "guess", Strings.actionConfirm);
        // Refused: asked again with the retry text; cancelled, the folder view shows the error.
        Dialog retry = prompt(first);
        assertNotNull(Picking.find(retry.getWindow().getDecorView(), TextView.class,
                t -> t.getText().toString().equals(b.activity.getString(Strings.authenticationRetryDescription))));
        answer(retry, "", Strings.actionCancel);
        b.waitFor("error", () -> b.all(TextView.class).stream().anyMatch(t -> t.getText().toString().startsWith("Error password required")));
        // No raw % placeholder may remain in any shown text, so the error message must be fully
        // formatted.
        assertTrue(b.all(TextView.class).stream().noneMatch(t -> t.getText().toString().contains("%")));
        assertEquals(before.keySet(), ArchiveKit.tree(b.root).keySet());

        b.back();
        b.expect("sources", "Target", "secret.zip");
        b.cell("secret.zip").performClick();
        // Passing retry makes prompt wait for a new dialog rather than the cancelled one.
        answer(prompt(retry), "opensesame", Strings.actionConfirm);
        b.expect("docs", "data.bin", "notes.txt");
        b.cell("docs").performClick();
        b.expect("readme.txt");
        b.cell("readme.txt").performClick();
        b.idle();
        Intent viewer = shadowOf(b.activity).getNextStartedActivity();
        // The viewer is built from the intent the tap started, then closed through pause, stop and
        // destroy before going back.
        ActivityController<TextViewerActivity> text = Robolectric.buildActivity(TextViewerActivity.class, viewer).setup();
        View window = text.get().getWindow().getDecorView();
        b.waitFor("text", () -> Picking.find(window, TextView.class, t -> t.getText().toString().equals("Read me first.")) != null);
        text.pause().stop().destroy();
        b.back();
        b.expect("docs", "data.bin", "notes.txt");
        // Extracted: the entries copied out of the zip into a folder of the storage come out decrypted.
        Ops.select(b, "docs", "data.bin", "notes.txt");
        Ops.action(b, "action_copy");
        // The copy is taken inside the zip; going back to the root and into Target pastes the
        // clipboard there.
        b.back();
        b.expect("sources", "Target", "secret.zip");
        b.cell("Target").performClick();
        b.waitFor("the empty folder", () -> b.find("Folder message empty") != null);
        Ops.paste(b);
        Ops.run(b);
        Map<String, byte[]> extracted = ArchiveKit.tree(new File(b.root, "Target"));
        // Key sets first, then the bytes of each entry, so both a missing entry and a wrong
        // decryption fail.
        assertEquals(entries.keySet(), extracted.keySet());
        for (String name : entries.keySet()) {
            assertArrayEquals(name, entries.get(name), extracted.get(name));
        }
    }
}
