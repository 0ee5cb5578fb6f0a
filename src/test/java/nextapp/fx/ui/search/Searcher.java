/*
 * Test helper that the search tests share. It builds a known file tree under the emptied device
 * storage, drives the explorer with clicks and waits, and reads state back from the views of every
 * open window. Navigation (start, openInSystemStorage, openFolder) has to come before openSearch,
 * and search or results then read what the SearchResultsView views hold. All lookups go through
 * all() or button(), which walk the shown views of every window in WindowManagerGlobal, so dialogs
 * are found as well as the activity. Each action is followed by Screens.idle or waitFor, which
 * fails the test after 100 idle rounds.
 */
package nextapp.fx.ui.search;

import static org.junit.Assert.fail;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import app.card.CircleProgressView;
import app.catalog.CatalogItem;
import app.drawable.SizedDrawable;
import items.TitledItem;
import nextapp.fx.Screens;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.res.ActionIcons;

/**
 * Drives searches in a test: a tree on the device's storage, the explorer started behind its
 * accepted licence, a folder opened and searched through its menu, and the results read off the
 * screen.
 */
final class Searcher {

    /** The device's storage, emptied: a test class's tests share it. */
    final File root = empty(TestDevice.storage());
    /**
     * Set by start() or directly by a test. button() takes its resources from it and results()
     * names items with it, so it must be set before either is called.
     */
    ExplorerActivity activity;

    /**
     * Deletes depth first, so each folder is already empty when delete() is called on it. A null
     * from listFiles (not a folder, or unreadable) counts as no children. The folder passed in is
     * returned but not deleted itself.
     */
    private static File empty(File dir) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            empty(child).delete();
        }
        return dir;
    }

    /**
     * Months are 1-based here and converted to Calendar's 0-based ones. clear() resets the seconds
     * and milliseconds, so date(2021, 5, 10) is exactly 10 May 2021 at 12:00 UTC.
     */
    static long date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Writes size zero bytes and creates any missing parent folders. The date is set only after
     * the stream closes, because writing would otherwise move the modification time on.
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

    File dir(String path, long date) {
        File dir = new File(root, path);
        dir.mkdirs();
        dir.setLastModified(date);
        return dir;
    }

    /** A tree under "Tree": names with and without "cat", of known sizes, dates and kinds. */
    Searcher tree() throws IOException {
        file("Tree/cat.jpg", 5000, date(2021, 5, 10));
        file("Tree/notes.txt", 200, date(2021, 6, 1));
        file("Tree/Docs/Concat.txt", 50, date(2020, 1, 15));
        file("Tree/Docs/big.bin", 90000, date(2022, 3, 3));
        file("Tree/Docs/Cats/kitten.png", 12000, date(2021, 5, 20));
        dir("Tree/Docs/Cats", date(2019, 9, 9));
        dir("Tree/Docs", date(2019, 9, 9));
        dir("Tree", date(2019, 9, 9));
        // A name containing "cat" that lies outside Tree, for searches confined to Tree to leave
        // out.
        file("outside-cat.txt", 10, date(2021, 1, 1));
        return this;
    }

    /** Starts the explorer, opens the phone storage and then the tree's folder. */
    Searcher start() {
        // Each click loads a listing in the background, so every step waits for text from the next
        // screen before clicking again.
        activity = Screens.startExplorer();
        waitFor("home screen", () -> label("Label storage phone") != null);
        Screens.click("Label storage phone");
        waitFor("storage listing", () -> Screens.texts().contains("Tree"));
        Screens.click("Tree");
        waitFor("tree listing", () -> Screens.texts().contains("notes.txt"));
        return this;
    }

    /**
     * Opens the folder of this name in the listing on screen; a name the listing does not show
     * among its first rows is found with the window's filter first.
     */
    void openFolder(String name) {
        // The folder is filtered for only when its label is not already shown.
        if (label(name) == null) {
            button("action_overflow").performClick();
            Screens.idle();
            Screens.click("Filter label");
            all(EditText.class).get(0).setText(name);
            waitFor(name, () -> label(name) != null);
        }
        View view = label(name);
        // The label itself is not clickable; the click goes to its nearest clickable ancestor, the
        // row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Screens.idle();
    }

    /** The label (not an input field) showing this text, or null. */
    TextView label(String text) {
        for (TextView view : all(TextView.class)) {
            // Input fields are skipped so that the filter text typed in openFolder is not mistaken
            // for the folder's label. contentEquals compares styled text as plain characters.
            if (!(view instanceof EditText) && text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** Presses back until the home screen shows. */
    void home() {
        // Pressing back stops as soon as the system storage label shows, and never goes past 10
        // presses.
        for (int i = 0; i < 10 && label("Label storage system") == null; i++) {
            Screens.back(activity);
        }
    }

    /** Opens the system storage from the home screen and then the tree's folder within it. */
    Searcher openInSystemStorage() {
        waitFor("home screen", () -> label("Label storage system") != null);
        Screens.click("Label storage system");
        waitFor("system listing", () -> label("tmp") != null);
        // The leading "/" is cut off so that split gives no empty first name: "/a/b/Tree" becomes
        // a, b, Tree, and each is opened in turn from the system root.
        for (String name : new File(root, "Tree").getAbsolutePath().substring(1).split("/")) {
            openFolder(name);
        }
        waitFor("tree listing", () -> label("notes.txt") != null);
        return this;
    }

    /** Presses the folder window's search action (in the overflow menu of a phone's narrow window). */
    SearchContentView openSearch() {
        button("action_overflow").performClick();
        Screens.idle();
        Screens.click("Search label");
        waitFor("search form", () -> form() != null);
        return form();
    }

    SearchContentView form() {
        List<SearchContentView> forms = all(SearchContentView.class);
        // The first form found, or null while none is shown; waitFor polls this.
        return forms.isEmpty() ? null : forms.get(0);
    }

    /** Presses a radio button of the size dialog: its row's minimum (column 0) or maximum (column 2). */
    void sizeButton(String rowLabel, int column) {
        // The label's parent is taken to be the TableRow, and column indexes that row's children.
        TableRow row = (TableRow) label(rowLabel).getParent();
        row.getChildAt(column).performClick();
        Screens.idle();
    }

    /** Presses the date dialog's start (0) or end (1) button and picks this day in its calendar. */
    void pickDay(int bound, int year, int month, int day) {
        List<Button> buttons = new ArrayList<>();
        for (Button button : all(Button.class)) {
            // Radio and check buttons are left out, so bound counts only the plain buttons, in
            // view order.
            if (!(button instanceof CompoundButton)) {
                buttons.add(button);
            }
        }
        buttons.get(bound).performClick();
        Screens.idle();
        // A tap on a day of the calendar reports it to the calendar's listener.
        CalendarView calendar = all(CalendarView.class).get(0);
        // The calendar's delegate and its listener are read through reflection. The listener gets
        // the month 0-based, as Calendar uses it.
        Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
        listener.onSelectedDayChange(calendar, year, month - 1, day);
        Screens.click("ACTION CONFIRM");
    }

    /** Opens the index status dialog from the search form's menu; returns its file and folder counts and closes it. */
    List<String> indexCounts() {
        button("action_overflow").performClick();
        Screens.idle();
        Screens.click("Menu details");
        // The dialog has loaded once its time row shows, either the text for never or one that
        // starts with the time-ago format.
        waitFor("index counts", () -> label("Time never") != null || all(TextView.class).stream().anyMatch(v -> v.getText().toString().startsWith("Time ago format")));
        // The two counts are read before the dialog is closed, because value() looks them up on
        // screen.
        List<String> counts = Arrays.asList(value("FILE COUNT LABEL"), value("FOLDER COUNT LABEL"));
        closeDialog();
        return counts;
    }

    /** Presses back in the topmost window, a dialog's. */
    void closeDialog() {
        View top = Screens.top();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.idle();
    }

    /** The text beside a label of the topmost dialog's table. */
    private String value(String label) {
        ViewGroup row = (ViewGroup) label(label).getParent();
        // The value is the last child of the label's row, whatever sits between them.
        return String.valueOf(((TextView) row.getChildAt(row.getChildCount() - 1)).getText());
    }

    /** Presses an item of the index status dialog's menu and confirms it; waits until the task has run. */
    void indexAction(String item) {
        button("action_overflow").performClick();
        Screens.idle();
        Screens.click("Menu details");
        // The second overflow press reaches the dialog's own menu: button() searches the topmost
        // window first.
        button("action_overflow").performClick();
        Screens.idle();
        Screens.click(item);
        Screens.click("ACTION CONFIRM");
        // The task counts as done once no progress view shows.
        waitFor(item, () -> !running());
    }

    /** Types the query into the form and presses its search button; waits for the final results. */
    List<String> search(String query) {
        all(EditText.class).get(0).setText(query);
        // The search button is taken to be the first CircleProgressView on screen.
        all(CircleProgressView.class).get(0).performClick();
        // The result view can appear while the search is still running; results() then waits for
        // the run to end as well.
        waitFor("results", () -> resultView() != null);
        return results();
    }

    SearchResultContentView resultView() {
        // Returns the first view found, or null if there is none.
        for (SearchResultContentView view : all(SearchResultContentView.class)) {
            return view;
        }
        return null;
    }

    /** The result names on screen, in their order, once the search has ended. */
    List<String> results() {
        waitFor("search end", () -> !running());
        List<String> names = new ArrayList<>();
        // Names are gathered from every result list, in view order and then in each list's own
        // order.
        for (SearchResultsView list : all(SearchResultsView.class)) {
            for (CatalogItem item : list.getResults()) {
                names.add(item.getName(activity));
            }
        }
        return names;
    }

    /** Whether a search is still running (its progress view shows). */
    boolean running() {
        // Any shown progress view counts as a running search.
        for (SearchProgressView progress : all(SearchProgressView.class)) {
            return true;
        }
        return false;
    }

    /**
     * Unwraps a SizedDrawable to the drawable it holds, read through reflection from its
     * "drawable" field, so that icons can be compared by identity. Any other object is returned as
     * it is, and a reflection failure fails the test.
     */
    private static Object unwrap(Object drawable) {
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

    /** The action bar button that shows this action icon, in the topmost window that has one. */
    View button(String iconName) {
        // Both variants of the icon (the false and true forms of getIconAlt) are fetched. A match
        // needs the very same object the action bar item holds, because the comparison below uses
        // ==.
        Object dark = unwrap(ActionIcons.getIconAlt(activity.getResources(), iconName, false));
        Object light = unwrap(ActionIcons.getIconAlt(activity.getResources(), iconName, true));
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are scanned from the last one in the list, so a dialog's button wins over the
        // activity's behind it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> views = new ArrayList<>();
            collect(roots.get(i), View.class, views);
            for (View view : views) {
                if (view.getTag() instanceof TitledItem) {
                    Object icon = unwrap(((TitledItem) view.getTag()).getIcon());
                    if (icon != null && (icon == dark || icon == light)) {
                        return view;
                    }
                }
            }
        }
        // fail throws, so the return below is never reached; the compiler still needs it.
        fail("No " + iconName + " button on screen");
        return null;
    }

    /**
     * Up to 100 idle rounds, with the condition checked after each one. On time-out the failure
     * message lists every text on screen.
     */
    void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            Screens.idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("Timed out waiting for " + what + ": " + Screens.texts());
    }

    private static void collect(View view, Class<?> type, List<View> out) {
        // isShown is false if this view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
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
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, type, out);
        }
        return (List<T>) out;
    }
}
