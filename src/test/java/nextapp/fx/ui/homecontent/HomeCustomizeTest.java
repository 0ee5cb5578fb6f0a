package nextapp.fx.ui.homecontent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    private static final String ITEM = "Home recent title";
    private static final String CATALOG = "Label storage phone";

    @Test
    public void hiddenItemAndCatalogLeaveTheHomeScreenAndComeBack() {
        ExplorerActivity explorer = Screens.startExplorer();
        List<String> home = Screens.texts();
        assertTrue(home.contains(ITEM) && home.contains(CATALOG));

        customize(explorer, true);
        home = Screens.texts();
        assertFalse(home.toString(), home.contains(ITEM) || home.contains(CATALOG));

        customize(explorer, false);
        home = Screens.texts();
        assertTrue(home.toString(), home.contains(ITEM) && home.contains(CATALOG));
    }

    /** Settings, home screen section, customize: toggles the item and the catalog, then goes back. */
    private static void customize(ExplorerActivity explorer, boolean hide) {
        Screens.openDrawer(explorer);
        Screens.click("Settings");
        MainPrefActivity main = Screens.startNext(explorer, MainPrefActivity.class).get();
        Screens.click("Pc"); // the home screen section (its title is a short-coded string)
        ScreenPrefActivity section = Screens.startNext(main, ScreenPrefActivity.class).get();
        Screens.click("Customize home screen");
        HomeCustomizeActivity customize = Screens.startNext(section, HomeCustomizeActivity.class).get();
        Screens.click(ITEM);
        if (hide) {
            Screens.click("HOME CUSTOMIZE CONFIRM HIDE ACTION");
        }
        Screens.click("HOME CUSTOMIZE TAB CATALOGS");
        Screens.click(CATALOG);
        if (hide) {
            Screens.click("HOME CUSTOMIZE CONFIRM HIDE ACTION");
        }
        Screens.back(customize);
        Screens.back(section);
        Screens.back(main);
        Screens.returnTo(main, explorer);
    }
}
