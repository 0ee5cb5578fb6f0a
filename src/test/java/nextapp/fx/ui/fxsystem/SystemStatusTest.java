/*
 * Fakes disk and memory figures through Robolectric shadows, then walks from the explorer's drawer
 * through Settings to the system status screen. It reads each meter value as the text that follows
 * its label in the on-screen text list. The fakes are all registered before the explorer starts.
 * It then opens the icon list and expects its title and the alphabetically first icon name to be
 * shown.
 */
package nextapp.fx.ui.fxsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import nextapp.fx.Screens;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.fxsystem.status.SystemStatusActivity;
import nextapp.fx.ui.res.ItemIcons;

/** Settings, "System status": storage, memory and CPU figures; the icon list. */
@RunWith(RobolectricTestRunner.class)
public class SystemStatusTest {

    @Test
    public void showsStorageMemoryAndCpuFiguresAndOpensTheIconList() {
        Context app = RuntimeEnvironment.getApplication();
        // The device: its internal data 60% used, each storage 75% used, 512 MiB of memory free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
        // Every volume in the app's own volume list gets the same 250 of 1000 blocks available.
        for (VolumeInfo volume : StorageVolumes.getInstance(app).getAllVolumes()) {
            ShadowStatFs.registerStats(volume.path, 1000, 250, 250);
        }
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 << 20 is 512 × 1,048,576 = 536,870,912 bytes, which the memory meter must show as
        // 512.
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        ExplorerActivity explorer = Screens.startExplorer();
        Screens.openDrawer(explorer);
        Screens.click("Settings");
        MainPrefActivity main = Screens.startNext(explorer, MainPrefActivity.class).get();
        Screens.click("kd"); // the system status item (short-coded title)
        Screens.startNext(main, SystemStatusActivity.class);

        // One snapshot of all shown texts; after() takes each value as the entry right after its
        // label, so label and value must be adjacent in view order.
        List<String> texts = Screens.texts();
        assertEquals("60.0%", after(texts, "Meter internal storage"));
        // 25 matches the 250 available of 1000 blocks registered for every volume, followed
        // directly by the suffix text.
        assertEquals("25Meter storage suffix", after(texts, "Meter storage"));
        assertEquals("512Meter memory suffix", after(texts, "Meter memory"));
        // The core count comes from the machine running the test, so only a positive number is
        // required.
        assertTrue(Integer.parseInt(after(texts, "STATUS CPU CORES")) > 0);

        Screens.click("Icon list title");
        assertTrue(Screens.texts().contains("ICON LIST TITLE"));
        // TreeSet sorts the icon names in natural string order, and its first() must be among the
        // shown texts.
        assertTrue(Screens.texts().contains(new TreeSet<>(ItemIcons.getIconNames()).first()));
    }

    /**
     * Fails with the full text list when the label is absent, so a layout change is readable in
     * the failure message; a label that is the last text still throws from get().
     */
    private static String after(List<String> texts, String label) {
        assertTrue(label + " in " + texts, texts.contains(label));
        return texts.get(texts.indexOf(label) + 1);
    }
}
