/*
 * Tests of the about screen, reached from settings. Each test starts the explorer, opens settings
 * through the drawer, taps an item and takes the activity that item started with
 * Screens.startNext. The tab test clicks each tab, checks that the pager moved to that index, and
 * looks for the tab's text among the texts the pager holds.
 */
package nextapp.fx.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nextapp.fx.Screens;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.fxsystem.MainPrefActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void fourTabsShowSystemInfoCreditsLicenceAndPrivacy() {
        MainPrefActivity main = openSettings();
        Screens.click("Zb"); // the About item (its title is a short-coded string)
        AboutActivity about = Screens.startNext(main, AboutActivity.class).get();

        // page collects texts from every page the pager has built, neighbours included. A match
        // therefore only shows that the text is in the pager; the current page is checked
        // separately by its index.
        assertTrue(page(about, "ABOUT TAB INFO", 0).contains("ABOUT LABEL CHECKSUM"));
        assertTrue(page(about, "ABOUT TAB CREDITS", 1).contains("ABOUT HEADER CREDITS"));
        assertTrue(page(about, "ABOUT TAB LICENSE", 2).contains("This software is provided as is, without warranty of any kind."));
        assertTrue(page(about, "ABOUT TAB PRIVACY", 3).contains("This application keeps its data on this device and sends none of it elsewhere."));
    }

    @Test
    public void privacyItemOpensThePrivacyTab() {
        MainPrefActivity main = openSettings();
        Screens.click("Xc"); // the privacy policy item
        AboutActivity about = Screens.startNext(main, AboutActivity.class).get();
        // Index 3 is the last of the four tabs in the order the first test walks them, the privacy
        // tab.
        assertEquals(3, Screens.find(about.getWindow().getDecorView(), ViewPager.class).getCurrentItem());
    }

    @Test
    public void aboutHeaderShowsTheAboutDialog() {
        MainPrefActivity main = openSettings();
        // This item shows a dialog in place and starts no activity, so no startNext follows.
        Screens.click("About preference title");
        assertTrue(Screens.texts().contains("About dialog message"));
        Screens.click("DISMISS");
        // After DISMISS, the dialog's text is no longer among the visible texts of any window.
        assertTrue(!Screens.texts().contains("About dialog message"));
    }

    private static MainPrefActivity openSettings() {
        ExplorerActivity explorer = Screens.startExplorer();
        Screens.openDrawer(explorer);
        Screens.click("Settings");
        return Screens.startNext(explorer, MainPrefActivity.class).get();
    }

    /** Clicks the tab and returns the texts of the pages the pager holds (the tab's and its neighbours). */
    private static List<String> page(Activity about, String tab, int index) {
        Screens.click(tab);
        ViewPager pager = Screens.find(about.getWindow().getDecorView(), ViewPager.class);
        // Clicking a tab must move the pager to that index. A mismatch fails here, before any
        // texts are read.
        assertEquals(index, pager.getCurrentItem());
        List<String> texts = new ArrayList<>();
        for (TextView t : Screens.findAll(pager, TextView.class)) {
            texts.add(t.getText().toString());
        }
        return texts;
    }
}
