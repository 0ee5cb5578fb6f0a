/*
 * Works on the five items of Browser.tree in the order they are listed. A long press on Beta and
 * then on movie.mp4 selects the three items from one to the other, and the selection count label
 * follows each change.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A long press starts selection; a second long press selects the items between the two; a tap
 * then toggles one item, and back leaves selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SelectionRangeTest {

    /**
     * Names of the cells whose isCellSelected is true, in the order cells returns them, so the
     * expected lists follow the on-screen order.
     */
    private static List<String> selected(Browser b) {
        return b.cells().stream().filter(c -> c.isCellSelected()).map(c -> c.getValue().getName()).collect(Collectors.toList());
    }

    @Test
    public void longPressesSelectARangeAndTapsToggle() throws Exception {
        Browser b = new Browser().tree().start();
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");

        b.cell("Beta").performLongClick();
        b.idle();
        assertEquals(List.of("Beta"), selected(b));
        assertNotNull(b.find("Selection count 1"));
        b.cell("movie.mp4").performLongClick();
        b.idle();
        // Beta, apple.txt and movie.mp4 run in that order from one pressed item to the other,
        // which gives the count 3.
        assertEquals(List.of("Beta", "apple.txt", "movie.mp4"), selected(b));
        assertNotNull(b.find("Selection count 3"));

        // In selection a tap toggles the item instead of opening it.
        b.cell("Beta").performClick();
        b.idle();
        assertEquals(List.of("apple.txt", "movie.mp4"), selected(b));
        assertNotNull(b.find("Selection count 2"));
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");

        b.back();
        assertEquals(List.of(), selected(b));
        // Leaving selection must remove the count label along with its last value.
        assertNull(b.find("Selection count 2"));
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");
    }
}
