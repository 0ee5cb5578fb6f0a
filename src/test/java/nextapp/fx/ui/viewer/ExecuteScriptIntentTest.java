/*
 * Checks when an EXECUTE_SCRIPT intent runs its script without asking. The first test confirms a
 * script and a parameter, pins a shortcut and starts that shortcut's intent. The second starts an
 * intent that was never approved, which stops at the not-verified notice until the user verifies
 * it. The third changes first the parameter, then the script's content. The screen steps and
 * intent builders come from ExecScreen through its static import.
 */
package nextapp.fx.ui.viewer;

import static nextapp.fx.ui.viewer.ExecScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutManager;

import java.io.File;

import app.res.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An EXECUTE_SCRIPT intent (a script shortcut) runs at once only for a script and parameters the user approved. */
@RunWith(RobolectricTestRunner.class)
public class ExecuteScriptIntentTest {

    @Test
    public void shortcutOfTheApprovedScriptRunsAtOnce() throws Exception {
        // The script echoes its first argument, so the output "ran p1" proves that the parameter
        // typed below reached it.
        start(view(script("job.sh", "echo ran $1\n")));
        clickText(string(Strings.parametersNone));
        type("p1");
        press(string(Strings.actionConfirm));
        press(null);
        press(string(Strings.actionBookmark));
        waitForTasks();
        press(string(Strings.actionConfirm));
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        // Exactly one shortcut must be pinned, and its stored intent is what the second start
        // replays.
        assertEquals(1, shortcuts.getPinnedShortcuts().size());

        start(resolve(shortcuts.getPinnedShortcuts().get(0).getIntent()));
        waitFor(() -> hasText("ran p1\n"));
    }

    @Test
    public void unapprovedIntentWaitsForTheUserUntilVerified() throws Exception {
        Intent intent = executeScript(script("job.sh", "echo ran $1\n"), "p1", true, false);
        start(intent);
        assertTrue(hasText(string(Strings.messageNotVerified)));
        press(string(Strings.actionConfirm));
        assertTrue(hasText(string(Strings.actionRun)));
        // Confirming the notice only offers the run action, so no output label appears yet.
        assertFalse(hasText(string(Strings.labelOutput)));

        press(null);
        press(string(Strings.actionVerify));
        waitFor(() -> ShadowToast.showedToast(string(Strings.toastVerified)));
        // The same intent, started again after the verified toast, now runs at once.
        start(intent);
        waitFor(() -> hasText("ran p1\n"));
    }

    @Test
    public void otherParametersOrChangedContentNeedApprovalAgain() throws Exception {
        File s = script("job.sh", "echo ran $1\n");
        approve(executeScript(s, "p1", true, false));

        start(executeScript(s, "p2", true, false));
        assertTrue(hasText(string(Strings.messageNotVerified)));
        assertFalse(hasText(string(Strings.labelOutput)));

        // Writing job.sh again under the same name changes the file that s names, so the p1 intent
        // approved earlier no longer matches its content.
        script("job.sh", "echo changed $1\n");
        start(executeScript(s, "p1", true, false));
        assertTrue(hasText(string(Strings.messageNotVerified)));
        assertFalse(hasText(string(Strings.labelOutput)));
    }
}
