/*
 * Drives the explorer activity in tests through its views. start builds it from a launcher intent
 * after preparing storage and, if asked, the licence mark. idle advances the main looper in 16 ms
 * frames while drawing every window, so drawers and delays progress. find, texts and click search
 * all window roots depth first, matching text regardless of case on shown views and climbing to a
 * clickable ancestor. click, longClick and back each end with idle, and waitFor repeats idle until
 * a condition holds or about 10 s of real time pass.
 */
package nextapp.fx.ui.content;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.core2.Preferences;
import app.res.Strings;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.ExplorerActivity;

/**
 * Starts the launcher activity as the launcher does and works its screen as a user would: by the
 * texts shown in the activity's window and its dialogs, the window's menu button and the keys.
 */
final class Explorer {

    private Explorer() {
    }

    /** Starts ExplorerActivity on a device with its primary storage mounted, the licence accepted or not. */
    static ExplorerActivity start(boolean licenceAccepted) {
        // Called for its effect of preparing the mounted primary storage; the returned folder is
        // not needed here.
        TestDevice.storage();
        if (licenceAccepted) {
            // Without this mark, ExplorerActivity starts without the licence accepted.
            Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        }
        // MAIN with the LAUNCHER category and an explicit component, the same intent a launch from
        // the home screen gives.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), ExplorerActivity.class));
        ExplorerActivity activity = Robolectric.buildActivity(ExplorerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts with the licence accepted and waits until the home screen shows its items. */
    static ExplorerActivity startAtHome() {
        ExplorerActivity activity = start(true);
        // Home counts as ready once its recent item's title can be found.
        waitFor(() -> find(activity.getString(Strings.home_recent_title)) != null);
        return activity;
    }

    /**
     * Lets a second pass on the main thread, drawing every window each frame as the screen does:
     * queued work and short delays run, and drawers slide (they move when drawn).
     */
    static void idle() {
        // A 320 × 470 bitmap as the target; drawing every window root into it runs their draw
        // passes, which is what moves the drawers.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms move the looper clock about 0.96 s per call. Longer delays need more
        // calls or an explicit idleFor, as BackTest uses.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                root.draw(canvas);
            }
        }
    }

    /** Waits (idling the main thread) until the condition holds or 10 s pass; returns the condition. */
    static boolean waitFor(BooleanSupplier condition) {
        // The limit is real time, not looper time: each round also moves the looper about 0.96 s,
        // so 10 s of real time can span many simulated seconds. The condition is tested once more
        // at the end, so callers can assert on the result.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return condition.getAsBoolean();
    }

    /** The visible texts of every window, the activity's and its dialogs'. */
    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, texts);
        }
        return texts;
    }

    /** The visible texts under one view. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** The first view under root (root included, depth first) that the test accepts, or null. */
    static View first(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T first(View root, Class<T> type) {
        // Casting null gives null, so no match returns null.
        return type.cast(first(root, type::isInstance));
    }

    /** The view showing the text under root, letter case aside (or the clickable view holding it); null if none. */
    static View find(View root, String text) {
        // The first match depth first wins, and case is ignored, so an upper-cased button text
        // still matches.
        View view = first(root, v -> v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()) && shown(v));
        // The click often belongs to a row holding the text, so the first clickable or
        // long-clickable view from the text upward is returned. If there is none, the text view
        // itself is returned.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.isLongClickable()) {
                return v;
            }
        }
        return view;
    }

    /** The view showing the text in any window; null if none. */
    static View find(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the view showing the text under root. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("Nothing shows \"" + text + "\": " + texts(root), view);
        view.performClick();
        idle();
    }

    static void click(String text) {
        View view = find(text);
        assertNotNull("Nothing shows \"" + text + "\": " + texts(), view);
        view.performClick();
        idle();
    }

    static void longClick(String text) {
        View view = find(text);
        assertNotNull("Nothing shows \"" + text + "\": " + texts(), view);
        view.performLongClick();
        idle();
    }

    /** The focused window. */
    static WindowView window(ContentActivity activity) {
        // Holds only while the activity's content layout is a WindowController; the pager gives
        // the window that has focus.
        return ((WindowController) activity.getContentLayout()).pager.getFocusedWindow();
    }

    /** The navigation drawer. */
    static NavigationDrawerView drawer(ContentActivity activity) {
        return first(activity.getContentLayout(), NavigationDrawerView.class);
    }

    /** Presses the focused window's menu button (the first button of its action bar), which opens the drawer. */
    static void openDrawer(ContentActivity activity) {
        // The window's children: its content drawer, then the action bar.
        first(window(activity).getChildAt(1), v -> v.getClass().getName().equals("items.PopupMenuView$MenuItemView")).performClick();
        idle();
    }

    /** The drawer's floating "add window" button, shown while the drawer is open. */
    static View addWindowButton(ContentActivity activity) {
        ViewGroup controller = (ViewGroup) activity.getContentLayout();
        // The controller's last child holds the floating button. While it is not visible the
        // result is null.
        ViewGroup fabContainer = (ViewGroup) controller.getChildAt(controller.getChildCount() - 1);
        return fabContainer.getVisibility() == View.VISIBLE ? fabContainer.getChildAt(0) : null;
    }

    /** Presses and releases the back key. */
    static void back(Activity activity) {
        // Activity's default back handling acts on the key-up, so both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Visible and laid out with a size. */
    private static boolean shown(View view) {
        // A view not yet laid out has zero size and counts as not shown, so its text cannot be
        // found.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        // Every ancestor is checked up to the root, since a hidden parent hides a view whose own
        // visibility is VISIBLE.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private static void collect(View view, List<String> texts) {
        // Invisible and gone branches are skipped. Size is not checked here, unlike in shown, so
        // texts can list text that find does not match.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
