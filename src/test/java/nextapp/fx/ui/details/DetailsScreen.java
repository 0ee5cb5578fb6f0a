/*
 * Static helpers that work the details screen in tests by walking the window's decor view through
 * Screens. startFrom builds the screen and waits for its tabs with waitFor. texts feeds value,
 * which pairs a label with the text that follows it. openMenu is reused by menu.
 * pressSelectionDetails finds the details button by its drawable, comparing the objects after
 * unwrap removes the SizedDrawable wrapper.
 */
package nextapp.fx.ui.details;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.drawable.SizedDrawable;
import items.Section;
import nextapp.fx.Screens;
import nextapp.fx.ui.res.ActionIcons;

/** Works the details screen in tests: reached from the screen that asked for it, read and pressed as a user would. */
public final class DetailsScreen {

    private DetailsScreen() {
    }

    /** Starts the details screen that {@code from} asked for last and waits until its tabs show. */
    public static DetailsActivity startFrom(Activity from) {
        DetailsActivity details = Screens.startNext(from, DetailsActivity.class).get();
        // The tabs count as ready once the ViewPager has an adapter.
        waitFor("the tabs", () -> Screens.find(details.getWindow().getDecorView(), ViewPager.class).getAdapter() != null);
        return details;
    }

    /** Waits, idling the main thread, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // At most 50 checks with an idle between them. The condition is tested before the first
        // idle, so one that already holds returns at once. After 50 misses the test fails and
        // lists the screen's texts.
        for (int i = 0; i < 50; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Screens.idle();
        }
        fail("Timed out waiting for " + what + "; screen: " + Screens.texts());
    }

    /** The visible texts of the screen's window, in order. */
    public static List<String> texts(Activity details) {
        List<String> texts = new ArrayList<>();
        for (TextView view : Screens.findAll(details.getWindow().getDecorView(), TextView.class)) {
            // Hidden views and empty texts are skipped, so the "next text" in value is always the
            // next visible, non-empty one.
            if (view.isShown() && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** The value shown after a label (the next text on screen). */
    public static String value(Activity details, String label) {
        List<String> texts = texts(details);
        // indexOf takes the first match. For [..., "LABEL PATH", "/s/notes.txt"] the value is
        // "/s/notes.txt"; a label that is missing, or is the last text, fails the test.
        int i = texts.indexOf(label);
        if (i < 0 || i + 1 >= texts.size()) {
            fail("No \"" + label + "\" row: " + texts);
        }
        return texts.get(i + 1);
    }

    /** Opens the screen's overflow menu. */
    public static void openMenu(Activity details) {
        for (View view : Screens.findAll(details.getWindow().getDecorView(), View.class)) {
            // The overflow button is recognized by its tag being a Section; the first such view in
            // tree order is clicked.
            if (view.getTag() instanceof Section) {
                view.performClick();
                Screens.idle();
                return;
            }
        }
        fail("No overflow menu");
    }

    /** Presses an item of the screen's overflow menu. */
    public static void menu(Activity details, String label) {
        openMenu(details);
        Screens.click(label);
    }

    /** Presses the details action of the explorer's selection header (shown for one selected item on a wide screen). */
    public static void pressSelectionDetails(Activity explorer) throws ReflectiveOperationException {
        // Both variants of the icon (false and true) are fetched, and a view matches if it shows
        // either one.
        Object icon = unwrap(ActionIcons.getIconAlt(explorer.getResources(), "action_details", false));
        Object light = unwrap(ActionIcons.getIconAlt(explorer.getResources(), "action_details", true));
        for (ImageView view : Screens.findAll(explorer.getWindow().getDecorView(), ImageView.class)) {
            Object shown = unwrap(view.getDrawable());
            // The comparison is by reference after unwrapping, so a view matches only if it holds
            // the very drawable object fetched above; hidden or unclickable images are passed
            // over.
            if (view.isShown() && view.hasOnClickListeners() && shown != null && (shown == icon || shown == light)) {
                view.performClick();
                Screens.idle();
                return;
            }
        }
        fail("No details action in the selection header");
    }

    private static Object unwrap(Object drawable) throws ReflectiveOperationException {
        if (!(drawable instanceof SizedDrawable)) {
            return drawable;
        }
        // The private field named "drawable" is read by reflection; if it is renamed, a
        // ReflectiveOperationException propagates to the caller.
        Field field = SizedDrawable.class.getDeclaredField("drawable");
        field.setAccessible(true);
        return field.get(drawable);
    }
}
