/*
 * Sets up a folder tree under the test device's storage, starts the explorer activity, and gives
 * tests a user's view of it. Every search walks the views of all windows, the activity's and any
 * dialog or popup, keeping only views that are shown. Waiting works through idle, which lets
 * background threads run for a few real milliseconds and moves the main looper's clock forward;
 * waitFor and expect repeat it until a condition holds or fail the test. activity is set only by
 * start, so button, menu and back need start first.
 */
package nextapp.fx.ui.dircontent;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core2.Preferences;
import app.drawable.SizedDrawable;
import app.fileitem.DirectoryView;
import items.TitledItem;
import nextapp.fx.TestDevice;
import nextapp.fx.dir.optionstore.HiddenFileStore;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.maui.ui.dataview.CellView;
import node.BaseNode;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the explorer in a test: a folder tree on the device's storage, the app started behind
 * its accepted licence, and the screen read and pressed as a user would.
 */
final class Browser {

    final File root = TestDevice.storage();
    ExplorerActivity activity;

    /**
     * Gives noon UTC of the day, with month 1 to 12 turned into Calendar's 0-based month; clear
     * zeroes seconds and milliseconds, so date(2021, 3, 2) is the same instant on every run.
     */
    static long date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    /** A folder with this date (set after its content is made). */
    File dir(String path, long date) {
        File dir = new File(root, path);
        dir.mkdirs();
        dir.setLastModified(date);
        return dir;
    }

    /**
     * Writes size zero bytes, creating parent folders, and sets the date after writing, since the
     * write changes it.
     */
    File file(String path, int size, long date) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(date);
        return file;
    }

    /**
     * The tree most tests browse: two folders and three files of known sizes and dates, a dot-file
     * and a file the user hid.
     */
    Browser tree() throws IOException {
        // Files are made before the folders that hold them are dated, so Alpha gets its date after
        // Alpha/inner.txt and Alpha/Deep exist, because adding to a folder changes its date.
        file("Alpha/inner.txt", 10, date(2021, 3, 2));
        dir("Alpha/Deep", date(2021, 2, 1));
        dir("Alpha", date(2021, 3, 1));
        dir("Beta", date(2019, 1, 1));
        file("apple.txt", 3000, date(2020, 6, 1));
        file("movie.mp4", 50000, date(2018, 1, 1));
        file("zeta.mp3", 100, date(2022, 1, 1));
        file(".dotfile", 5, date(2020, 1, 1));
        File hidden = file("private.txt", 1, date(2020, 1, 1));
        // private.txt is hidden through the app's hidden-file store.
        HiddenFileStore.setHidden(RuntimeEnvironment.getApplication(), hidden.getAbsolutePath(), true);
        return this;
    }

    Preferences settings() {
        return Preferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts the explorer and opens the phone storage from the home screen. */
    Browser start() {
        // The licence is marked accepted before the activity is built, so setup does not stop at
        // it.
        settings().markLicenseAccepted();
        activity = Robolectric.buildActivity(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitFor("home screen", () -> find("Label storage phone") != null);
        click("Label storage phone");
        // The listing counts only when a DirectoryContentView is on screen with at least one cell.
        waitFor("listing", () -> content() != null && !cells().isEmpty());
        return this;
    }

    void idle() {
        // Each round sleeps 10 ms of real time, letting background threads progress, then runs the
        // main looper for 100 ms of its clock; five rounds make about 50 ms real and 500 ms of
        // looper time.
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        // Checks after each idle, up to 100 times (about 5 s real and 50 s of looper time), then
        // fails with the name of what it waited for.
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("Timed out waiting for " + what);
    }

    List<View> roots() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    private static void collect(View view, Class<?> type, List<View> out) {
        // A view that is not shown hides its whole subtree, so its children are never collected.
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends View> List<T> all(Class<T> type) {
        List<View> out = new ArrayList<>();
        for (View root : roots()) {
            collect(root, type, out);
        }
        // The cast holds because collect adds only instances of type.
        return (List<T>) out;
    }

    TextView find(String text) {
        // Returns the first shown TextView in window order whose text equals the given one
        // ignoring case, or null if none does.
        for (TextView view : all(TextView.class)) {
            if (text.equalsIgnoreCase(String.valueOf(view.getText()))) {
                return view;
            }
        }
        return null;
    }

    /** Presses the text's nearest clickable view. */
    void click(String text) {
        View view = find(text);
        if (view == null) {
            fail("No \"" + text + "\" on screen");
        }
        // Climbs from the text to its first clickable ancestor, the view a touch on the text would
        // reach.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** The folder listing on screen. */
    DirectoryContentView content() {
        List<DirectoryContentView> views = all(DirectoryContentView.class);
        // With several listings on screen, the last one found in window order is taken.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** The listing's cells in their order on screen. */
    @SuppressWarnings("unchecked")
    List<CellView<BaseNode>> cells() {
        List<CellView<BaseNode>> cells = new ArrayList<>();
        DirectoryContentView content = content();
        if (content == null) {
            return cells;
        }
        for (DirectoryView grid : all(DirectoryView.class)) {
            View parent = grid;
            // Keeps only grids inside the current listing, walking up the parents until the
            // listing or the top is reached.
            while (parent != null && parent != content) {
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            if (parent == null) {
                continue;
            }
            List<View> children = new ArrayList<>();
            for (int i = 0; i < grid.getChildCount(); i++) {
                children.add(grid.getChildAt(i));
            }
            // Children are sorted by adapter position, since the group's child order need not
            // match the order on screen.
            children.sort((a, b) -> grid.getChildAdapterPosition(a) - grid.getChildAdapterPosition(b));
            for (View child : children) {
                // Cells without a value are skipped.
                if (child instanceof CellView && ((CellView<BaseNode>) child).getValue() != null) {
                    cells.add((CellView<BaseNode>) child);
                }
            }
        }
        return cells;
    }

    CellView<BaseNode> cell(String name) {
        for (CellView<BaseNode> cell : cells()) {
            if (cell.getValue().getName().equals(name)) {
                return cell;
            }
        }
        // Fails with the names on screen; the return after it is never reached.
        fail("No cell " + name + " in " + names());
        return null;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (CellView<BaseNode> cell : cells()) {
            names.add(cell.getValue().getName());
        }
        return names;
    }

    /** Waits until the listing shows these names in this order. */
    void expect(String... names) {
        List<String> expected = Arrays.asList(names);
        // Like waitFor, but the names must match exactly, in order and count, and the failure
        // shows the last listing.
        for (int i = 0; i < 100; i++) {
            idle();
            if (names().equals(expected)) {
                return;
            }
        }
        fail("Expected " + expected + " but the listing shows " + names());
    }

    /** The texts a cell shows. */
    String texts(String name) {
        StringBuilder out = new StringBuilder();
        List<View> views = new ArrayList<>();
        collect(cell(name), TextView.class, views);
        for (View view : views) {
            // Each text goes on its own line, in view order.
            out.append(((TextView) view).getText()).append('\n');
        }
        return out.toString();
    }

    private static Object unwrap(Object drawable) {
        // Icons may come wrapped in SizedDrawable; its private drawable field gives the inner one,
        // so icons can be compared as the same object.
        if (!(drawable instanceof SizedDrawable)) {
            return drawable;
        }
        try {
            Field field = SizedDrawable.class.getDeclaredField("drawable");
            field.setAccessible(true);
            return field.get(drawable);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The action bar button that shows this action icon. */
    View button(String iconName) {
        // Both the dark and the light variant of the icon are looked up, since the bar may show
        // either.
        Object dark = unwrap(ActionIcons.getIconAlt(activity.getResources(), iconName, false));
        Object light = unwrap(ActionIcons.getIconAlt(activity.getResources(), iconName, true));
        for (View view : all(View.class)) {
            if (view.getTag() instanceof TitledItem) {
                Object icon = unwrap(((TitledItem) view.getTag()).getIcon());
                // Compared by identity, so a match needs the bar's icon to be the very object the
                // lookup returned.
                if (icon != null && (icon == dark || icon == light)) {
                    return view;
                }
            }
        }
        fail("No " + iconName + " button on screen");
        return null;
    }

    private PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Only the latest popup is checked, and only while it shows.
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** Presses an item of the window's overflow menu, opening the menu first if it is closed. */
    void menu(String label) {
        // When no menu is open, the overflow button opens it first; then the label is clicked like
        // any text.
        if (popup() == null) {
            button("action_overflow").performClick();
            idle();
        }
        click(label);
    }

    /** Closes an open menu by a touch outside it. */
    void closeMenu() {
        PopupWindow popup = popup();
        if (popup != null) {
            popup.getContentView().performClick();
            idle();
        }
    }

    void back() {
        // Sends a full press, a down then an up event, then idles so its effect shows.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
