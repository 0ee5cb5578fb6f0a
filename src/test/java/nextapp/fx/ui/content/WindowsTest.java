package nextapp.fx.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res.Strings;

/** Job 3: from the navigation drawer, open a new window, split, switch windows, close one, close all. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {

    @Test
    public void newWindowSplitSwitchCloseOneAndCloseAll() {
        ContentActivity activity = Explorer.startAtHome();
        ContentSplitLayout pager = ((WindowController) activity.getContentLayout()).pager;
        // The first window goes to the recent files, so the drawer's rows tell the two windows apart.
        Explorer.click(activity.getString(Strings.home_recent_title));
        WindowModel recent = activity.getCurrentWindowModel();
        String recentTitle = activity.getString(Strings.recentFilesTitle);
        String homeTitle = activity.getString(Strings.HOME);

        // New window: the drawer's add button.
        Explorer.openDrawer(activity);
        assertTrue(activity.hasVisibleWindow());
        Explorer.addWindowButton(activity).performClick();
        Explorer.idle();
        assertEquals(2, activity.getContentModel().getCount());
        WindowModel added = activity.getCurrentWindowModel();
        assertNotSame(recent, added);
        assertEquals(0, added.getPath().size());
        assertEquals(1, pager.getWindowCount());

        // Split: both windows on screen.
        Explorer.openDrawer(activity);
        Explorer.click(Explorer.drawer(activity), activity.getString(Strings.splitWindow));
        assertEquals(2, pager.getWindowCount());
        assertTrue(pager.getItems().contains(recent) && pager.getItems().contains(added));

        // Switch: each window's row in the drawer focuses it (the split focused the window it added, the recent one).
        assertSame(recent, activity.getCurrentWindowModel());
        Explorer.openDrawer(activity);
        Explorer.click(Explorer.drawer(activity), homeTitle);
        assertSame(added, activity.getCurrentWindowModel());
        Explorer.openDrawer(activity);
        Explorer.click(Explorer.drawer(activity), recentTitle);
        assertSame(recent, activity.getCurrentWindowModel());

        // Close one: the close button of the recent window's row; the split ends with it.
        Explorer.openDrawer(activity);
        View recentRow = Explorer.find(Explorer.drawer(activity), recentTitle);
        Explorer.first(recentRow, android.widget.ImageButton.class).performClick();
        Explorer.idle();
        assertEquals(1, activity.getContentModel().getCount());
        assertEquals(1, pager.getWindowCount());
        assertSame(added, activity.getCurrentWindowModel());

        // Close all (a long press, as the short press's hint says) leaves the app.
        Explorer.longClick(activity.getString(Strings.closeAll));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingAContentViewClosesItsWindow() {
        ContentActivity activity = Explorer.startAtHome();
        ContentSplitLayout pager = ((WindowController) activity.getContentLayout()).pager;
        Explorer.openDrawer(activity);
        Explorer.addWindowButton(activity).performClick();
        Explorer.idle();
        WindowModel added = activity.getCurrentWindowModel();
        AbstractContentView content = pager.getFocusedWindow().getCurrentContent();
        assertSame(added, content.getWindowModel());

        content.close();
        Explorer.idle();

        assertEquals(1, activity.getContentModel().getCount());
        assertNotSame(added, activity.getCurrentWindowModel());
    }

    @Test
    public void aLongPressOnAddOpensTheNewWindowWhereTheFocusedOneIs() {
        ContentActivity activity = Explorer.startAtHome();
        Explorer.click(activity.getString(Strings.home_recent_title));
        WindowModel recent = activity.getCurrentWindowModel();

        Explorer.openDrawer(activity);
        Explorer.addWindowButton(activity).performLongClick();
        Explorer.idle();

        assertEquals(2, activity.getContentModel().getCount());
        assertNotSame(recent, activity.getCurrentWindowModel());
        assertEquals(recent.getPath(), activity.getCurrentWindowModel().getPath());
    }
}
