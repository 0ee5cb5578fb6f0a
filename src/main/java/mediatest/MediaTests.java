/*
 * Counts the audio, image and video entries the media store reports for each storage group. It
 * builds a text report off the calling thread and then shows it in a message back on the calling
 * thread. Each count comes from a full query whose cursor is counted and closed.
 */
package mediatest;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import app.mime.MediaSelection;
import app.mime.StorageVolumes;
import app.res.Strings;
import app.task.TaskThread;

import nextapp.fx.ui.widget.MessageUtil;

/**
 * Developer test: counts the audio, image and video entries the media store holds for each
 * storage group and shows the counts (or the error a query raised).
 */
public class MediaTests {

    /**
     * Returns "-" when the query gives no cursor. A query that throws yields the exception's text
     * instead of a number, so one failing URI does not stop the rest of the report.
     */
    private static String count(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor == null ? "-" : String.valueOf(cursor.getCount());
        } catch (RuntimeException e) {
            return String.valueOf(e);
        }
    }

    private static String runTests(Context context) {
        ContentResolver resolver = context.getContentResolver();
        StringBuilder out = new StringBuilder();
        for (MediaSelection selection : StorageVolumes.getInstance(context).getStorageGroups()) {
            out.append(selection).append('\n');
            out.append("audio: ").append(count(resolver, selection.getAudioContentUri())).append('\n');
            out.append("image: ").append(count(resolver, selection.getImageContentUri())).append('\n');
            out.append("video: ").append(count(resolver, selection.getVideoContentUri())).append('\n');
        }
        return out.toString();
    }

    public static void show(Context context) {
        // The no-argument Handler binds to the calling thread's Looper, so show must be called
        // from a thread that has one (such as the main thread). The message is posted back to that
        // thread.
        Handler handler = new Handler();
        new TaskThread(MediaTests.class, "MediaTests", () -> {
            String result = runTests(context);
            handler.post(() -> MessageUtil.show(context, context.getString(Strings.MEDIA_SCAN_TITLE), result, null));
        }).start();
    }
}
