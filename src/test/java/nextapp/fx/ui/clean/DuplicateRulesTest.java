/*
 * Tests of the duplicate scan's rules, each on a fresh tree built by Cleaner. Files too small are
 * not grouped, and a copy whose content and time changed after a scan leaves its group on the next
 * scan. Pressing delete with nothing ticked shows a notice, and ticking every copy of a group asks
 * first; cancelling that undoes the last tick. The 1600dp height qualifier gives the screen room,
 * which matters because the helpers only see shown views.
 */
package nextapp.fx.ui.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nextapp.fx.Screens;

/** The duplicate scan's rules and the ticking's guards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DuplicateRulesTest {

    @Test
    public void smallFilesAreLeftOutAndACopyChangedSinceTheLastScanLeavesItsGroup() throws Exception {
        Cleaner c = new Cleaner();
        // The 1024-byte pair is identical but gives no group. The 3000-byte pair does, shown as
        // its name, 2 copies, x and 2.9K (3000 / 1024 is about 2.93).
        c.file("A/tiny.txt", 1024, 3);
        c.file("B/tiny.txt", 1024, 3);
        c.file("A/song.mp3", 3000, 5);
        File changed = c.file("B/song.mp3", 3000, 5);

        c.start().duplicates();
        assertEquals(Arrays.asList("song.mp3", "2", "x", "2.9K"), c.groups());

        // Same size, other content, a later time: the stored hash is not used again.
        c.file("B/song.mp3", 3000, 9);
        // The new time marks the file as changed. With its new content the pair no longer matches,
        // so the rescan lists nothing.
        changed.setLastModified(changed.lastModified() + 60000);
        // Back returns to the clean screen, so duplicates() runs a fresh scan.
        Screens.back(c.activity);
        c.duplicates();
        assertEquals(Collections.emptyList(), c.groups());
    }

    @Test
    public void tickingEveryCopyAsksFirstAndDeletingNothingSaysSo() throws Exception {
        Cleaner c = new Cleaner();
        c.file("A/clip.mp4", 4000, 5);
        c.file("B/clip.mp4", 4000, 5);

        c.start().duplicates();
        // Delete with nothing ticked shows a notice, which is confirmed away.
        c.pressDelete();
        assertTrue(Screens.texts().contains("Duplicate none selected"));
        Screens.click("ACTION CONFIRM");

        // Clicking the group's name opens it, so the checkboxes of its copies show.
        Screens.click("clip.mp4");
        c.tick("A/clip.mp4");
        c.tick("B/clip.mp4");
        assertTrue(Screens.texts().toString(), Screens.texts().contains("Duplicate all selected message clip"));
        Screens.click("ACTION CANCEL");
        assertFalse(Screens.texts().contains("Duplicate all selected message clip"));
        // After cancel only the A copy is still ticked; ticking the last copy was undone.
        for (CheckBox box : Screens.findAll(Screens.top(), CheckBox.class)) {
            assertEquals(box.getText().toString(), box.getText().toString().endsWith("A/clip.mp4"), box.isChecked());
        }
    }
}
