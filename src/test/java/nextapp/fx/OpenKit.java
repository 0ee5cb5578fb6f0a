/*
 * Gives the opening tests files on disk, other apps in Robolectric's package manager, and a way to
 * read and tap what the windows show. The dialogs fill their lists from background work that posts
 * to the main looper, so await idles that looper in rounds until a condition holds, and clickText
 * is built on it. views() walks every window root from WindowManagerGlobal, so dialogs are
 * searched as well as activities, in window order.
 */
package nextapp.fx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Files to open and the other apps that open them, as the opening tests meet them. */
public final class OpenKit {

    private OpenKit() {
    }

    /** Writes a file with the given bytes. */
    public static File write(File file, byte[] data) throws IOException {
        // try-with-resources closes the stream even when the write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    public static File write(File file, String text) throws IOException {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            // The stream is closed here, so callers hand it over and must not reuse it.
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Installs another app in Robolectric's package manager, labelled, with one activity handling the filter. */
    public static ComponentName installApp(String packageName, String label, IntentFilter filter) {
        // The one activity is named after the package, e.g. "com.example.gallery.MainActivity".
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Installing the same package twice adds no second activity.
        pm.addActivityIfNotPresent(component);
        // The label is what the package manager reports for the app, the text the tests then look
        // for on screen.
        pm.getInternalMutablePackageInfo(packageName).applicationInfo.nonLocalizedLabel = label;
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** An ACTION_VIEW filter (category DEFAULT) for a scheme and a MIME type. */
    public static IntentFilter viewFilter(String scheme, String mimeType) throws IntentFilter.MalformedMimeTypeException {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        filter.addDataType(mimeType);
        return filter;
    }

    /** Idles the main looper (its clock moving on with the real one) until the supplier gives a value (background tasks post their results there). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // 250 rounds of 20 ms looper time and a 20 ms sleep give about five seconds of real time
        // before the test fails.
        for (int i = 0; i < 250; i++) {
            // idleFor moves the looper's clock 20 ms on and runs every post that falls due by
            // then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T t = value.get();
            if (t != null) {
                return t;
            }
            // The sleep lets background threads run before the next round checks again.
            Thread.sleep(20);
        }
        fail("Timed out; screen: " + texts());
        // Never reached, since fail throws; the return only satisfies the compiler.
        return null;
    }

    /** Clicks the clickable view holding the topmost visible text, once it shows. */
    public static void clickText(String text) throws InterruptedException {
        List<View> views = await(() -> {
            List<View> found = views(v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())));
            return found.isEmpty() ? null : found;
        });
        // views() lists windows in order, so the last match is in the topmost window.
        View v = views.get(views.size() - 1);
        // A text inside a row is often not clickable itself, so the walk climbs to the nearest
        // clickable ancestor.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Runs what the click posted before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every visible TextView in every window, topmost window last. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View v : views(v -> v instanceof TextView)) {
            texts.add(String.valueOf(((TextView) v).getText()));
        }
        return texts;
    }

    /** The visible views that match, in window order (topmost window last), depth first. */
    public static List<View> views(Predicate<View> match) {
        List<View> found = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, match, found);
        }
        return found;
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        // isShown is false when any ancestor is hidden, so a hidden subtree is skipped whole.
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
