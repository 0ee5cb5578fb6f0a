/*
 * End-to-end test of the duplicates tool. It builds two groups of identical files and two files
 * that are the same size as the photos but have other content. It checks the group texts, ticks
 * all but one copy of each group, confirms the delete, runs the recorded operation by hand, and
 * waits for the rescan to find nothing. It then checks which files still exist.
 */
package nextapp.fx.ui.clean;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nextapp.fx.Screens;

/** Clean, "Find duplicates": equal content is grouped; ticked copies go, one of each stays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DuplicatesTest {

    @Test
    public void equalContentIsGroupedAndDeletingTheTickedCopiesLeavesOneOfEach() throws Exception {
        Cleaner c = new Cleaner();
        File notes = c.file("A/notes.txt", 5000, 3);
        File notesCopy = c.file("B/notes copy.txt", 5000, 3);
        File photo1 = c.file("A/photo1.jpg", 8000, 7);
        File photo2 = c.file("B/photo2.jpg", 8000, 7);
        File photo3 = c.file("C/photo3.jpg", 8000, 7);
        // Same size as the photos and as each other, other content.
        File one = c.file("A/one.bin", 8000, 11);
        File two = c.file("B/two.bin", 8000, 13);

        c.start().duplicates();
        // Largest first: the group's name (the names' common start and extension), copies, one copy's size.
        assertEquals(Arrays.asList("photo???.jpg", "3", "x", "7.8K", "notes???.txt", "2", "x", "4.9K"), c.groups());

        Screens.click("photo???.jpg");
        Screens.click("notes???.txt");
        c.tick("photo2.jpg");
        c.tick("photo3.jpg");
        c.tick("notes copy.txt");
        c.pressDelete();
        // Delete leads to a dialog in which the warning and then confirm are clicked.
        Screens.click("Item operation warning");
        Screens.click("ACTION CONFIRM");
        c.runOperation();

        // The screen scans again once the operation is done: nothing is left twice.
        Cleaner.waitFor("the rescan", () -> c.groups().isEmpty() && !photo3.exists());
        // In order: notes kept, its copy gone, photo1 kept, photo2 and photo3 gone, and the two
        // unmatched files kept.
        assertEquals(Arrays.asList(true, false, true, false, false, true, true),
                Arrays.asList(notes.exists(), notesCopy.exists(), photo1.exists(), photo2.exists(), photo3.exists(),
                        one.exists(), two.exists()));
    }
}
