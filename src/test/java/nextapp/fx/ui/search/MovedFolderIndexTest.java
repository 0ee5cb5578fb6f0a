/*
 * Checks that the file index follows a folder moved through the app. It backdates the folder
 * Target and its parent, then shows the usage view, cuts Docs and pastes it into Target from the
 * clipboard panel. The move service is then run by hand until no operation is left. Afterwards the
 * usage view in Target credits Docs with everything, and the index counts one more folder, Target,
 * but no extra files.
 */
package nextapp.fx.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import drawer.InsetDrawerLayout;
import nextapp.fx.Screens;
import nextapp.fx.TestMediaStore;
import nextapp.fx.operation.OperationService;
import nextapp.fx.ui.content.ClipboardItemView;
import nextapp.maui.ui.dataview.CellView;
import nextapp.xf.operation.OperationManager;

/** A folder moved through the app is found at its new place in the file index, which counts it once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MovedFolderIndexTest {

    @Test
    public void theMovedFolderIsMeasuredAtItsNewPlaceAndCountedOnce() throws Exception {
        TestMediaStore.install();
        Searcher s = new Searcher().tree();
        s.dir("Tree/Target", Searcher.date(2019, 9, 9));
        // Tree's date again, after Target is made in it: a folder's walk looks for a new date.
        s.dir("Tree", Searcher.date(2019, 9, 9));
        s.start();
        // The usage view measures the folders through the index: Docs holds 102050 of the 107250 bytes.
        s.button("action_overflow").performClick();
        Screens.idle();
        Screens.click("View mode usage");
        // 102050 of 107250 bytes is about 95.15 percent, shown as 95%.
        s.waitFor("the share of Docs", () -> s.label("95%") != null);

        // Cut the folder Docs and paste it into Target from the clipboard panel.
        View cell = s.label("Docs");
        // Climbs from the label to the cell that holds it, since the long click that selects works
        // on the cell.
        while (!(cell instanceof CellView)) {
            cell = (View) cell.getParent();
        }
        cell.performLongClick();
        Screens.idle();
        s.button("action_cut").performClick();
        Screens.idle();
        s.openFolder("Target");
        // Opens the cut item from the clipboard panel, which the drawers then slide in.
        s.all(ClipboardItemView.class).get(0).performClick();
        settleDrawers(s);
        Screens.click("CLIPBOARD PASTE");
        settleDrawers(s);
        // Waits for the paste to request the operation service; the service does not run on its
        // own here.
        s.waitFor("the move", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Robolectric.buildService(OperationService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        s.waitFor("the end of the move", () -> !OperationManager.hasRunningOperations());

        // The index has the folder's files under Target now, and them alone.
        s.button("action_overflow").performClick();
        Screens.idle();
        Screens.click("View mode usage");
        // Inside Target, Docs now holds all the measured bytes.
        s.waitFor("the share of Docs in Target", () -> s.label("100%") != null);
        s.openSearch();
        // Four tree folders now, Target among them, plus the storage folder and those above it.
        // The file count of 6 shows the moved files were not counted twice.
        int folders = 4 + s.root.toPath().getNameCount();
        assertEquals(Arrays.asList("6", String.valueOf(folders)), s.indexCounts());
    }

    /** Ends the slide of a drawer that was opened or closed (Robolectric draws no frames). */
    private static void settleDrawers(Searcher s) {
        // Ten rounds of idling the looper and advancing each drawer's scroll, which the test uses
        // to bring each slide to its end.
        for (int i = 0; i < 10; i++) {
            Screens.idle();
            for (InsetDrawerLayout drawer : s.all(InsetDrawerLayout.class)) {
                drawer.computeScroll();
            }
        }
    }
}
