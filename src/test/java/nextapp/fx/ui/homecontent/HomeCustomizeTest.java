/*
 * Drives the home screen customize page, reached from the explorer through Settings and the home
 * screen section, and checks the explorer's home texts after each return. Hiding an item or a
 * catalog asks for confirmation, while showing one does not. Cancelling the confirmation leaves
 * the box checked. Each path ends with backTo, so the next Screens.texts() call reads the home
 * screen, not the settings.
 */
package nextapp.fx.ui.homecontent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nextapp.fx.Screens;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.fxsystem.MainPrefActivity;
import nextapp.fx.ui.fxsystem.pref.ScreenPrefActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeCustomizeTest {

    /**
     * A home item and a catalog entry shown on a fresh install; both are matched by their
     * displayed text.
     */
    private static final String ITEM = "Home recent title";
    private static final String CATALOG = "Label storage phone";

    @Test
    public void hiddenItemAndCatalogLeaveTheHomeScreenAndComeBack() {
        ExplorerActivity explorer = Screens.startExplorer();
        List<String> home = Screens.texts();
        assertTrue(home.contains(ITEM) && home.contains(CATALOG));

        // Hides both and then shows both again. The second call toggles the same rows, and because
        // showing needs no confirmation it clicks no confirm button.
        customize(explorer, true);
        home = Screens.texts();
        assertFalse(home.toString(), home.contains(ITEM) || home.contains(CATALOG));

        customize(explorer, false);
        home = Screens.texts();
        assertTrue(home.toString(), home.contains(ITEM) && home.contains(CATALOG));
    }

    @Test
    public void optionalItemShowsOnlyOnceChosen() {
        ExplorerActivity explorer = Screens.startExplorer();
        String optional = "Home item filesystems title"; // flag 2: hidden without asking, off at first
        // Absent from the home screen at first, and its row's box starts unchecked.
        assertFalse(Screens.texts().contains(optional));
        HomeCustomizeActivity customize = openCustomize(explorer);
        CheckBox box = rowCheckBox(customize, optional);
        assertFalse(box.isChecked());
        Screens.click(optional);
        assertTrue("checked without a confirmation", box.isChecked());
        Screens.backTo(explorer);
        assertTrue(Screens.texts().contains(optional));
    }

    @Test
    public void cancelledHidingKeepsTheItem() {
        ExplorerActivity explorer = Screens.startExplorer();
        HomeCustomizeActivity customize = openCustomize(explorer);
        Screens.click(ITEM);
        // Cancelling the hide confirmation must leave the box as it was.
        Screens.click("ACTION CANCEL");
        assertTrue(rowCheckBox(customize, ITEM).isChecked());
        Screens.backTo(explorer);
        assertTrue(Screens.texts().contains(ITEM));
    }

    /** The check box in the customize row that shows the text. */
    private static CheckBox rowCheckBox(HomeCustomizeActivity customize, String text) {
        // Every TextView in the customize window is scanned. A CheckBox is itself a TextView, so
        // its own label is skipped and only the row's separate title text counts.
        for (TextView t : Screens.findAll(customize.getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(t.getText()) && !(t instanceof CheckBox)) {
                View row = t;
                // Climbs from the title toward the window root until an ancestor contains a check
                // box; that first ancestor is taken as the row.
                while (Screens.find(row, CheckBox.class) == null) {
                    row = (View) row.getParent();
                }
                return Screens.find(row, CheckBox.class);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Settings, home screen section, customize. */
    private static HomeCustomizeActivity openCustomize(ExplorerActivity explorer) {
        Screens.openDrawer(explorer);
        Screens.click("Settings");
        MainPrefActivity main = Screens.startNext(explorer, MainPrefActivity.class).get();
        Screens.click("Pc"); // the home screen section (its title is a short-coded string)
        ScreenPrefActivity section = Screens.startNext(main, ScreenPrefActivity.class).get();
        Screens.click("Customize home screen");
        return Screens.startNext(section, HomeCustomizeActivity.class).get();
    }

    /** Toggles the item and the catalog (confirming when hiding), then goes back to the explorer. */
    private static void customize(ExplorerActivity explorer, boolean hide) {
        // The catalogs tab is opened between the two toggles because the catalog row sits on that
        // tab, and each hide waits on its own confirmation.
        openCustomize(explorer);
        Screens.click(ITEM);
        if (hide) {
            Screens.click("HOME CUSTOMIZE CONFIRM HIDE ACTION");
        }
        Screens.click("HOME CUSTOMIZE TAB CATALOGS");
        Screens.click(CATALOG);
        if (hide) {
            Screens.click("HOME CUSTOMIZE CONFIRM HIDE ACTION");
        }
        Screens.backTo(explorer);
    }
}
