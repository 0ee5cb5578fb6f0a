package nextapp.fx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.preference.Preference;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core2.Preferences;
import drawer.InsetDrawerLayout;
import items.BasicItem;
import nextapp.fx.ui.ExplorerActivity;

/**
 * Drives the app's screens in tests: starts the explorer behind an accepted licence, finds texts
 * on the screen's windows and clicks them, and starts the activities a screen asked for.
 */
public final class Screens {

    /** Activities started here; those that finish are destroyed (their windows go) when idle. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private Screens() {
    }

    /** Mounts the storage, accepts the licence and starts the launcher activity. */
    public static ExplorerActivity startExplorer() {
        started.clear(); // a new test: the activities of the one before are gone
        TestDevice.storage();
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        ActivityController<ExplorerActivity> controller = Robolectric.buildActivity(ExplorerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Opens the explorer's navigation drawer, as a swipe from the left edge does. */
    public static void openDrawer(Activity explorer) {
        InsetDrawerLayout drawer = find(explorer.getWindow().getDecorView(), InsetDrawerLayout.class);
        drawer.openDrawer(Gravity.LEFT, false);
        idle();
    }

    /** Every view of the given type under root. */
    public static <T> List<T> findAll(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return out;
    }

    /** The first view of the given type under root, or null. */
    public static <T> T find(View root, Class<T> type) {
        List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Lets background threads finish and runs what they posted to the main thread. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (int c = started.size() - 1; c >= 0; c--) {
                if (started.get(c).get().isFinishing()) {
                    started.remove(c).pause().stop().destroy();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the activity that {@code from} asked to start last, as the system would. The
     * controller's {@code get()} is the current instance, also after the activity recreated itself.
     */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Not started: " + type.getName() + ", got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller;
    }

    /** Clicks the view carrying the given tag in the activity's window. */
    public static void clickTagged(Activity a, Object tag) {
        View v = a.getWindow().getDecorView().findViewWithTag(tag);
        if (v == null) {
            throw new AssertionError("No view tagged " + tag);
        }
        clickView(v);
    }

    /** Clicks the n-th (from 0) item of the activity's action bar whose item carries no title. */
    public static void clickIconItem(Activity a, int n) {
        List<View> items = new ArrayList<>();
        collectIconItems(a.getWindow().getDecorView(), items);
        clickView(items.get(n));
    }

    private static void collectIconItems(View v, List<View> out) {
        if (v.getTag() instanceof BasicItem && ((BasicItem) v.getTag()).getTitle() == null) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectIconItems(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Presses and releases the back key in the activity. */
    public static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Presses and releases the back key in the dialog. */
    public static void back(Dialog d) {
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Presses back in each activity started above {@code parent}, topmost first, and hands the
     * result of the one {@code parent} started back to it.
     */
    public static void backTo(Activity parent) {
        List<Activity> above = new ArrayList<>();
        boolean found = false;
        for (ActivityController<?> c : started) {
            if (found) {
                above.add(c.get());
            }
            found |= c.get() == parent;
        }
        for (int i = above.size() - 1; i >= 0; i--) {
            back(above.get(i));
        }
        returnTo(above.get(0), parent);
    }

    /** Hands the result of the finished activity {@code child} to the activity that started it. */
    private static void returnTo(Activity child, Activity parent) {
        if (!child.isFinishing()) {
            throw new AssertionError(child.getClass().getName() + " is not finishing");
        }
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The root view of the topmost window (a dialog's, if one is shown). */
    public static View top() {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        return roots.get(roots.size() - 1);
    }

    /** The texts shown (visible) in every window of the app. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, out, null);
        }
        return out;
    }

    /**
     * Clicks the view showing {@code text} in the topmost window that shows it: its nearest
     * clickable parent, or its row in a list. A preference list row that is scrolled away is
     * clicked through the list's adapter.
     */
    public static void click(String text) {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            collect(roots.get(i), null, found);
            for (View v : found) {
                if (text.contentEquals(((TextView) v).getText())) {
                    clickView(v);
                    return;
                }
            }
            ListView list = find(roots.get(i), ListView.class);
            for (int p = 0; list != null && p < list.getCount(); p++) {
                Object item = list.getItemAtPosition(p);
                if (item instanceof Preference && text.contentEquals(((Preference) item).getTitle())) {
                    list.performItemClick(null, p, list.getItemIdAtPosition(p));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("No \"" + text + "\" on screen: " + texts());
    }

    private static void clickView(View v) {
        while (v.getParent() instanceof View && !v.isClickable()) {
            View parent = (View) v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int p = list.getPositionForView(v);
                list.performItemClick(v, p, list.getItemIdAtPosition(p));
                idle();
                return;
            }
            v = parent;
        }
        v.performClick();
        idle();
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                if (texts != null) {
                    texts.add(text.toString());
                }
                if (views != null) {
                    views.add(view);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, views);
            }
        }
    }
}
