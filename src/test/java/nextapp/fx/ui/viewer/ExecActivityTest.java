/*
 * Exercises ExecActivity end to end with real shell processes. Each test writes a script to the
 * test storage and opens it with ExecScreen's VIEW intent. It then presses menu items by title and
 * waits for output that the process posts back to the main looper. Tests that must see a script
 * stop use two helpers: looping records the shell's process id, and process maps that id to its
 * /proc entry. Together they make the end of the process visible from outside the activity.
 */
package nextapp.fx.ui.viewer;

import static nextapp.fx.ui.viewer.ExecScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.mime.StorageVolumes;
import app.res.Strings;
import nextapp.fx.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening a script, running it with parameters, stopping it and saving its output (the script runner's jobs). */
@RunWith(RobolectricTestRunner.class)
public class ExecActivityTest {

    @Test
    public void previewShowsPathAndFirstLinesThenRunShowsOutputErrorsAndExitCode() throws Exception {
        // Seven lines: the preview is expected to show only the first five, and exit 3 sets the
        // exit code shown after the run.
        File s = script("hello.sh", "echo hello\necho oops >&2\n# 3\n# 4\n# 5\n# sixth line\nexit 3\n");
        start(view(s));
        assertTrue(hasText(s.getAbsolutePath()));
        // hasText compares a TextView's whole text, so this checks that the preview holds exactly
        // the first five lines. The joined substring check below covers the sixth.
        assertTrue(hasText("echo hello\necho oops >&2\n# 3\n# 4\n# 5"));
        assertFalse(String.join("|", texts()).contains("sixth line"));
        // No root add-on package is installed in this test, so the run-as label must be absent.
        assertFalse(hasText(string(Strings.labelRunAs)));

        press(string(Strings.actionRun));
        waitFor(() -> hasText(string(Strings.statusExitCode, 3)));
        assertTrue(hasText("hello\n"));
        assertTrue(hasText("oops\n"));
        // Output and error lines appear as separate views, with the stdout line earlier in view
        // order.
        assertTrue(texts().indexOf("hello\n") < texts().indexOf("oops\n"));
    }

    @Test
    public void aSecondScriptOpenedInTheSameScreenIsShownAndRun() throws Exception {
        File a = script("a.sh", "echo A\n");
        File b = script("b.sh", "echo B\n");
        start(view(a));
        // The same activity instance receives b, so its preview must replace a's path entirely.
        newIntent(view(b));
        waitFor(() -> hasText(b.getAbsolutePath()) && hasText("echo B"));
        assertFalse(hasText(a.getAbsolutePath()));

        press(string(Strings.actionRun));
        waitFor(() -> hasText("B\n"));
        assertFalse(hasText("A\n"));
    }

    @Test
    public void parametersArePassedToTheScript() throws Exception {
        start(view(script("args.sh", "echo \"[$1|$2|$#]\"\n")));
        clickText(string(Strings.parametersNone));
        // Quoted words stay one parameter. The script therefore sees two, x y and b, and prints [x
        // y|b|2].
        type("\"x y\" b");
        press(string(Strings.actionConfirm));
        assertTrue(hasText("\"x y\" b"));

        press(string(Strings.actionRun));
        waitFor(() -> hasText("[x y|b|2]\n"));
    }

    @Test
    public void stopEndsALongRunningScript() throws Exception {
        File pid = new File(TestDevice.storage(), "pid");
        start(view(looping(pid)));
        press(string(Strings.actionRun));
        waitFor(() -> hasText("started\n"));
        File proc = process(pid);
        // On a Linux host, /proc/<pid> exists exactly while the shell runs, which lets the test
        // see the stop from outside the activity.
        assertTrue(proc.exists());

        // Stop answers a long press. Afterwards the status reads aborted, the shell's /proc entry
        // disappears, and the Stop item is disabled.
        longPress(string(Strings.actionStop));
        waitFor(() -> hasText(string(Strings.statusAborted)));
        waitFor(() -> !proc.exists());
        assertFalse(find(string(Strings.actionStop)).isEnabled());
    }

    @Test
    public void outputIsSavedToTheFileNamedInTheDialog() throws Exception {
        ExecActivity a = start(view(script("out.sh", "echo first\necho second\necho oops >&2\n")));
        press(string(Strings.actionRun));
        waitFor(() -> hasText("first\nsecond\n"));

        // A null title presses the overflow button, whose menu holds Save.
        press(null);
        items(string(Strings.actionSave)).get(0).performClick();
        clickText(string(Strings.LABEL_STORAGE_PHONE));
        type("saved.txt");
        press(string(Strings.ok));
        File saved = new File(StorageVolumes.getInstance(a).getPrimaryVolume().path, "saved.txt");
        waitFor(saved::exists);
        // first\nsecond\n is 6 + 7 = 13 bytes. Waiting for that length avoids reading a
        // half-written file and shows that the stderr line is not saved.
        waitFor(() -> saved.length() == 13);
        assertEquals("first\nsecond\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void leavingWhileAScriptRunsAsksFirstThenStopsIt() throws Exception {
        File pid = new File(TestDevice.storage(), "pid");
        ExecActivity a = start(view(looping(pid)));
        press(string(Strings.actionRun));
        waitFor(() -> hasText("started\n"));

        // Back while a script runs only shows the exit question. The activity finishes once
        // Confirm is pressed, and the shell process then goes away.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(hasText(string(Strings.messageConfirmExit)));
        assertFalse(a.isFinishing());
        press(string(Strings.actionConfirm));
        assertTrue(a.isFinishing());
        File proc = process(pid);
        waitFor(() -> !proc.exists());
    }

    @Test
    public void aProgramRunsItselfWithItsParameters() throws Exception {
        File echo = new File(TestDevice.storage(), "echo");
        // Copies the host's echo binary, so this test needs /bin/echo. The preview shows
        // previewBinary instead of file text.
        Files.copy(new File("/bin/echo").toPath(), echo.toPath());
        assertTrue(echo.setExecutable(true));
        start(view(echo));
        assertTrue(hasText(string(Strings.previewBinary)));
        clickText(string(Strings.parametersNone));
        type("from echo");
        press(string(Strings.actionConfirm));
        press(string(Strings.actionRun));
        waitFor(() -> hasText("from echo\n"));
    }

    @Test
    public void aMissingScriptIsReportedAndTheScreenCloses() throws Exception {
        // The file is never written, so start waits for the not-executable message instead of the
        // preview.
        ExecActivity a = start(view(new File(TestDevice.storage(), "gone.sh")), string(Strings.messageNotExecutable));
        press(string(Strings.actionConfirm));
        assertTrue(a.isFinishing());
    }

    /** A script that writes its shell's process id to pid, prints "started" and loops until stopped. */
    private static File looping(File pid) throws Exception {
        return script("loop.sh", "echo $$ > '" + pid + "'\necho started\nwhile :; do sleep 1; done\n");
    }

    private static File process(File pid) throws Exception {
        // Reads the id that looping's echo $$ wrote and trims its newline; for example, 4242\n
        // becomes /proc/4242.
        return new File("/proc/" + new String(Files.readAllBytes(pid.toPath()), StandardCharsets.UTF_8).trim());
    }
}
