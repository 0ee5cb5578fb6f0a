/*
 * Checks the app's two content providers through the resolver. FileProvider must give a file under
 * external storage its name, size, type from the extension, and content. TemporaryFileProvider
 * must serve a temp file the same way but refuse writes. Both must still answer queries for
 * missing files with a row, while opens of those files throw FileNotFoundException.
 */
package nextapp.fx.fileprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.core.TempFiles;
import nextapp.fx.FX;
import nextapp.fx.OpenKit;
import nextapp.fx.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    private final FX app = (FX) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void fileProviderAnswersQueryTypeAndOpen() throws Exception {
        File file = OpenKit.write(new File(TestDevice.storage(), "notes.txt"), "hello provider");
        Uri uri = FileProvider.buildUriFor(app, file, FileProvider.UriMode.CONTENT_REQUIRED);
        // The URI is the provider authority followed directly by the absolute path.
        assertEquals("content://nextapp.fx.FileProvider" + file.getAbsolutePath(), uri.toString());

        try (Cursor c = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("notes.txt", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // 14 is the byte length of "hello provider".
            assertEquals(14L, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertEquals("text/plain", resolver.getType(uri));
        // The type comes from the extension alone, so this path does not need to exist.
        assertEquals("image/png", resolver.getType(Uri.parse("content://nextapp.fx.FileProvider/sdcard/a.png")));
        assertEquals("hello provider", OpenKit.read(resolver.openInputStream(uri)));
    }

    @Test
    public void temporaryProviderServesReadOnly() throws Exception {
        File temp = OpenKit.write(TempFiles.createTempFile(app, "report.pdf"), "temporary");
        Uri uri = TemporaryFileProvider.buildUri(app, temp);
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(temp.getName(), c.getString(0));
            // The columns are read by position, name first and size second, because the projection
            // is null. 9 is the byte length of "temporary".
            assertEquals(9L, c.getLong(1));
        }
        assertEquals("application/pdf", resolver.getType(uri));
        assertEquals("temporary", OpenKit.read(resolver.openInputStream(uri)));
        // Writing must fail with IOException, either at open or at write. The read afterwards
        // proves the content is unchanged.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(1);
            fail("written through the temporary provider");
        } catch (IOException expected) {
        }
        assertEquals("temporary", OpenKit.read(resolver.openInputStream(uri)));
    }

    @Test
    public void missingFilesAreNotFound() throws Exception {
        Uri missing = FileProvider.buildUriFor(app, new File(TestDevice.storage(), "gone.txt"), FileProvider.UriMode.CONTENT_REQUIRED);
        try (Cursor c = resolver.query(missing, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("gone.txt", c.getString(0));
            // A missing file still gets a row with its name, and its size is -1.
            assertEquals(-1L, c.getLong(1));
        }
        assertOpenFails(missing);

        // For a missing temp file the name column is null rather than the file's name.
        Uri temp = TemporaryFileProvider.buildUri(app, new File("File_gone.txt"));
        try (Cursor c = resolver.query(temp, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.isNull(0));
            assertEquals(-1L, c.getLong(1));
        }
        assertOpenFails(temp);
    }

    /**
     * Only FileNotFoundException counts as the expected failure. Any other IOException propagates
     * and fails the test.
     */
    private void assertOpenFails(Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            fail("opened " + uri);
        } catch (FileNotFoundException expected) {
        }
    }
}
