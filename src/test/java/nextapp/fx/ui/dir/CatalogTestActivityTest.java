/*
 * Reaches CatalogTestActivity the way a user would: it turns on developer options, taps through
 * the settings screens, picks the Work folder on the test storage in the catalog picker dialog,
 * selects it, and presses the Create button. It then polls the file system until the generated
 * tree is complete and compares it, by relative path and size, with the expected layout. The
 * second test starts the activity without a target.
 */
package nextapp.fx.ui.dir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core2.Preferences;
import app.res.Strings;
import app.ui.dialog2.CatalogItemView;
import items.BasicItem;
import nextapp.fx.TestDevice;
import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.ui.Picking;
import nextapp.fx.ui.fxsystem.MainPrefActivity;
import nextapp.fx.ui.fxsystem.pref.ScreenPrefActivity;

@RunWith(RobolectricTestRunner.class)
public class CatalogTestActivityTest {

    /**
     * Expected file sizes in bytes; a size of 0 yields no a10k_ entry, because an "empty" file
     * stands for it.
     */
    private static final int[] SIZES = {0, 1, 2, 5, 100, 10000, 262144, 1000000};

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen that the last one started, as the app started it. */
    private static <A extends Activity> A next(Activity from, Class<A> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The activity is built with the very intent the app started, so its extras, such as the
        // chosen folder, carry through.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void buildsItsTreeUnderTheChosenFolder() throws Exception {
        File storage = TestDevice.storage();
        File work = new File(storage, "Work");
        work.mkdirs();
        Preferences.getInstance(app).setDeveloperOptions(true);
        MainPrefActivity settings = Robolectric.buildActivity(MainPrefActivity.class).setup().get();
        Picking.tapPreference(settings, "developer");
        ScreenPrefActivity developer = next(settings, ScreenPrefActivity.class);
        Picking.tapPreference(developer, "developerTestCatalog");

        android.view.View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The catalog is chosen by matching its volume path to the test storage, not by its label.
        Picking.find(picker, CatalogItemView.class, c -> c.getCatalog() instanceof FileCatalog
                && ((FileCatalog) c.getCatalog()).getVolumeInfo().path.equals(storage.getPath())).performClick();
        Picking.tapItem(picker, "Work");
        Picking.tapMenuItem(picker, item -> item instanceof BasicItem
                && app.getString(Strings.actionSelect).equals(String.valueOf(((BasicItem) item).getTitle())));
        CatalogTestActivity test = next(developer, CatalogTestActivity.class);
        Picking.find(test.getWindow().getDecorView(), Button.class, b -> b.getText().toString().startsWith("Create")).performClick();

        Map<String, Long> tree = new TreeMap<>();
        // Each pass clears and rebuilds the map; the tree counts as done once the deepest largest
        // file, a/e/g/a10k_1000000, reaches its full 1000000 bytes.
        Picking.settle(() -> {
            tree.clear();
            try (Stream<Path> all = Files.walk(work.toPath())) {
                // skip(1) drops Work itself. Keys are relative paths with every DCT_<digits>_
                // prefix removed, so "DCT_3_a/DCT_7_a10k_5" becomes "a/a10k_5". Directories map to
                // -1 and files to their length.
                all.skip(1).forEach(p -> tree.put(work.toPath().relativize(p).toString().replaceAll("DCT_\\d+_", ""),
                        p.toFile().isDirectory() ? -1 : p.toFile().length()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return tree.getOrDefault("a/e/g/a10k_1000000", 0L) == 1000000;
        });

        Map<String, Long> expected = new TreeMap<>();
        // Ten directories, three at the top and the rest nested under a and a/e.
        for (String dir : new String[] {"a", "b", "c", "a/d", "a/e", "a/f", "a/e/g", "a/e/h", "a/e/i", "a/e/j"}) {
            expected.put(dir, -1L);
        }
        // Each of the four file-holding levels (Work, a, a/e, a/e/g) gets one empty file plus 7
        // sized files, so 32 file entries and 42 entries in all.
        for (String dir : new String[] {"", "a/", "a/e/", "a/e/g/"}) {
            expected.put(dir + "empty", 0L);
            for (int size : SIZES) {
                if (size > 0) {
                    expected.put(dir + "a10k_" + size, (long) size);
                }
            }
        }
        assertEquals(expected, tree);
        // Files.list only looks at the top level, so this reads the prefixed 262144-byte file
        // directly under Work.
        byte[] content = Files.readAllBytes(Files.list(work.toPath()).filter(p -> p.toString().endsWith("_a10k_262144")).findFirst().get());
        for (int i = 0; i < content.length; i++) {
            // The content repeats A to Z, so byte 0 is 'A', byte 25 is 'Z' and byte 26 is 'A'
            // again.
            assertEquals('A' + i % 26, content[i]);
        }
    }

    @Test
    public void withoutAFolderItClosesWithANote() {
        // A bare intent carries no target folder, so the activity finishes during setup and only a
        // toast remains.
        CatalogTestActivity test = Robolectric.buildActivity(CatalogTestActivity.class, new Intent()).setup().get();
        assertTrue(test.isFinishing());
        assertEquals("No target node specified.", ShadowToast.getTextOfLatestToast());
    }
}
