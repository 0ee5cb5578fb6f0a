/*
 * Opens an mp4 through the app's ItemOpener with another app's http video player installed, then
 * checks the HTTP stream served by the app's MediaService. It covers a whole-file GET, byte
 * ranges, a suffix range, an unsatisfiable range, and requests for unknown ids and paths. Setup
 * takes the queued service start, creates the service, and keeps the VIEW intent's URI. The
 * service is destroyed after each test.
 */
package nextapp.fx.media.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import app.ui.dialog2.ItemOpener;
import nextapp.fx.FX;
import nextapp.fx.OpenKit;
import nextapp.fx.TestDevice;
import nextapp.fx.dirimpl.file.FileEntries;
import node.FileNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    private final FX app = (FX) RuntimeEnvironment.getApplication();
    private final byte[] clip = new byte[1000];
    private ServiceController<MediaService> service;
    private Uri stream;

    /** Opens a video as a tap does: with another app's player installed, it is streamed to that player. */
    @Before
    public void openVideo() throws Exception {
        // Each byte is i*7 truncated to a byte, a pattern that repeats every 256 bytes. Every
        // response is compared byte by byte with the matching slice of this array.
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i * 7);
        }
        File file = OpenKit.write(new File(TestDevice.storage(), "clip.mp4"), clip);
        OpenKit.installApp("com.example.player", "Player", OpenKit.viewFilter("http", "video/*"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ItemOpener.open(activity, (FileNode) FileEntries.getEntryForPath(app, file.getAbsolutePath()), null, null, null, 0);
        // The system creates the service the opener starts.
        Intent start = OpenKit.await(() -> shadowOf(app).getNextStartedService());
        // Only create runs; the requests in the tests rely on the server listening once onCreate
        // is done.
        service = Robolectric.buildService(MediaService.class, start).create();
        Intent view = OpenKit.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        // The VIEW intent must resolve to the installed player's package.
        assertEquals("com.example.player", app.getPackageManager().resolveActivity(view, 0).activityInfo.packageName);
        stream = view.getData();
    }

    @After
    public void stop() {
        // service is null when setup failed before the service was built.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void streamUriServesTheFileOnLoopback() throws Exception {
        assertEquals("http", stream.getScheme());
        assertEquals("localhost", stream.getHost());
        assertTrue(stream.getPath().endsWith("/clip.mp4"));
        // Without a Range header the whole clip comes back as 200, with Accept-Ranges announced.
        HttpURLConnection c = get(stream.toString(), null);
        assertEquals(200, c.getResponseCode());
        assertEquals("video/mp4", c.getContentType());
        assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
        assertArrayEquals(clip, readAll(c.getInputStream()));
    }

    @Test
    public void rangesAndUnknownIds() throws Exception {
        HttpURLConnection c = get(stream.toString(), "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        // Range ends are inclusive: 100-199 is 100 bytes, matching copyOfRange(100, 200) with its
        // exclusive end.
        assertEquals("bytes 100-199/1000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(clip, 100, 200), readAll(c.getInputStream()));

        // An open end runs to the last byte, 999.
        c = get(stream.toString(), "bytes=900-");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 900-999/1000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(clip, 900, 1000), readAll(c.getInputStream()));

        // An end past the length stops at the last byte.
        c = get(stream.toString(), "bytes=900-1999");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 900-999/1000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(clip, 900, 1000), readAll(c.getInputStream()));

        // A suffix range ("the last 100 bytes") is not served as a range: the whole clip comes.
        c = get(stream.toString(), "bytes=-100");
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(clip, readAll(c.getInputStream()));

        // A start equal to the length, 1000, is past the last byte, so the range cannot be
        // satisfied.
        assertEquals(416, get(stream.toString(), "bytes=1000-").getResponseCode());

        String path = stream.getPath();
        // Same host and port, but an id the service never issued gets 400, and so does a path
        // outside the stream form.
        String unknown = stream.toString().replace(path, "/stream/abc123/clip.mp4");
        assertEquals(400, get(unknown, null).getResponseCode());
        assertEquals(400, get(stream.toString().replace(path, "/other"), null).getResponseCode());
    }

    private static HttpURLConnection get(String url, String range) throws IOException {
        // openConnection does not connect; the request is sent on the first getResponseCode or
        // getInputStream.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed after everything has been read.
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }
}
