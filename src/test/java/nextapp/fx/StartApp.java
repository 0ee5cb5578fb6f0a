/*
 * Runs the app on the JVM under Robolectric, steered by system properties. It builds an intent
 * from -Daction and -Ddata and picks the activity from -Dactivity or from the package's launcher
 * query. It drives that activity through setup and lets main-looper work settle. It can press a
 * view found by its exact text, settling again afterwards. It then prints the visible texts of
 * every window and draws the windows into a PNG. find and printTexts walk view trees the same way,
 * skipping subtrees that are not VISIBLE.
 */
package nextapp.fx;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: creates the application (FX), then starts the launcher activity, or
 * the activity given by -Dactivity with -Daction and -Ddata, prints the texts on the screen and
 * writes a PNG of it to -Dpng (target/screen.png). -Dclick=TEXT first presses the view that shows TEXT
 * (the user's own press, e.g. on the licence dialog's accept button).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The cast requires Robolectric's application to be FX. TestDevice.storage() runs before
        // any activity exists, so primary external storage is already mounted when the first
        // screen reads it.
        FX app = (FX) RuntimeEnvironment.getApplication();
        TestDevice.storage();
        System.out.println("Started " + app.getClass().getName());
        // Without -Daction the intent is ACTION_MAIN. -Ddata is parsed as given, with no checks.
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        String data = System.getProperty("data");
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        String activity = System.getProperty("activity");
        // Without -Dactivity, the first activity that answers a launcher query for this package is
        // used, and the intent gets the launcher category too. If none resolves, the run prints a
        // note and returns before any PNG is written.
        if (activity == null) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            if (found.isEmpty()) {
                System.out.println("No launcher activity is in the build yet.");
                return;
            }
            activity = found.get(0).activityInfo.name;
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setComponent(new ComponentName(app, activity));
        // Class.forName needs the fully qualified name, and asSubclass throws ClassCastException
        // for a class that is not an Activity. setup() runs the controller's create, start,
        // postCreate, resume and visible steps in order.
        Activity a = Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup().get();
        settle();
        String click = System.getProperty("click");
        if (click != null) {
            // The user's press on the view showing this text, e.g. -Dclick="LICENSE ACCEPT".
            show(a, null);
            // Windows are searched in WindowManagerGlobal's order and the first match wins. Later
            // windows are still iterated, but the ternary stops them being searched once a target
            // is set.
            View target = null;
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                target = target != null ? target : find(root, click);
            }
            // The match must equal the whole text exactly. With no match the run ends without
            // writing a PNG.
            if (target == null) {
                System.out.println("Nothing shows \"" + click + "\".");
                return;
            }
            System.out.println("Clicked \"" + click + "\"");
            target.performClick();
            settle();
        }
        // -Dpng defaults to target/screen.png, relative to the working directory. Its folder must
        // already exist, or FileOutputStream throws.
        show(a, new File(System.getProperty("png", "target/screen.png")));
    }

    /** Screens load their content on background threads: lets them finish and post their results. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of a 100 ms sleep followed by a looper idle give background work about two
        // seconds to post its results. Each idle runs everything posted to the main looper so far,
        // and anything that takes longer is not waited for.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Prints the texts of every window and, given a file, draws them into it: the activity, then its dialogs. */
    private static void show(Activity a, File png) throws Exception {
        System.out.println("Activity " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // A dialog shown in onResume is added before the activity's own window: draw that one first.
        roots.sort(Comparator.comparing((View root) -> root != a.getWindow().getDecorView()));
        int width = 0, height = 0;
        for (View root : roots) {
            boolean dialog = root != a.getWindow().getDecorView();
            // The activity's window is measured at exactly 1080 by 1920, while dialogs are
            // measured at most that, so they take their wrapped size. Because width and height are
            // maxima, the bitmap matches the activity window whenever it is among the roots.
            int mode = dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, mode), View.MeasureSpec.makeMeasureSpec(1920, mode));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            width = Math.max(width, root.getMeasuredWidth());
            height = Math.max(height, root.getMeasuredHeight());
            printTexts(root);
        }
        if (png == null) {
            return;
        }
        // createBitmap rejects a zero size, which can happen when no window measured anything, so
        // each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            // Dialogs are drawn centred over the activity's window.
            canvas.save();
            // Example: a 600 by 400 dialog on a 1080 by 1920 bitmap is shifted by (240, 760),
            // while the activity window, which is the bitmap's size, is shifted by (0, 0). save
            // and restore keep each shift from adding to the next one.
            canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /**
     * Searches depth first, children in index order, and returns the first match. A view that is
     * INVISIBLE or GONE hides its whole subtree. String.valueOf turns a null text into "null"
     * before the exact comparison.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            // The clickable view holding the text, or the text itself.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    return v;
                }
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same traversal as find and prints each visible TextView whose text is not blank,
     * indented by two spaces. Buttons and other TextView subclasses are printed too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
