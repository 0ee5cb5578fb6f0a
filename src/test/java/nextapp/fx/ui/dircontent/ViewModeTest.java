/*
 * Walks the explorer through its view modes, recognising each by the class name of the cell that
 * shows apple.txt, then zooms with a synthetic pinch and tests selection mode. Usage mode is
 * checked through its percentage meters and the share shown for movie.mp4. Zoom is checked through
 * a wider cell and a positive saved directory zoom level. Selection is checked through cell state
 * and a count text that disappears again on back.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core2.Preferences;
import app.core2.ViewMode;
import nextapp.fx.ui.widget.PercentageMeter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ViewModeTest {

    /**
     * Each mode uses its own cell class: IconCell for icons, FileItemView for list, FileItemNode
     * for cards.
     */
    private static String cellType(Browser b) {
        return b.cell("apple.txt").getClass().getSimpleName();
    }

    /** Two fingers moving apart by the given distance. */
    private static void pinchOut(View view, int distance) {
        // One gesture: first finger down at x 100, second at x 120, eleven moves taking the second
        // finger from 120 to 120 plus distance, then both fingers up. Event times rise by one
        // millisecond per step; with distance 300 the second finger ends at x 420, so the gap
        // grows from 20 to 320 pixels.
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 20 * i;
            coords[i].y = 300;
        }
        // With a pointer count of 1, only the first entry of each array is used.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointer index shifted into the action marks the second finger as the one going down.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 0; step <= 10; step++) {
            coords[1].x = 120 + distance * step / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second finger lifts first, then the first, ending the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void viewModesZoomAndSelection() throws Exception {
        Browser b = new Browser().tree().start();
        assertEquals("IconCell", cellType(b));

        b.menu("View mode list");
        // The mode change redraws asynchronously, so the test waits on the cell class instead of
        // checking at once.
        b.waitFor("list cells", () -> cellType(b).equals("FileItemView"));
        // Choosing a mode also saves it in the settings.
        assertEquals(ViewMode.LIST, b.settings().getDirectoryViewerMode());
        b.menu("View mode card");
        b.waitFor("cards", () -> cellType(b).equals("FileItemNode"));
        // No meters before usage mode, so their later presence comes from that mode.
        assertTrue(b.all(PercentageMeter.class).isEmpty());
        b.menu("View mode usage");
        b.waitFor("usage bars", () -> !b.all(PercentageMeter.class).isEmpty());
        // 50000 of the folder's 53116 bytes.
        b.waitFor("the share of the folder", () -> b.texts("movie.mp4").contains("94%"));
        b.menu("View mode icon");
        b.waitFor("icons", () -> cellType(b).equals("IconCell"));

        // Width taken before the pinch so growth can be measured.
        int width = b.cell("apple.txt").getWidth();
        pinchOut(b.content(), 300);
        b.waitFor("larger icons", () -> b.cell("apple.txt").getWidth() > width);
        // The zoom is also stored as a positive directory zoom level.
        assertTrue(b.settings().getZoomLevel(Preferences.ZoomSetting.DIRECTORY) > 0);

        // Selection mode: the select button, then taps select and count.
        b.button("action_select_add").performClick();
        b.idle();
        b.cell("apple.txt").performClick();
        b.idle();
        b.cell("zeta.mp3").performClick();
        b.idle();
        assertTrue(b.cell("apple.txt").isCellSelected());
        assertTrue(b.cell("zeta.mp3").isCellSelected());
        assertFalse(b.cell("movie.mp4").isCellSelected());
        // Exactly the two tapped cells are selected, and the count text matches.
        assertEquals(2, b.cells().stream().filter(c -> c.isCellSelected()).count());
        assertNotNull(b.find("Selection count 2"));

        // Back leaves selection mode, clearing both the marks and the count.
        b.back();
        assertFalse(b.cell("apple.txt").isCellSelected());
        assertNull(b.find("Selection count 2"));
    }
}
