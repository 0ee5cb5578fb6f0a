/*
 * Shared driver for the clean tests. Constructing one empties the device storage, file writes
 * files with repeatable content under it, and start opens the clean screen. The other methods work
 * the duplicates tool, its checkboxes and delete button, and the operation service the app hands
 * deletions to. Every step ends in Screens.idle, so posted work has run before the next step reads
 * the screen.
 */
package nextapp.fx.ui.clean;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import app.card.CircleProgressView;
import nextapp.fx.Screens;
import nextapp.fx.TestDevice;
import nextapp.fx.operation.OperationService;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.maui.ui.dataview.DataGridView;

/**
 * Drives the clean screens in a test: a tree on the device's storage, the explorer started behind
 * its accepted licence, the home screen's clean item and the tools of the clean screen.
 */
final class Cleaner {

    /** The device's storage, emptied: a test class's tests share it. */
    final File root = empty(TestDevice.storage());
    /**
     * Set only by start; runOperation and the tests' back presses use it, so start must come
     * first.
     */
    ExplorerActivity activity;

    private static File empty(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null for a plain file, which counts as having no children. Each child is
        // emptied before it is deleted, so folders go after their content, while the root itself
        // stays.
        for (File child : children == null ? new File[0] : children) {
            empty(child).delete();
        }
        return dir;
    }

    /** Writes a file of this size whose bytes follow the seed: equal seeds give equal content. */
    File file(String path, int size, int seed) throws IOException {
        File file = new File(root, path);
        // Creates any missing folders on the path first.
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i times seed, cut to 8 bits. For example, seed 3 gives 0, 3, 6, 9 and so
            // on. Two files with the same size and seed are identical, while seeds 5 and 9 at the
            // same size already differ at byte 1.
            data[i] = (byte) (i * seed);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Starts the explorer and opens the home screen's clean item. */
    Cleaner start() {
        activity = Screens.startExplorer();
        Screens.click("Home item clean title");
        return this;
    }

    /** Opens the clean screen's duplicates tool and waits for the scan's groups. */
    Cleaner duplicates() {
        Screens.click("Find duplicates title");
        return awaitGroups();
    }

    Cleaner awaitGroups() {
        // The grid under the duplicates view shows once the scan has delivered its groups. Until
        // the view exists, the check stays false instead of failing.
        waitFor("the duplicate groups", () -> {
            DuplicateContentView view = Screens.find(Screens.top(), DuplicateContentView.class);
            DataGridView<?> list = view == null ? null : Screens.find(view, DataGridView.class);
            return list != null && list.isShown();
        });
        return this;
    }

    /** The texts of the duplicate groups on screen: per group its name, copy count, "x" and size. */
    List<String> groups() {
        List<String> texts = Screens.texts();
        // The groups sit in the on-screen text order between the label and the title. Adding 2
        // skips the label and the one text after it. If either text is missing, indexOf gives -1
        // and subList throws. The result is copied into a new list, so it does not stay a view
        // into texts.
        return new ArrayList<>(texts.subList(texts.indexOf("Label total size") + 2, texts.indexOf("DUPLICATE TITLE")));
    }

    /** Ticks the copy whose path ends so, in an open group. */
    void tick(String pathEnd) {
        for (CheckBox box : Screens.findAll(Screens.top(), CheckBox.class)) {
            // Copies are matched by the end of their checkbox text, so if two copies share that
            // path end, the first one found is ticked.
            if (box.getText().toString().endsWith(pathEnd)) {
                box.performClick();
                Screens.idle();
                return;
            }
        }
        fail("No copy " + pathEnd + ": " + Screens.texts());
    }

    /** Presses the duplicates screen's delete button. */
    void pressDelete() {
        DuplicateContentView view = Screens.find(Screens.top(), DuplicateContentView.class);
        // The delete button is the CircleProgressView inside the duplicates view.
        Screens.find(view, CircleProgressView.class).performClick();
        Screens.idle();
    }

    /** Runs the operation that the app handed to its operation service. */
    void runOperation() {
        // Robolectric only records the service start, so the test builds OperationService with the
        // recorded intent and runs its command itself, with flags 0 and start id 1.
        Intent operation = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(OperationService.class, operation).create().startCommand(0, 1);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Up to 100 idle rounds with no sleeps. On time-out it fails and lists the texts that were
        // on screen.
        for (int i = 0; i < 100; i++) {
            Screens.idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("Timed out waiting for " + what + ": " + Screens.texts());
    }

    /**
     * The first shown view of the type in the top window, or null if there is none.
     */
    static <T extends View> T shown(Class<T> type) {
        for (T view : Screens.findAll(Screens.top(), type)) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }
}
