/*
 * Static helpers that drive the app through its views as a user would: they set up the root state
 * in the preferences and the shadow package manager, find views across every window Robolectric
 * holds, click or type into the topmost match, and run the main looper until a condition holds.
 * Most lookups go through views(), which walks shown views depth first with windows in order, so
 * the last match belongs to the topmost window. Clicks idle the main looper afterwards so their
 * handlers run before the next check.
 */
package nextapp.fx.ui.root;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.core2.Preferences;
import app.drawable.SizedDrawable;
import items.TitledItem;
import nextapp.fx.TestDevice;
import nextapp.fx.operation.OperationService;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.maui.ui.dataview.CellView;
import node.BaseNode;
import nextapp.xf.operation.OperationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The root tools as a user meets them: the add-on installed, menu items and texts pressed by title. */
public final class RootScreen {

    private RootScreen() {
    }

    /** Installs the root add-on package in the package manager that Robolectric plays. */
    public static void installAddOn() {
        // A bare PackageInfo with only the package name, registered in the shadow package manager
        // so lookups by that name find the package.
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "nextapp.fx.rr";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(addOn);
    }

    /** The add-on installed, no lock chosen and the first-use warning accepted: root tools answer at once. */
    public static void unlocked() {
        installAddOn();
        Preferences preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());
        // Type 0 with a null hash stores no lock. Marking the warning as shown skips the first-use
        // warning, so a root entry leads straight on.
        preferences.setRootAuthentication(0, null);
        preferences.markRootWarningShown();
    }

    /**
     * A folder for the root shell to browse: "Folder", "notes.txt" ("hello", mode 0600) and "link"
     * (a symbolic link to notes.txt).
     */
    public static File rootFolder() throws IOException {
        // getDir creates the app's private rootTest directory, and mkdirs then creates work and
        // Folder inside it in one call.
        File dir = new File(RuntimeEnvironment.getApplication().getDir("rootTest", Context.MODE_PRIVATE), "work");
        new File(dir, "Folder").mkdirs();
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.setPosixFilePermissions(notes.toPath(), PosixFilePermissions.fromString("rw-------"));
        // Files.write creates or overwrites the file. The link is made last and points at the
        // absolute path of notes.txt; it throws if a file named link already exists.
        Files.createSymbolicLink(new File(dir, "link").toPath(), notes.toPath());
        return dir;
    }

    /**
     * The explorer, its licence accepted, opened on a folder as root (the intent a root shortcut
     * sends), once the folder is listed.
     */
    public static ExplorerActivity openAsRoot(File dir) {
        TestDevice.storage();
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        // The folder path travels in an extra of the OPEN_ROOT action rather than as data.
        Intent intent = new Intent("nextapp.fx.intent.action.OPEN_ROOT").putExtra("nextapp.fx.intent.extra.PATH", dir.getPath());
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, intent).setup().get();
        // At least one listed cell is taken as the sign that the folder has been read.
        waitFor(() -> !listed().isEmpty());
        return explorer;
    }

    /** The first shown view of this type in the activity's window. */
    public static <T extends View> T view(Activity activity, Class<T> type) {
        List<View> found = new ArrayList<>();
        // Only this activity's decor view is searched, not the other windows, and the first match
        // in depth-first order is returned.
        collect(activity.getWindow().getDecorView(), type::isInstance, found);
        assertFalse("No " + type.getSimpleName() + " in " + texts(), found.isEmpty());
        return type.cast(found.get(0));
    }

    public static String string(int id, Object... args) {
        // Formats with the given arguments as Context.getString does; with no arguments the plain
        // string comes back.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The screen that the last one started, as the app started it. */
    public static <A extends Activity> A next(Activity from, Class<A> screen) {
        // Waits for a start to be recorded, then consumes it, so a later call sees the following
        // start rather than this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " started", started);
        // A start of any other screen fails with the started intent shown.
        if (!screen.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("started " + started);
        }
        // The new screen is built from the started intent, so its extras reach it, and setup()
        // takes it through create, start and resume.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Taps the row of the preference with this title on a settings screen. */
    public static void tapPreference(PreferenceActivity screen, String title) {
        // Idling first lets the preference list fill before its adapter is read; the second idle
        // runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Rows that are not Preference objects are skipped, and titles must match exactly
            // after String.valueOf.
            if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /**
     * Runs the main looper, with time passing (window transitions), until the condition holds
     * (background threads post their results).
     */
    public static void waitFor(BooleanSupplier condition) {
        // Up to 400 rounds of 50 ms looper time plus 25 ms real sleep: 20 s of simulated time and
        // at least 10 s of wall time before failing. The real sleep gives background threads time
        // to post their results. The condition is checked only after each idle.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    /** Clicks the topmost menu item (action bar or dialog menu) with this title. */
    public static void press(String title) {
        // Waits until an item exists, then queries again, since the wait does not keep its list.
        waitFor(() -> !items(title).isEmpty());
        List<View> found = items(title);
        // The last match belongs to the topmost window, so a dialog item wins over the same title
        // behind it.
        found.get(found.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> items(String title) {
        // Menu items are recognised by a TitledItem tag with a non-null title, compared ignoring
        // case.
        return views(v -> v.getTag() instanceof TitledItem && ((TitledItem) v.getTag()).getTitle() != null
                && title.equalsIgnoreCase(((TitledItem) v.getTag()).getTitle().toString()));
    }

    private static Object unwrap(Object drawable) {
        // Anything that is not a SizedDrawable, null included, is returned unchanged.
        if (!(drawable instanceof SizedDrawable)) {
            return drawable;
        }
        try {
            // The inner drawable sits in SizedDrawable's private field drawable and is read by
            // reflection so the inner object itself can be compared.
            Field field = SizedDrawable.class.getDeclaredField("drawable");
            field.setAccessible(true);
            return field.get(drawable);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the topmost icon button (an image or a menu item) that shows this action icon. */
    public static void clickIcon(String iconName) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // All four variants, alternative or plain and with either flag value, are unwrapped so
        // that a button showing any of them matches.
        List<Object> icons = java.util.Arrays.asList(unwrap(ActionIcons.getIconAlt(res, iconName, false)),
                unwrap(ActionIcons.getIconAlt(res, iconName, true)), unwrap(ActionIcons.getIcon(res, iconName, false)),
                unwrap(ActionIcons.getIcon(res, iconName, true)));
        List<View> found = views(v -> {
            Object icon = v instanceof ImageView ? ((ImageView) v).getDrawable()
                    : v.getTag() instanceof TitledItem ? ((TitledItem) v.getTag()).getIcon() : null;
            Object shown = unwrap(icon);
            // Matching is by identity (==), so only the very drawable objects fetched above count,
            // and a view without click listeners is ignored.
            return v.hasOnClickListeners() && shown != null && icons.stream().anyMatch(known -> known == shown);
        });
        assertFalse("No " + iconName + " button in " + texts(), found.isEmpty());
        found.get(found.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the operation service for the operation the app asked it to run, and waits for it to end. */
    public static void runOperation() {
        // The app's start request for the service is consumed here, and the service is built by
        // hand from the same intent.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1 after create().
        Robolectric.buildService(OperationService.class, started).create().startCommand(0, 1);
        // Done once OperationManager reports no running operations.
        waitFor(() -> !OperationManager.hasRunningOperations());
    }

    /** The names of the items the folder view lists. */
    public static List<String> listed() {
        List<String> names = new ArrayList<>();
        // Only cells whose value is a BaseNode count, and names keep view order.
        for (View cell : views(v -> v instanceof CellView && ((CellView<?>) v).getValue() instanceof BaseNode)) {
            names.add(((BaseNode) ((CellView<?>) cell).getValue()).getName());
        }
        return names;
    }

    /** The listed item of this name. */
    public static CellView<?> cell(String name) {
        waitFor(() -> listed().contains(name));
        // The first cell whose node has exactly this name, compared case-sensitively, taken after
        // waiting for it to be listed.
        return (CellView<?>) views(v -> v instanceof CellView && ((CellView<?>) v).getValue() instanceof BaseNode
                && name.equals(((BaseNode) ((CellView<?>) v).getValue()).getName())).get(0);
    }

    /** Selects the listed item of this name with a long press. */
    public static void select(String name) {
        cell(name).performLongClick();
        // An always-true condition still idles the looper once for 50 ms, letting the work posted
        // by the long press run.
        waitFor(() -> true);
    }

    /** Clicks the clickable view holding the topmost visible text. */
    public static void clickText(String text) {
        waitFor(() -> hasText(text));
        List<View> found = views(v -> isText(v, text));
        View v = found.get(found.size() - 1);
        // The matched text view is often not clickable itself, so the loop climbs to the nearest
        // clickable ancestor.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks the topmost check box. */
    public static void tick() {
        List<View> boxes = views(v -> v instanceof CheckBox);
        assertFalse("No check box in " + texts(), boxes.isEmpty());
        ((CheckBox) boxes.get(boxes.size() - 1)).setChecked(true);
    }

    /** Types into the topmost text field. */
    public static void type(String text) {
        List<View> fields = views(v -> v instanceof EditText);
        assertFalse("No text field in " + texts(), fields.isEmpty());
        ((EditText) fields.get(fields.size() - 1)).setText(text);
    }

    public static boolean hasText(String text) {
        // True when any shown TextView in any window matches, with the same normalisation
        // clickText uses.
        return !views(v -> isText(v, text)).isEmpty();
    }

    /** The texts of every visible TextView in every window, topmost window last. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View v : views(v -> v instanceof TextView)) {
            // String.valueOf turns a null text into "null" rather than failing.
            texts.add(String.valueOf(((TextView) v).getText()));
        }
        return texts;
    }

    private static boolean isText(View v, String text) {
        // Dialogs end some texts with a zero-width non-joiner.
        return v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).replace("\u200c", ""));
    }

    /** The shown views that match, in window order (topmost window last), depth first. */
    public static List<View> views(Predicate<View> match) {
        List<View> found = new ArrayList<>();
        // getWindowViews gives the root view of every window the window manager tracks, dialogs
        // included.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, match, found);
        }
        return found;
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        // A view that is not shown is skipped together with all its children, since none of them
        // can be shown either.
        if (!view.isShown()) {
            return;
        }
        // A parent is tested before its children, which gives depth-first pre-order.
        if (match.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), match, found);
            }
        }
    }
}
