/*
 * Finds and drives views the way a user would, by searching every window's visible view tree
 * instead of holding widget references. views walks the window roots in order, so the last match
 * belongs to the topmost window; find, clickText and type all take that last match. Each action
 * idles the main looper afterwards. waitFor repeats idling with short sleeps so that results
 * posted by background threads can arrive. The static current controller ties start, newIntent and
 * approve together.
 */
package nextapp.fx.ui.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.res.Strings;
import app.task.TaskThread;
import items.ItemGroup;
import items.TitledItem;
import nextapp.fx.TestDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The script runner's screen as a user meets it: scripts on the storage, menu items pressed by title. */
final class ExecScreen {

    private ExecScreen() {
    }

    /** Writes a script to the primary storage. */
    static File script(String name, String text) throws IOException {
        // An existing file of the same name is overwritten, so tests may reuse names.
        File file = new File(TestDevice.storage(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The VIEW intent the file opener sends for a shell script. */
    static Intent view(File script) {
        // The explicit component sends the intent straight to ExecActivity, without filter
        // resolution.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(script), "application/x-sh")
                .setClassName(RuntimeEnvironment.getApplication(), ExecActivity.class.getName());
    }

    /** The intent a script shortcut carries (launchScriptIntent): no component, found through the manifest. */
    static Intent executeScript(File script, String parameters, boolean autoExecute, boolean runAsRoot) {
        Intent intent = new Intent("nextapp.fx.intent.action.EXECUTE_SCRIPT").setDataAndType(Uri.fromFile(script), "application/x-sh")
                .putExtra("nextapp.fx.intent.extra.AUTO_EXECUTE", autoExecute)
                .putExtra("nextapp.fx.intent.extra.RUN_AS_ROOT", runAsRoot)
                .putExtra("nextapp.fx.intent.extra.PARAMETERS", parameters);
        // Fails the test at once when no manifest filter accepts this action and type.
        return resolve(intent);
    }

    /** The intent as the system delivers it: with the component its manifest filters resolve it to. */
    static Intent resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(intent + " resolves to no activity", info);
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Waits for the activity's background tasks (loading, checksums) to end. */
    static void waitForTasks() {
        // Scans all live threads for a TaskThread whose ownerClass is ExecActivity; once none
        // remain, the tasks have ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof TaskThread && ((TaskThread) t).ownerClass == ExecActivity.class));
    }

    /**
     * Controller of the last started activity. It is static, so it outlives a test until the next
     * start replaces it.
     */
    private static ActivityController<ExecActivity> current;

    /** Starts the activity (closing the one started before) and waits for its preview or output screen. */
    static ExecActivity start(Intent intent) {
        return start(intent, string(Strings.actionRun), string(Strings.labelOutput));
    }

    /** Starts the activity and waits for one of these texts. */
    static ExecActivity start(Intent intent, String... awaited) {
        // Each test gets its own application, so a controller left over from an earlier test is
        // simply replaced, not driven through its lifecycle again.
        if (current != null && current.get().getApplication() == RuntimeEnvironment.getApplication()) {
            current.pause().stop().destroy();
        }
        current = Robolectric.buildActivity(ExecActivity.class, intent);
        ExecActivity activity = current.setup().get();
        // By default it waits for either the Run item, shown on the preview, or the output label,
        // shown once a script runs.
        waitFor(() -> Arrays.stream(awaited).anyMatch(ExecScreen::hasText));
        return activity;
    }

    /** Delivers another intent to the started activity (single top), as opening a second script does. */
    static void newIntent(Intent intent) {
        current.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens an EXECUTE_SCRIPT intent that is not approved yet and approves it: dismisses the notice, presses Verify. */
    static void approve(Intent intent) {
        start(intent);
        press(string(Strings.actionConfirm));
        // A null title opens the overflow button, whose menu holds Verify.
        press(null);
        press(string(Strings.actionVerify));
        // Approval counts as done only once the verified toast has been shown.
        waitFor(() -> ShadowToast.showedToast(string(Strings.toastVerified)));
    }

    /** Whether the radio button with this label is checked. */
    static boolean checked(String label) {
        List<View> buttons = views(v -> v instanceof RadioButton && isText(v, label));
        // The first matching radio button is used. The failure message lists every visible text to
        // show what was on screen.
        assertFalse("No " + label + " in " + texts(), buttons.isEmpty());
        return ((RadioButton) buttons.get(0)).isChecked();
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Idles the main looper until the condition holds (background threads post their results). */
    static void waitFor(BooleanSupplier condition) {
        // 400 rounds with a 25 ms sleep allow about ten seconds before the test fails with the
        // screen's texts.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of ending the wait early.
                throw new AssertionError(e);
            }
        }
        fail("Timed out; screen: " + texts());
    }

    /** Clicks the menu item (toolbar, overflow or dialog menu) with the given title. */
    static void press(String title) {
        View view = find(title);
        assertNotNull("No item " + title + " in " + texts(), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPress(String title) {
        View view = find(title);
        assertNotNull("No item " + title + " in " + texts(), view);
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The topmost window's item with this title (null title: the overflow button). */
    static View find(String title) {
        List<View> found = items(title);
        // The last match lies in the topmost window. Null means no match, so callers can assert
        // with the screen's texts.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Menu items with this title in window order, top to bottom within a window. */
    static List<View> items(String title) {
        return views(v -> {
            if (!(v.getTag() instanceof TitledItem)) {
                return false;
            }
            CharSequence t = ((TitledItem) v.getTag()).getTitle();
            // A null title matches only an untitled ItemGroup, the overflow button. Otherwise
            // titles compare ignoring case, and untitled items never match.
            return title == null ? t == null && v.getTag() instanceof ItemGroup : t != null && title.equalsIgnoreCase(t.toString());
        });
    }

    /** Clicks the clickable view holding the topmost visible text. */
    static void clickText(String text) {
        waitFor(() -> hasText(text));
        List<View> views = views(v -> isText(v, text));
        View v = views.get(views.size() - 1);
        // The label itself is often not clickable, so the click goes to its nearest clickable
        // ancestor.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the topmost window's text field. */
    static void type(String text) {
        List<View> fields = views(v -> v instanceof EditText);
        assertFalse("No text field in " + texts(), fields.isEmpty());
        ((EditText) fields.get(fields.size() - 1)).setText(text);
    }

    static boolean hasText(String text) {
        return !views(v -> isText(v, text)).isEmpty();
    }

    /** The texts of every visible TextView in every window, topmost window last. */
    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View v : views(v -> v instanceof TextView)) {
            texts.add(String.valueOf(((TextView) v).getText()));
        }
        return texts;
    }

    private static boolean isText(View v, String text) {
        // Compares the whole text ignoring case, not a substring: "hello" does not match a view
        // showing "hello\n".
        return v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()));
    }

    /** The visible views that match, in window order (topmost window last), depth first. */
    private static List<View> views(Predicate<View> match) {
        List<View> found = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, match, found);
        }
        return found;
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        // A hidden view hides its whole subtree, so the walk stops here. A view is tested before
        // its children, which gives depth-first order.
        if (!view.isShown()) {
            return;
        }
        if (match.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), match, found);
            }
        }
    }
}
