/*
 * Test of the clean screen's usage pie. It writes files of known sizes in folders by kind and
 * registers storage stats for the root. It then reads the pie's values and legend names by
 * reflection, waits until the scanned sizes arrive, and finally waits for the size line below the
 * pie.
 */
package nextapp.fx.ui.clean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import nextapp.fx.Screens;
import ui.meter.BarChartView2;

/** Clean: the storage's pie shows the sizes of its files by kind, then free and used room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class StorageUsageTest {

    @Test
    public void theStoragesPieShowsItsFilesSizesByKind() throws Exception {
        Cleaner c = new Cleaner();
        c.file("Docs/a.txt", 1000, 1);
        c.file("Docs/Old/b.txt", 2000, 1);
        c.file("Pictures/p.jpg", 3000, 1);
        c.file("Music/s.mp3", 4000, 1);
        c.file("Movies/m.mp4", 5000, 1);
        c.file("Misc/x.bin", 6000, 1);
        // The storage: 1000 blocks of 4096 bytes, 500 of them free.
        ShadowStatFs.registerStats(c.root, 1000, 500, 500);

        c.start();
        List<UsagePie> pies = Screens.findAll(Screens.top(), UsagePie.class);
        assertEquals(1, pies.size());
        float used = 500 * 4096;
        // Text is 1000 + 2000 = 3000, then image 3000, audio 4000, video 5000 and other 6000, for
        // 21000 in files. The sixth value is the 4096000 total less the 2048000 used and the
        // 21000, which is 2027000. The last value is the 2048000 used.
        float[] expected = {3000, 3000, 4000, 5000, 6000, 1000 * 4096 - used - 21000, used};
        // The pie is on screen before the scan's sizes arrive, so the text and video values are
        // waited on.
        Cleaner.waitFor("the sizes", () -> expected[0] == values(pies.get(0))[0] && expected[4] == values(pies.get(0))[4]);
        assertArrayEquals(expected, values(pies.get(0)), 0);
        // The legend names the pie's parts, free and used room among them, with no placeholder.
        String[] names = ReflectionHelpers.getField(Screens.findAll(Screens.top(), BarChartView2.class).get(0), "names");
        assertEquals("Usage free ", names[5]);
        assertTrue(Arrays.stream(names).noneMatch(n -> n.contains("%")));
        // Below the pie: the storage's size and free room.
        Cleaner.waitFor("the free room", () -> Screens.texts().stream()
                .anyMatch(t -> t.replace('\u00a0', ' ').equals("3.9 MiB, 2.0 MiB Remaining")));
    }

    /** The values the pie shows: text, image, audio, video, other, free, used. */
    private static float[] values(UsagePie pie) {
        return ReflectionHelpers.getField(pie, "values");
    }
}
