/*
 * Fills the device log through Robolectric's ShadowLog, then reaches the log item through the
 * explorer's drawer and settings screen. It checks that the viewer, scrolled to its end, shows the
 * last message. It then saves the log to phone storage and checks that the file keeps the
 * "Product: " header and the last message and has lost the oldest lines.
 */
package app.ui.log;

import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.mime.StorageVolumes;
import app.viewer.LineNumberedTextView;
import nextapp.fx.Screens;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.fxsystem.MainPrefActivity;

@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {

    @Test
    public void logViewerShowsTheLogAndSavesIt() throws Exception {
        // The app's log goes where the logcat stand-in (stubs/logcat) reads the device's log.
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_FILE")), true);
        // A full log: logcat prints its last 1000 lines, and each of these progress messages
        // (a carriage return between two states) reads as two lines, more than the viewer keeps.
        for (int i = 1; i <= 1000; i++) {
            Log.w("nextapp.fx", "Step " + i + " started\rStep " + i + " done");
        }
        // The marker is logged last, so it is the newest line and the one scrolling to the end
        // must reveal.
        Log.w("nextapp.fx", "Marker for the log viewer");

        ExplorerActivity explorer = Screens.startExplorer();
        Screens.openDrawer(explorer);
        Screens.click("Settings");
        Screens.startNext(explorer, MainPrefActivity.class);
        Screens.click("xc"); // the log item (its title is a short-coded string)
        // scrollToEnd brings the marker into view before the texts are read.
        Screens.find(Screens.top(), LineNumberedTextView.class).scrollToEnd();
        Screens.idle();
        // The on-screen texts are the failure message, so a miss shows what the viewer held.
        assertTrue(Screens.texts().toString(), Screens.texts().contains("W/nextapp.fx: Marker for the log viewer"));

        Screens.click("LOG SAVE TITLE");
        Screens.click("Label storage phone");
        Screens.find(Screens.top(), EditText.class).setText("log.txt");
        Screens.click("OK");
        // The saved file is looked for on the primary volume, which "Label storage phone" picked
        // in the save dialog.
        File saved = new File(StorageVolumes.getInstance(explorer).getPrimaryVolume().path, "log.txt");
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("W/nextapp.fx: Marker for the log viewer"));
        // The device header stays; the oldest log lines go.
        assertTrue(text.substring(0, text.indexOf('\n')), text.startsWith("Product: "));
        assertTrue(!text.contains("Step 100 done"));
    }
}
