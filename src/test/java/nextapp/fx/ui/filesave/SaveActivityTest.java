/*
 * Exercises the save screen that receives ACTION_SEND shares. A stream is copied into the chosen
 * folder under its own name; a shared link is fetched from a local HTTP server and saved as HTML
 * named by the subject; plain text with neither shows an error dialog that closes the screen; and
 * the proposed name falls back from the provider path to the URI's last segment to a name built
 * from the type. The save itself is handed to OperationService, which saveInto starts by hand from
 * the recorded service intent. The tests then poll until the file reaches its expected length
 * before comparing contents.
 */
package nextapp.fx.ui.filesave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.res.Strings;
import nextapp.fx.TestDevice;
import nextapp.fx.operation.OperationService;
import nextapp.fx.ui.Picking;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = TestDevice.storage();

    /** Chooses the folder (made before the screen starts), presses Save, and runs the copy the save hands to the operation service. */
    private void saveInto(SaveActivity save, String folder) throws InterruptedException {
        // Opens the target folder, which must already exist so it is listed.
        Picking.tapItem(save, folder);
        // Any Button matches, so the first one in the window is the one pressed.
        Picking.find(save.getWindow().getDecorView(), Button.class, b -> true).performClick();
        // The screen finishes as soon as Save is pressed; the copy has not run yet.
        assertTrue(save.isFinishing());
        // Builds the service from the next started-service intent and sends one start command,
        // flags 0 and start id 1, which runs the queued save.
        Robolectric.buildService(OperationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void sentStreamIsCopiedIntoTheChosenFolderUnderItsName() throws Exception {
        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; i++) {
            // The cast repeats 0 to 255, so a dropped or shifted chunk of the 70000 bytes shows in
            // the comparison.
            bytes[i] = (byte) i;
        }
        Uri stream = Uri.parse("content://other.app.files/shared/holiday.jpg");
        // Registered in the resolver shadow so the save can open it like another app's content.
        shadowOf(app.getContentResolver()).registerInputStream(stream, new ByteArrayInputStream(bytes));
        new File(storage, "Pictures").mkdirs();

        SaveActivity save = Picking.request(SaveActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream));
        saveInto(save, "Pictures");

        File copy = new File(storage, "Pictures/holiday.jpg");
        // Waits on the length because the copy finishes asynchronously, then compares every byte.
        Picking.settle(() -> copy.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void sharedLinkIsSavedAsHtmlNamedBySubject() throws Exception {
        byte[] page = "<html><body>Recipes</body></html>".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back below to build the link.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/recipes", exchange -> {
            // Status 200 with the page size as length, so the saved file's length can be waited
            // on.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        new File(storage, "Documents").mkdirs();
        try {
            SaveActivity save = Picking.request(SaveActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "http://localhost:" + server.getAddress().getPort() + "/recipes")
                    .putExtra(Intent.EXTRA_SUBJECT, "Best recipes"));
            saveInto(save, "Documents");

            // The subject plus .html becomes the file name.
            File saved = new File(storage, "Documents/Best recipes.html");
            Picking.settle(() -> saved.length() == page.length);
            assertArrayEquals(page, Files.readAllBytes(saved.toPath()));
        } finally {
            // Stopped in finally so the server does not outlive a failed test.
            server.stop(0);
        }
    }

    @Test
    public void sendWithNeitherShowsTheErrorAndClosesWithIt() throws Exception {
        SaveActivity save = Picking.request(SaveActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "just some words"));

        // The error dialog is already showing once the screen has started.
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertNotNull(Picking.find(error.getWindow().getDecorView(), TextView.class,
                t -> t.getText().toString().equals(app.getString(Strings.saveNoContent))));
        // The screen stays open until the dialog is dismissed.
        assertFalse(save.isFinishing());
        // Any menu item dismisses the dialog; idling the main looper lets the dismissal close the
        // screen.
        Picking.tapMenuItem(error.getWindow().getDecorView(), item -> true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(save.isFinishing());
    }

    /**
     * Starts the screen for the intent and returns the text of its first EditText; no save is
     * made.
     */
    private String proposedName(Intent send) {
        SaveActivity save = Picking.request(SaveActivity.class, send);
        return Picking.find(save.getWindow().getDecorView(), EditText.class, e -> true).getText().toString();
    }

    @Test
    public void fileNameComesFromTheDataColumnThenTheUriThenTheType() {
        Intent stream = new Intent(Intent.ACTION_SEND).setType("application/pdf");
        // A path under the app's own provider keeps its file name, odd extension included; another
        // app's URI ending in a name gives that name; a bare numeric segment gives Share plus an
        // extension from the type, pdf for application/pdf but data for image/png; a link gives
        // Document.html.
        assertEquals("scan.zzq", proposedName(new Intent(stream).putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://nextapp.fx.FileProvider/storage/emulated/0/scan.zzq"))));
        assertEquals("notes.txt", proposedName(new Intent(stream).putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://other.app.files/shared/notes.txt"))));
        assertEquals("Share.pdf", proposedName(new Intent(stream).putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://other.app.files/shared/4711"))));
        assertEquals("Share.data", proposedName(new Intent(stream).setType("image/png").putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://other.app.files/shared/4711"))));
        assertEquals("Document.html", proposedName(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/")));
    }
}
