/*
 * Static helpers that drive the text editor and the explorer under Robolectric. Activities are
 * started with Robolectric's controller. Background work is waited for by sleeping and advancing
 * the main looper, and views are found by walking every window in WindowManagerGlobal from the
 * topmost down. Menu items are matched through the TitledItem or ItemGroup set as a view's tag;
 * press opens the section holding an item when it is not on screen. texts and valueOf read the
 * visible text in view order.
 */
package nextapp.fx.ui.textedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.core2.Preferences;
import app.res.Strings;
import items.ItemGroup;
import items.TitledItem;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.maui.ui.dataview.CellView;
import node.BaseNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the text editor as a user does: starts it, waits for its background work, presses menu
 * items (opening the pulldown section that holds them), types through the input method and reads
 * the texts on screen.
 */
final class EditorScreen {

    /**
     * Only static helpers; no instances.
     */
    private EditorScreen() {
    }

    /** Starts the activity for an implicit intent, as the system does: the manifest must resolve it there. */
    static <T extends Activity> T startResolved(Class<T> type, Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        // Collects the class names of the activities the package manager resolves for the intent.
        // The assertion message lists them when the wanted class is not among them.
        for (ResolveInfo resolved : app.getPackageManager().queryIntentActivities(intent, 0)) {
            names.add(resolved.activityInfo.name);
        }
        assertTrue(type.getName() + " does not take " + intent + ": " + names, names.contains(type.getName()));
        return start(type, intent);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and the visible state before
        // the looper runs.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts the editor on the intent (an explicit one must name the editor) and waits until its
     * document is shown (the progress view is gone).
     */
    static EditorActivity edit(Intent intent) throws InterruptedException {
        // An explicit intent must name the editor. An intent without a component has to be
        // resolved through the manifest instead.
        if (intent.getComponent() != null) {
            assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        }
        EditorActivity editor = intent.getComponent() == null
                ? startResolved(EditorActivity.class, intent) : start(EditorActivity.class, intent);
        // The editor view gets a parent only once the document is shown.
        waitFor(() -> editor.editor.getParent() != null);
        return editor;
    }

    /**
     * Starts the app behind its accepted licence and opens the phone storage from the home screen,
     * where the file is listed.
     */
    static ExplorerActivity browse(String fileName) throws InterruptedException {
        // Without the accepted licence, the explorer would not start on its home screen.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        ExplorerActivity explorer = start(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN));
        String storage = explorer.getString(Strings.LABEL_STORAGE_PHONE);
        waitFor(() -> texts().contains(storage));
        tap(storage);
        waitFor(() -> cell(fileName) != null);
        return explorer;
    }

    /** The folder view's cell that shows the item with this name. */
    static View cell(String name) {
        // Matches cells whose value is a BaseNode of this name, so cells with other values are
        // skipped. Returns null when no such cell is shown.
        return find(v -> v instanceof CellView && ((CellView<?>) v).getValue() instanceof BaseNode
                && name.equals(((BaseNode) ((CellView<?>) v).getValue()).getName()));
    }

    /**
     * Lets background tasks run and the main looper handle what they post (delayed posts too: the
     * looper's clock moves on with the wait), until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep plus 10 ms of looper time, about 10 s. The
        // condition is checked before each round. The method returns without failing even if the
        // condition never holds, so callers' assertions catch that case.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text at the cursor as the keyboard does, through the editor's input connection. */
    static void type(EditorActivity activity, CharSequence text) {
        // A cursor position of 1 leaves the cursor just after the committed text, so consecutive
        // calls append.
        activity.editor.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        idle();
    }

    /**
     * Presses the item with this title: on screen, or else in the menu section that holds it,
     * which is opened first.
     */
    static void press(CharSequence title) {
        View item = find(v -> isTitled(v, title));
        // When the item is not on screen, the section that holds it is found through its ItemGroup
        // tag and opened. If no section holds the title, the failure lists the texts on screen.
        if (item == null) {
            View section = find(v -> v.getTag() instanceof ItemGroup && holds((ItemGroup) v.getTag(), title));
            if (section == null) {
                throw new AssertionError("No item \"" + title + "\" on screen: " + texts());
            }
            section.performClick();
            idle();
            // If the opened section still does not show the item, item stays null and the click
            // below fails.
            item = find(v -> isTitled(v, title));
        }
        item.performClick();
        idle();
    }

    /** Taps the row or button that shows this text (in a list, the row that holds it). */
    static void tap(String text) {
        View view = find(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on screen: " + texts());
        }
        // Climbs from the text to its nearest clickable ancestor, so a list row is clicked and not
        // its inner label.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static boolean isTitled(View v, CharSequence title) {
        // Views tagged with an ItemGroup are excluded, so a section's own view is never taken for
        // an item with the same title.
        return v.getTag() instanceof TitledItem && !(v.getTag() instanceof ItemGroup)
                && title.toString().equals(String.valueOf(((TitledItem) v.getTag()).getTitle()));
    }

    private static boolean holds(ItemGroup group, CharSequence title) {
        return item(group, title) != null;
    }

    private static TitledItem item(ItemGroup group, CharSequence title) {
        // Checks only the group's direct items and compares their titles as strings.
        for (int i = 0; i < group.size(); i++) {
            if (group.getItem(i) instanceof TitledItem
                    && title.toString().equals(String.valueOf(((TitledItem) group.getItem(i)).getTitle()))) {
                return (TitledItem) group.getItem(i);
            }
        }
        return null;
    }

    /** The item with this title in a menu on screen, opened or not. */
    static TitledItem item(CharSequence title) {
        View section = find(v -> v.getTag() instanceof ItemGroup && holds((ItemGroup) v.getTag(), title));
        return section == null ? null : item((ItemGroup) section.getTag(), title);
    }

    /** The first visible view that passes the test, searching the top window first. */
    static View find(Predicate<View> test) {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        // The last window in the list is searched first, so an open dialog wins over the activity
        // behind it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View find(View view, Predicate<View> test) {
        // Invisible and gone views are skipped with their whole subtree. Only each view's own
        // visibility is checked on the way down.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text shown after the label (the value of a labelled row); labels may show in capitals. */
    static String valueOf(CharSequence label) {
        List<String> texts = texts();
        // Stops one short of the end, so a label shown last has no value and ends in the failure
        // below.
        for (int i = 0; i < texts.size() - 1; i++) {
            if (texts.get(i).equalsIgnoreCase(label.toString())) {
                return texts.get(i + 1);
            }
        }
        throw new AssertionError("No \"" + label + "\" on screen: " + texts);
    }

    /**
     * Makes the file read-only for this process, or writable again. Permission bits do not stop
     * root, so as root the file is also made immutable (chattr).
     */
    static void setReadOnly(File file, boolean readOnly) throws IOException, InterruptedException {
        file.setWritable(!readOnly);
        // The condition is true when the permission change did not take effect: a file still
        // writable after being made read-only (as root), or still read-only after being made
        // writable (when immutable). chattr then has to exit with 0.
        if (readOnly == file.canWrite()) {
            assertEquals(0, new ProcessBuilder("chattr", readOnly ? "+i" : "-i", file.getPath()).inheritIO().start().waitFor());
        }
    }

    /** Presses the device's Back key. */
    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The non-empty texts of the visible TextViews in every window. */
    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The test always ends in false, so find visits every visible view and never stops
            // early. Collecting the texts is its side effect.
            find(root, v -> v instanceof TextView && ((TextView) v).getText().length() > 0
                    && texts.add(((TextView) v).getText().toString()) && false);
        }
        return texts;
    }
}
