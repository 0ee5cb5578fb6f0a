package nextapp.fx.ui.viewer;

import static nextapp.fx.ui.viewer.ExecScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.mime.StorageVolumes;
import app.res.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening a script, running it with parameters, stopping it and saving its output (the script runner's jobs). */
@RunWith(RobolectricTestRunner.class)
public class ExecActivityTest {

    @Test
    public void previewShowsPathAndFirstLinesThenRunShowsOutputErrorsAndExitCode() throws Exception {
        File s = script("hello.sh", "echo hello\necho oops >&2\n# 3\n# 4\n# 5\n# sixth line\nexit 3\n");
        start(view(s));
        assertTrue(hasText(s.getAbsolutePath()));
        assertTrue(hasText("echo hello\necho oops >&2\n# 3\n# 4\n# 5"));
        assertFalse(String.join("|", texts()).contains("sixth line"));

        press(string(Strings.actionRun));
        waitFor(() -> hasText(string(Strings.statusExitCode, 3)));
        assertTrue(hasText("hello\n"));
        assertTrue(hasText("oops\n"));
        assertTrue(texts().indexOf("hello\n") < texts().indexOf("oops\n"));
    }

    @Test
    public void parametersArePassedToTheScript() throws Exception {
        start(view(script("args.sh", "echo \"[$1|$2|$#]\"\n")));
        clickText(string(Strings.parametersNone));
        type("\"x y\" b");
        press(string(Strings.actionConfirm));
        assertTrue(hasText("\"x y\" b"));

        press(string(Strings.actionRun));
        waitFor(() -> hasText("[x y|b|2]\n"));
    }

    @Test
    public void stopEndsALongRunningScript() throws Exception {
        File pid = new File(script("x", "").getParentFile(), "pid");
        start(view(script("loop.sh", "echo $$ > '" + pid + "'\necho started\nwhile :; do sleep 1; done\n")));
        press(string(Strings.actionRun));
        waitFor(() -> hasText("started\n"));
        File proc = new File("/proc/" + new String(Files.readAllBytes(pid.toPath()), StandardCharsets.UTF_8).trim());
        assertTrue(proc.exists());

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

        press(null);
        items(string(Strings.actionSave)).get(0).performClick();
        clickText(string(Strings.LABEL_STORAGE_PHONE));
        type("saved.txt");
        press(string(Strings.ok));
        File saved = new File(StorageVolumes.getInstance(a).getPrimaryVolume().path, "saved.txt");
        waitFor(saved::exists);
        waitFor(() -> saved.length() == 13);
        assertEquals("first\nsecond\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
