/*
 * Helpers for tests of the screens that other apps open for a result. request plays the other app:
 * it starts the intent from a bare activity, checks through the package manager that the intent
 * resolves to the expected screen, and then builds that screen with a copy of the intent. The tap
 * helpers search the view tree depth first by type and a test. They wait on the main looper
 * through settle until a listing shows the wanted cell, click, and idle the looper again so that
 * the click's posted work has run before the test checks anything.
 */
package nextapp.fx.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

import nextapp.maui.ui.dataview.CellView;
import node.BaseNode;

/** Another app's request to one of the picking screens, and the user's taps on its folder browser and action bar. */
public final class Picking {

    private Picking() {
    }

    /**
     * Another app starts the intent for a result: it must resolve, through the manifest's intent filters, to the
     * screen the test expects, which then starts with it.
     */
    public static <A extends Activity> A request(Class<A> screen, Intent intent) {
        // The bare activity lets Robolectric record the started intent. The intent is then read
        // back from its shadow, so the test works with what was actually sent.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        caller.startActivityForResult(intent, 7);
        Intent sent = shadowOf(caller).getNextStartedActivityForResult().intent;
        boolean resolved = false;
        // MATCH_DEFAULT_ONLY keeps only the filters that also list the default category. One match
        // on the screen's class name is enough, so matches on other screens do not fail the test.
        for (ResolveInfo info : caller.getPackageManager().queryIntentActivities(sent, PackageManager.MATCH_DEFAULT_ONLY)) {
            resolved |= info.activityInfo.name.equals(screen.getName());
        }
        assertTrue(screen.getSimpleName() + " takes " + sent, resolved);
        // setClass makes the copy explicit, so exactly this screen is built, while the action,
        // data and extras stay as sent.
        return Robolectric.buildActivity(screen, new Intent(sent).setClass(caller, screen)).setup().get();
    }

    /** Runs the main looper until done holds; background listings and copies post their results there. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds with 20 ms sleeps, about 10 s of real time. If done never holds, settle
        // returns without failing, so callers check the outcome themselves, as listed does by
        // returning null.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The sleep gives background threads time to finish and post before the next idle.
            Thread.sleep(20);
        }
    }

    /**
     * The view itself is tested before its children, and the first match wins. isShown requires
     * the view and all its ancestors to be visible, so views in hidden branches never match.
     */
    public static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && view.isShown() && test.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The listed file or folder of that name, once the listing shows it (null if it never does). */
    @SuppressWarnings("rawtypes")
    public static CellView listed(View root, String name) throws InterruptedException {
        Predicate<CellView> named = c -> c.getValue() instanceof BaseNode && name.equals(((BaseNode) c.getValue()).getName());
        // settle only reports through its condition, so the cell is searched for once more after
        // the wait. The result is null if the cell never showed.
        settle(() -> find(root, CellView.class, named) != null);
        return find(root, CellView.class, named);
    }

    public static void tapItem(Activity activity, String name) throws InterruptedException {
        tapItem(activity.getWindow().getDecorView(), name);
    }

    /** Taps the listed file or folder of that name once the listing shows it. */
    public static void tapItem(View window, String name) throws InterruptedException {
        View cell = listed(window, name);
        assertNotNull(name + " is listed", cell);
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the menu item (a view tagged with its model item) that the test picks, in a window's action bar. */
    public static void tapMenuItem(View window, Predicate<Object> item) {
        // Any shown view that has both a tag and a click listener is a candidate. The first one
        // whose tag the predicate accepts, depth first, is tapped.
        View view = find(window, View.class, v -> v.getTag() != null && v.hasOnClickListeners() && item.test(v.getTag()));
        assertNotNull("menu item", view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the preference with that key on a settings screen. */
    public static void tapPreference(PreferenceActivity screen, String key) {
        // Pending main-thread work runs first, so the list reflects the screen's current
        // preferences before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        // Rows are matched by key and only the first match is clicked. A key with no row ends in
        // an AssertionError rather than doing nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
