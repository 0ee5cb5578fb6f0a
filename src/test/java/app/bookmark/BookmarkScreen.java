/*
 * Wraps an ExplorerActivity under Robolectric for the bookmark tests. folder and group store
 * bookmarks before start, and start launches the activity and waits for the home screen. click,
 * longClick and drag act on views found by their text across all windows. Every action ends in
 * idle, and checks go through waitFor, which keeps running the main looper until the condition
 * holds. The lookups walk only shown views, so hidden views are never found.
 */
package app.bookmark;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.bookmark2.BookmarkStore;
import app.core2.Preferences;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.ExplorerActivity;

/**
 * The explorer started at its home screen behind the accepted licence, with bookmarks in its
 * store, worked as a user would: by the texts shown in its windows and dialogs.
 */
final class BookmarkScreen {

    /**
     * Storage root from TestDevice, under which the test folders are created.
     */
    final File root = TestDevice.storage();

    BookmarkScreen() {
        // As on a device, a spinner tells of a choice after its layout, not inside setSelection().
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }
    /**
     * Set by start and replaced on every restart.
     */
    ActivityController<ExplorerActivity> controller;
    ExplorerActivity activity;

    BookmarkStore store() {
        // Makes a new store on the application context on each call; nothing is held between
        // calls.
        return new BookmarkStore(RuntimeEnvironment.getApplication());
    }

    /** A stored bookmark of a folder of the storage (made), shown under this name, in the group or not (null). */
    bookmarks.Bookmark folder(String path, String name, bookmarks.Bookmark group) {
        File dir = new File(root, path);
        dir.mkdirs();
        bookmarks.Bookmark bookmark = new bookmarks.Bookmark(bookmarks.Bookmark.LocationType.LOCAL);
        bookmark.setSubtitle(dir.getAbsolutePath());
        bookmark.setPath(name);
        // The label carries the icon name, as the edit test shows when a picked icon replaces it
        // with folder_music.
        bookmark.setLabel("folder");
        // -1 keeps the bookmark at the top level; a child points at its group through the group's
        // timestamp.
        bookmark.setPosition(group == null ? -1 : group.getTimestamp());
        store().save(bookmark);
        return bookmark;
    }

    /** A stored group of bookmarks. */
    bookmarks.Bookmark group(String name) {
        bookmarks.Bookmark group = new bookmarks.Bookmark(bookmarks.Bookmark.LocationType.GROUP);
        group.setPath(name);
        store().save(group);
        return group;
    }

    /** Starts the launcher activity as the launcher does and waits for the home screen. */
    BookmarkScreen start() {
        // Marking the licence accepted first lets the launch reach the home screen instead of the
        // licence.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), ExplorerActivity.class));
        return start(intent);
    }

    BookmarkScreen start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(ExplorerActivity.class, intent).setup();
        activity = controller.get();
        waitFor("the home screen", () -> find("Home recent title") != null);
        return this;
    }

    /** Destroys the activity and starts it again, as after the user left it. */
    BookmarkScreen restart() {
        controller.pause().stop().destroy();
        // Lets work queued by the teardown finish before the new activity starts.
        idle();
        return start();
    }

    /**
     * Each of five rounds sleeps 10 ms of real time, so background threads can progress, then runs
     * 100 ms of main looper time: 50 ms real and 500 ms of looper time in all.
     */
    void idle() {
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Runs up to 100 idle rounds, about 5 s real and 50 s of looper time. On failure the message
     * lists every shown text, so the screen actually reached can be seen.
     */
    void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("Timed out waiting for " + what + ": " + texts());
    }

    /**
     * Walks depth-first with each parent before its children, so views come in layout order; an
     * unshown view ends the walk of its whole subtree.
     */
    private static void collect(View view, Class<?> type, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The shown views of this type in every window, the topmost window's last. */
    @SuppressWarnings("unchecked")
    <T extends View> List<T> all(Class<T> type) {
        List<View> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, type, out);
        }
        return (List<T>) out;
    }

    /** The last shown view of this type (the topmost dialog's). */
    <T extends View> T last(Class<T> type) {
        List<T> views = all(type);
        // Passing null when the list is empty makes assertNotNull fail with the message.
        assertNotNull("No " + type.getSimpleName() + " shown", views.isEmpty() ? null : views);
        return views.get(views.size() - 1);
    }

    /** The last shown view with this tag. */
    View tagged(Object tag) {
        // The last match wins, so when tags repeat, the topmost window's view is returned.
        View found = null;
        for (View view : all(View.class)) {
            if (tag.equals(view.getTag())) {
                found = view;
            }
        }
        assertNotNull("No view tagged " + tag, found);
        return found;
    }

    List<String> texts() {
        // Empty texts are left out; the order follows all, with the topmost window last.
        List<String> texts = new ArrayList<>();
        for (TextView view : all(TextView.class)) {
            if (view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** The last shown text view with this text, letter case aside; null if none. */
    TextView find(String text) {
        // Keeping the last match favours the topmost window when a text appears in several.
        TextView found = null;
        for (TextView view : all(TextView.class)) {
            if (text.equalsIgnoreCase(String.valueOf(view.getText()))) {
                found = view;
            }
        }
        return found;
    }

    /** The pressable view of the text, once it shows. */
    private View pressable(String text) {
        waitFor("\"" + text + "\"", () -> find(text) != null);
        View view = find(text);
        // Climbs from the text view to the nearest ancestor that takes a click or long click,
        // since a label often sits inside a clickable row.
        while (!view.isClickable() && !view.isLongClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    void click(String text) {
        pressable(text).performClick();
        idle();
    }

    void longClick(String text) {
        pressable(text).performLongClick();
        idle();
    }

    /**
     * Drags with a finger from the middle of one view to the lower part of another (the views in
     * one window), as the user does: down, a short move, then on to the target and up.
     */
    void drag(View from, View to) {
        // Events go to the window's root, so positions are taken on screen and turned into root
        // coordinates in touch.
        View root = from.getRootView();
        int[] rootAt = new int[2];
        root.getLocationOnScreen(rootAt);
        int[] fromAt = new int[2];
        from.getLocationOnScreen(fromAt);
        int[] toAt = new int[2];
        to.getLocationOnScreen(toAt);
        float x = fromAt[0] + from.getWidth() / 2f;
        float y = fromAt[1] + from.getHeight() / 2f;
        // Example: a source at y 100 and 50 high starts at y 125; a target at y 200 and 50 high
        // ends at 245, reached in ten moves of 12 px, 20 ms apart, with the up at 240 ms.
        float toY = toAt[1] + to.getHeight() * 0.9f;
        long time = android.os.SystemClock.uptimeMillis();
        touch(root, rootAt, time, android.view.MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(root, rootAt, time + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10);
        }
        touch(root, rootAt, time + 240, android.view.MotionEvent.ACTION_UP, x, toY);
        idle();
    }

    private static void touch(View root, int[] rootAt, long time, int action, float x, float y) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time, action, x, y, 0);
        // obtain is given screen positions; shifting by the root's screen location gives the
        // root-local positions that dispatchTouchEvent expects.
        event.offsetLocation(-rootAt[0], -rootAt[1]);
        root.dispatchTouchEvent(event);
        event.recycle();
        // Running the looper after each event lets work posted by one event run before the next
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(View view) {
        view.performClick();
        idle();
    }
}
