/*
 * Holds static helpers shared by the viewer tests. start and startResolved build an activity and
 * run the main looper, and waitFor alternates real sleeps with looper runs. find walks every
 * window's visible view tree to locate menu items and texts. A menu item is recognised by a
 * TitledItem tag on its view, and the overflow button carries an ItemGroup tag with no title.
 * texts and rows walk depth first with children in index order, so results come in layout order.
 */
package nextapp.fx.ui.viewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import items.ItemGroup;
import items.TitledItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives a viewer as a user does: starts it with an intent, waits for its background load, opens
 * menus and presses their items, and reads the texts on screen.
 */
final class ViewerScreen {

    private ViewerScreen() {
    }

    /**
     * Starts the activity for an implicit intent as the system does after the user picks it in the
     * chooser: it must be among the activities that the package manager resolves for the intent.
     */
    static <T extends Activity> T startResolved(Class<T> type, Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        // Collects the class name of every activity the manifest offers for the intent; the list
        // is used both for the check and for the failure message.
        for (ResolveInfo resolved : app.getPackageManager().queryIntentActivities(intent, 0)) {
            names.add(resolved.activityInfo.name);
        }
        assertTrue(type.getName() + " does not take " + intent + ": " + names, names.contains(type.getName()));
        return start(type, intent);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through creation to resume and makes it visible, and idle
        // then runs what it posted along the way.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Lets background tasks run and the main looper handle what they post, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s in all; on timeout it returns quietly and
        // leaves the failure to the caller's assertion.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // One more looper run, so work posted just as the condition became true is handled as
        // well.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the menu button of the item with this title in any window (the screen, a popup or a dialog). */
    static void press(CharSequence title) {
        // Titles are compared as strings, so a styled CharSequence matches its plain text.
        View view = find(v -> v.getTag() instanceof TitledItem
                && title.toString().equals(String.valueOf(((TitledItem) v.getTag()).getTitle())));
        if (view == null) {
            throw new AssertionError("No menu item \"" + title + "\" on screen: " + texts());
        }
        view.performClick();
        idle();
    }

    /** Presses the header's overflow button (the menu shown as an icon only). */
    static void openOverflow() {
        // The group with no title is the overflow button; if none is visible, the click throws.
        find(v -> v.getTag() instanceof ItemGroup && ((TitledItem) v.getTag()).getTitle() == null).performClick();
        idle();
    }

    /** Presses one of the header's icon buttons (items without a title), counted from the left. */
    static void pressHeaderIcon(Activity activity, int index) {
        List<View> icons = new ArrayList<>();
        // The predicate always ends in false, so the walk visits the whole window and add collects
        // each untitled, non-group item in traversal order; the overflow group is left out of the
        // count.
        find(activity.getWindow().getDecorView(), v -> v.getTag() instanceof TitledItem
                && !(v.getTag() instanceof ItemGroup) && ((TitledItem) v.getTag()).getTitle() == null && icons.add(v) && false);
        icons.get(index).performClick();
        idle();
    }

    /** The first visible view that passes the test, searching the top window first. */
    static View find(Predicate<View> test) {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        // The last root in the window list is taken as the top one, so a popup or dialog is
        // searched before the activity beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View find(View view, Predicate<View> test) {
        // A view that is not VISIBLE hides its whole subtree, so the items of a closed menu are
        // never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so the first match is the earliest one in
            // layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The non-empty texts of the visible TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        find(view, v -> v instanceof TextView && ((TextView) v).getText().length() > 0
                && texts.add(((TextView) v).getText().toString()) && false);
        return texts;
    }

    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            texts.addAll(texts(root));
        }
        return texts;
    }

    /** The rows a list view (the text or hex viewer) shows, each as the texts of its cells. */
    static List<List<String>> rows(ViewGroup list) {
        List<List<String>> rows = new ArrayList<>();
        // Only the children the list holds now are read, so these are the rows currently laid out,
        // in child order.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }
}
