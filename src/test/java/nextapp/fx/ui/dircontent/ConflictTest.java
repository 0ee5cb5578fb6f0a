/*
 * Copies a.txt from the root onto a Target folder that already holds an a.txt, three times,
 * answering the conflict dialog differently each round, and checks the files left on disk after
 * each round. pasteChoosing runs one round through the shared browser: it selects and copies,
 * opens Target, pastes, checks that all three resolutions are offered, picks one, confirms and
 * runs the transfer, then returns to the root. Each round starts from the root listing the
 * previous round left, so the rounds depend on their order.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res.Strings;

/**
 * Pasting a copy onto a name the folder has: the conflict dialog offers overwrite, skip and
 * rename, and the transfer does what was chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class ConflictTest {

    private static void pasteChoosing(Browser b, int resolution) {
        Ops.select(b, "a.txt");
        Ops.action(b, "action_copy");
        b.cell("Target").performClick();
        b.waitFor("the target", () -> b.names().contains("a.txt"));
        Ops.paste(b);
        // Pasting onto an existing name must raise the dialog before anything is written; all
        // three choices must be present before one is picked.
        b.waitFor("the conflict dialog", () -> b.find(b.activity.getString(Strings.c4)) != null);
        for (int offered : new int[] {Strings.Z0, Strings.D1, Strings.k1}) {
            assertNotNull(b.find(b.activity.getString(offered)));
        }
        b.click(b.activity.getString(resolution));
        b.click("ACTION CONFIRM");
        Ops.run(b);
        // Back to the root so the next round can select a.txt again, with Target still listed.
        b.back();
        b.expect("Target", "a.txt");
    }

    @Test
    public void overwriteSkipAndRenameEachDoWhatTheySay() throws Exception {
        Browser b = new Browser();
        File source = Ops.write(new File(b.root, "a.txt"), "new text");
        File target = new File(b.root, "Target");
        File existing = Ops.write(new File(target, "a.txt"), "old");
        b.start();
        b.expect("Target", "a.txt");

        pasteChoosing(b, Strings.D1);
        assertEquals("old", Ops.read(existing));
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(target.list()));

        pasteChoosing(b, Strings.k1);
        assertEquals("old", Ops.read(existing));
        String[] names = target.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        // Sorted, the list holds a.txt and one other name; whichever is not a.txt is the new copy
        // and must carry the source's text, while a.txt keeps "old".
        assertEquals("new text", Ops.read(new File(target, names[0].equals("a.txt") ? names[1] : names[0])));

        pasteChoosing(b, Strings.Z0);
        assertEquals("new text", Ops.read(existing));
        // The old a.txt now holds the new text, yet the count stays at the two files the earlier
        // round left, so this round added no file.
        assertEquals(2, target.list().length);
        assertEquals("new text", Ops.read(source));
    }
}
