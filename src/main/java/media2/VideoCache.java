/*
 * Builds VideoItem objects from media store cursor rows and caches them by media id in a map
 * created with a bound of 250. findByPath queries the video content URI for rows whose _data
 * column equals the path and converts the first row through fromCursor.
 */
package media2;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.mime.MediaSelection;

import app.util.BoundedLinkedMap;

import java.util.Collections;
import java.util.Map;

import app.media2.MediaPaths;

public class VideoCache {

    public static class VideoProjection {
        /**
         * fromCursor reads these columns by index, so their order here must match the indices it
         * uses.
         */
        public static final String[] columns = {
                "_id",
                "bucket_id",
                "mime_type",
                "_data",
                "datetaken",
                "duration"
        };
    }

    protected final Context context;
    private final Map<Long, VideoItem> cache;

    public VideoCache(Context context) {
        this.context = context;
        this.cache = Collections.synchronizedMap(new BoundedLinkedMap<Long, VideoItem>(250));
    }

    public VideoItem fromCursor(Cursor c) {
        long id = c.getLong(0);
        // If the id is already cached, the stored item is returned and the rest of the row is not
        // read.
        VideoItem item = cache.get(id);
        if (item == null) {
            String bucketId = c.getString(1);
            String mimeType = c.getString(2);
            long dateTaken = c.getLong(4);
            item = new VideoItem(id, bucketId, mimeType, "image/png", dateTaken);
            String data = c.getString(3);
            // A row without a data path gets the path from MediaPaths.getInvalidFilePath instead
            // of null.
            if (data == null) {
                data = MediaPaths.getInvalidFilePath(context);
            }
            item.setThumbnailPath(data);
            item.setDuration(c.getInt(5));

            cache.put(id, item);
        }
        return item;
    }

    public VideoItem findByPath(MediaSelection selection, String path) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(selection.getVideoContentUri(), VideoProjection.columns, "_data=?", new String[]{path}, null);
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                return fromCursor(c);
            } else {
                return null;
            }
        } catch (SecurityException e) {
            Log.d("demo.files", "Cannot retrieve media videos.", e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
