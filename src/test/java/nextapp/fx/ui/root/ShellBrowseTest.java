/*
 * Drives the explorer against a real folder through the root shell file system and checks what the
 * listing shows for each entry. The static helpers search a listed item's cell view depth-first,
 * either collecting every text it shows or finding the first view of a given type. badgeMode reads
 * the permission badge's private mode field by reflection. The tests share the RootScreen helpers,
 * whose calls must follow their order: unlock, open the folder as root, then inspect cells or
 * click them.
 */
package nextapp.fx.ui.root;

import static nextapp.fx.ui.root.RootScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import app.core2.Preferences;
import app.core2.ViewMode;
import app.res.Strings;
import app.text.TextFormat;
import app.ui.dialog2.PermissionGlyphView;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.viewer.TextViewerActivity;

/** Folders browsed as root through the shell file system. */
@RunWith(RobolectricTestRunner.class)
public class ShellBrowseTest {

    /** The texts a listed item shows. */
    private static String texts(String name) {
        // Joins the texts found under the item's cell, each followed by a newline, so callers can
        // test with contains without caring about layout order.
        StringBuilder out = new StringBuilder();
        collectTexts(cell(name), out);
        return out.toString();
    }

    /**
     * Pre-order walk: a view's own text comes before its children's, and nested groups are visited
     * recursively.
     */
    private static void collectTexts(android.view.View view, StringBuilder out) {
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The mode that a listed item's permission badge shows. */
    private static int badgeMode(String name) throws Exception {
        PermissionGlyphView badge = first(cell(name), PermissionGlyphView.class);
        // The badge keeps its mode in a private field, so it is read through reflection; the
        // Integer cast relies on Field.get boxing an int field.
        Field mode = PermissionGlyphView.class.getDeclaredField("mode");
        mode.setAccessible(true);
        return (Integer) mode.get(badge);
    }

    /**
     * Depth-first, pre-order search that returns the view itself when it matches, else the first
     * match among its descendants, else null.
     */
    private static <T> T first(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = first(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theHomeScreensRootItemListsTheFileSystemRoot() {
        unlocked();
        TestDevice.storage();
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        Robolectric.buildActivity(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        clickText(string(Strings.home_root_title));
        waitFor(() -> !listed().isEmpty());
        // Checks that the listed names are a subset of the entries in /, not that they are equal;
        // the wait just above rules out passing on an empty list.
        assertTrue(listed() + " in /", new HashSet<>(Arrays.asList(new File("/").list())).containsAll(listed()));
    }

    @Test
    public void listsNamesSizesModesAndLinksAndReadsAFile() throws Exception {
        unlocked();
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setDirectoryViewerMode(ViewMode.LIST);
        File dir = rootFolder();
        ExplorerActivity explorer = openAsRoot(dir);
        assertEquals(Arrays.asList("Folder", "link", "notes.txt"), listed());
        String notes = texts("notes.txt");
        // The size shown is five bytes, the length of the text hello that the viewer reads below.
        assertTrue(notes, notes.contains(TextFormat.formatSize(5, false)));
        // Owner and group are each joined to their marker by a no-break space (U+00A0), not an
        // ordinary space.
        assertTrue(notes, notes.contains("(o)\u00a0root, (g)\u00a0root"));
        // Octal 0600 is read and write for the owner and nothing for group or others.
        assertEquals(0600, badgeMode("notes.txt"));
        String link = texts("link");
        assertTrue(link, link.contains(string(Strings.entryTypeLink)));

        // The file is read through the root shell.
        cell("notes.txt").performClick();
        // Picks up the viewer activity that the click started from the explorer.
        next(explorer, TextViewerActivity.class);
        waitFor(() -> hasText("hello"));
    }
}
