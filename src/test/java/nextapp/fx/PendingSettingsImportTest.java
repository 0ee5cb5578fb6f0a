/*
 * Stages a settings package in the app's ConfigPendingInstall directory, then calls the
 * application's onCreate again to run the start-up import. With a READY marker dated now, the two
 * databases, the preferences file and options.xml land where the app keeps them, and READY is
 * removed. With a marker ten minutes old, nothing is copied.
 */
package nextapp.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A settings package that the configuration import left in app_ConfigPendingInstall is taken in at
 * the application's next start, if its READY marker is fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingSettingsImportTest {

    private final FX app = (FX) RuntimeEnvironment.getApplication();

    @Test
    public void freshPendingSettingsAreImported() throws Exception {
        // A marker dated now counts as fresh.
        writePendingSettings(System.currentTimeMillis());
        // Robolectric has already created the application once; calling onCreate again runs the
        // import over the staged files.
        app.onCreate();
        File data = new File(app.getApplicationInfo().dataDir);
        assertEquals("bookmarks", read(new File(data, "databases/Bookmarks.db")));
        assertEquals("net", read(new File(data, "databases/Net.db")));
        // Only the name of the imported boolean is looked for, not the file's exact bytes.
        assertTrue(read(new File(data, "shared_prefs/nextapp.fx_preferences.xml")).contains("imported"));
        assertEquals("options", read(new File(app.getDir("FileInfo", Context.MODE_PRIVATE), "options.xml")));
        // After a successful import the marker is gone.
        assertFalse(new File(app.getDir("ConfigPendingInstall", Context.MODE_PRIVATE), "READY").exists());
    }

    @Test
    public void stalePendingSettingsAreNotImported() throws Exception {
        // 10 * 60 * 1000 = 600000 ms, ten minutes before now, old enough to be refused.
        writePendingSettings(System.currentTimeMillis() - 10 * 60 * 1000);
        app.onCreate();
        // Only the databases directory exists beforehand, so a missing Bookmarks.db shows that
        // nothing was copied.
        assertFalse(new File(app.getApplicationInfo().dataDir, "databases/Bookmarks.db").exists());
    }

    private void writePendingSettings(long readyTime) throws IOException {
        File data = new File(app.getApplicationInfo().dataDir);
        // The databases and shared_prefs directories exist before the import, as they do on a
        // device.
        new File(data, "databases").mkdirs();
        new File(data, "shared_prefs").mkdirs();
        // getDir creates the app_ConfigPendingInstall directory if it is missing.
        File pending = app.getDir("ConfigPendingInstall", Context.MODE_PRIVATE);
        write(new File(pending, "Bookmarks.db"), "bookmarks");
        write(new File(pending, "Net.db"), "net");
        write(new File(pending, "options.xml"), "options");
        write(new File(pending, "nextapp.fx_preferences.xml"),
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map><boolean name=\"imported\" value=\"true\" /></map>\n");
        File ready = new File(pending, "READY");
        // READY is written last and is empty; only its modification time counts.
        write(ready, "");
        // setLastModified returns false when it fails; asserting it keeps a failed backdate from
        // turning the stale case into a fresh one.
        assertTrue(ready.setLastModified(readyTime));
    }

    private static void write(File f, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
