package nextapp.fx.ui.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import items.ItemGroup;
import items.TitledItem;
import nextapp.fx.TestDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The script runner's screen as a user meets it: scripts on the storage, menu items pressed by title. */
final class ExecScreen {

    private ExecScreen() {
    }

    /** Writes a script to the primary storage. */
    static File script(String name, String text) throws IOException {
        File file = new File(TestDevice.storage(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The VIEW intent the file opener sends for a shell script. */
    static Intent view(File script) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(script), "application/x-sh")
                .setClassName(RuntimeEnvironment.getApplication(), ExecActivity.class.getName());
    }

    static ExecActivity start(Intent intent) {
        ExecActivity activity = Robolectric.buildActivity(ExecActivity.class, intent).setup().get();
        waitFor(() -> !texts().isEmpty() && (hasText(string(app.res.Strings.actionRun)) || hasText(string(app.res.Strings.labelOutput))));
        return activity;
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Idles the main looper until the condition holds (background threads post their results). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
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
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Items with this title in window order, top to bottom within a window. */
    static List<View> items(String title) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            items(root, title, found);
        }
        return found;
    }

    private static void items(View view, String title, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view.getTag() instanceof TitledItem) {
            CharSequence t = ((TitledItem) view.getTag()).getTitle();
            if (title == null ? t == null && view.getTag() instanceof ItemGroup : t != null && title.equalsIgnoreCase(t.toString())) {
                found.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                items(group.getChildAt(i), title, found);
            }
        }
    }

    /** Clicks the clickable view holding the topmost visible text. */
    static void clickText(String text) {
        waitFor(() -> hasText(text));
        List<View> views = new ArrayList<>();
        for (View root : roots()) {
            textViews(root, text, views);
        }
        assertFalse("No text " + text + " in " + texts(), views.isEmpty());
        View v = views.get(views.size() - 1);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the topmost window's text field. */
    static void type(String text) {
        List<View> fields = new ArrayList<>();
        for (View root : roots()) {
            edits(root, fields);
        }
        assertFalse("No text field in " + texts(), fields.isEmpty());
        ((EditText) fields.get(fields.size() - 1)).setText(text);
    }

    private static void textViews(View view, String text, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                textViews(group.getChildAt(i), text, found);
            }
        }
    }

    private static void edits(View view, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                edits(group.getChildAt(i), found);
            }
        }
    }

    static boolean hasText(String text) {
        for (String t : texts()) {
            if (t.equalsIgnoreCase(text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of every visible TextView in every window, topmost window last. */
    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collect(root, texts);
        }
        return texts;
    }

    static List<View> roots() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
