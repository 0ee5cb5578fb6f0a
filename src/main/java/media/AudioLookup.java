/*
 * Looks up album covers, track details and audio kinds in the Android MediaStore through
 * ContentResolver queries on URIs supplied by a MediaSelection. Covers are cached per instance.
 * The first getCover call for a source preloads up to 1000 of its albums, and a later miss falls
 * back to a single-row query whose result is then cached. Both cache methods synchronize on the
 * instance. Track and media-type lookups are not cached. SQLite and security exceptions are logged
 * and turned into null or UNKNOWN.
 */
package media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;

import app.mime.MediaSelection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AudioLookup {

    protected final Context context;

    /**
     * Keys join the volume name and album id with a dot, so volume "v" and album 42 give "v.42".
     * The map is created lazily in loadSource, so getCover must call loadSource before reading it.
     */
    private Map<String, Cover> albumCache;
    /**
     * A source is recorded here before its query runs, so a failed or empty preload is never
     * retried for that source.
     */
    private Set<MediaSelection> loadedSources = null;

    public AudioLookup(Context context) {
        this.context = context;
    }

    /**
     * Preloads a source's albums only once, using the MediaSelection's equality to recognise
     * repeats. It is called only from getCover while that lock is already held.
     */
    private synchronized void loadSource(MediaSelection source) {
        if (this.albumCache == null) {
            this.albumCache = new HashMap<>();
        }

        if (this.loadedSources == null) {
            this.loadedSources = new HashSet<>();
        } else if (this.loadedSources.contains(source)) {
            return;
        }
        this.loadedSources.add(source);

        Cursor cursor = null;
        try {
            ContentResolver resolver = this.context.getContentResolver();
            // Reads every album on the source, sorted by album key. The indexes read below follow
            // ALBUM_COLUMNS: 0 is the id, 1 the album title and 4 the art path.
            cursor = resolver.query(source.getAlbumContentUri(),
                    AlbumColumns.ALBUM_COLUMNS,
                    null, null, Audio.AlbumColumns.ALBUM_KEY);
            if (cursor == null) {
                return;
            }

            String key;
            Cover ac;
            // Preload at most 1000 albums into the cache.
            for (int i = 0; cursor.moveToNext() && i < 1000; i++) {
                long albumId = cursor.getLong(0);
                String artPath = cursor.getString(4);
                String title = cursor.getString(1);
                key = source.volumeName + "." + albumId;
                // Album rows carry no track, so -1 is passed as the track id. The cover's
                // placeholder colour then comes from the title, or from the album id when the
                // title is null.
                ac = new Cover(source, -1, albumId, title, artPath);
                this.albumCache.put(key, ac);
            }
        } catch (SQLiteException | SecurityException ee) {
            logError(ee);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Logs at debug level with a fixed tag. Callers decide the fallback value themselves.
     */
    protected static void logError(Exception ee) {
        Log.d("nextapp.fx", "AudioHome error.", ee);
    }

    /**
     * Returns the cached cover when present. Otherwise it queries the single album row with that
     * _id and caches it. A missing album returns null and is not cached, so each later request for
     * it queries again.
     */
    public synchronized Cover getCover(MediaSelection source, long albumId) {
        loadSource(source);
        String key = source.volumeName + "." + albumId;
        if (this.albumCache.containsKey(key)) {
            return this.albumCache.get(key);
        }

        Cursor cursor = null;
        String[] selectionArgs = {String.valueOf(albumId)};
        try {
            ContentResolver resolver = this.context.getContentResolver();
            cursor = resolver.query(source.getAlbumContentUri(),
                    AlbumColumns.ALBUM_COLUMNS,
                    "_id=?",
                    selectionArgs,
                    Audio.AlbumColumns.ALBUM_KEY);
            if (cursor == null) {
                return null;
            }

            if (!cursor.moveToFirst()) {
                return null;
            }

            String title = cursor.getString(1);
            String artPath = cursor.getString(4);
            Cover ac = new Cover(source, -1, albumId, title, artPath);
            this.albumCache.put(key, ac);
            return ac;
        } catch (SQLiteException | SecurityException ee) {
            logError(ee);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds a track by its file path in the _data column and uses only the first matching row.
     * Nothing is cached, and this method is not synchronized.
     */
    public TrackInfo getTrackInfo(MediaSelection source, String location) {
        Cursor mediaCursor = null;
        try {
            ContentResolver resolver = this.context.getContentResolver();
            mediaCursor = resolver.query(source.getAudioContentUri(),
                    TrackColumns.TRACK_COLUMNS,
                    "_data=?",
                    new String[]{location},
                    null);

            if (mediaCursor != null && mediaCursor.moveToNext()) {
                TrackInfo ji = new TrackInfo();
                // Indexes follow TRACK_COLUMNS: 0 id, 1 title, 2 artist, 3 album id, 4 album, 6
                // duration, 8 data path.
                ji.setTrackId(mediaCursor.getLong(0));
                ji.setTitle(mediaCursor.getString(1));
                ji.setArtist(mediaCursor.getString(2));
                ji.setAlbum(mediaCursor.getString(4));
                ji.setAlbumId(mediaCursor.getLong(3));
                ji.setDuration(mediaCursor.getInt(6));
                ji.setLocation(mediaCursor.getString(8));
                return ji;
            }
            return null;
        } catch (SQLiteException | SecurityException ee) {
            logError(ee);
            return null;
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
    }

    /**
     * Returns UNKNOWN for a null cursor, no matching row, no set flag, or a caught exception.
     */
    public MediaType getMediaType(MediaSelection source, long id) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = this.context.getContentResolver();
            cursor = resolver.query(source.getAudioContentUri(),
                    MediaTypeColumns.MEDIA_TYPE_COLUMNS,
                    "_id=?",
                    new String[]{String.valueOf(id)},
                    null);

            if (cursor == null) {
                return MediaType.UNKNOWN;
            }

            if (!cursor.moveToFirst()) {
                return MediaType.UNKNOWN;
            }

            // Flags are tested in a fixed order and the first positive one wins. For example, a
            // row with both is_music and is_ringtone set yields MUSIC.
            if (cursor.getInt(1) > 0) {
                return MediaType.MUSIC;
            }
            if (cursor.getInt(2) > 0) {
                return MediaType.ALARM;
            }
            if (cursor.getInt(3) > 0) {
                return MediaType.NOTIFICATION;
            }
            if (cursor.getInt(4) > 0) {
                return MediaType.RINGTONE;
            }
            if (cursor.getInt(5) > 0) {
                return MediaType.PODCAST;
            }
            return MediaType.UNKNOWN;
        } catch (SQLiteException | SecurityException ee) {
            logError(ee);
            return MediaType.UNKNOWN;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * getMediaType reads indexes 1 to 5 in this order, so reordering this array changes which kind
     * wins.
     */
    public static class MediaTypeColumns {
        private static final String[] MEDIA_TYPE_COLUMNS = {
                Audio.Media._ID,
                Audio.Media.IS_MUSIC,
                Audio.Media.IS_ALARM,
                Audio.Media.IS_NOTIFICATION,
                Audio.Media.IS_RINGTONE,
                Audio.Media.IS_PODCAST
        };
    }

    /**
     * getTrackInfo reads these columns by position. The annotation silences lint's InlinedApi
     * check for this array.
     */
    public static class TrackColumns {
        @SuppressLint("InlinedApi")
        public static final String[] TRACK_COLUMNS = {
                Audio.AudioColumns._ID,
                Audio.AudioColumns.TITLE,
                Audio.AudioColumns.ARTIST,
                Audio.AudioColumns.ALBUM_ID,
                Audio.AudioColumns.ALBUM,
                Audio.AudioColumns.TRACK,
                Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.MIME_TYPE,
                Audio.AudioColumns.DATA
        };
    }

    /**
     * loadSource and getCover read indexes 0, 1 and 4 of this array by position.
     */
    public static class AlbumColumns {
        public static final String[] ALBUM_COLUMNS = {
                Audio.Albums._ID,
                Audio.Albums.ALBUM,
                Audio.AlbumColumns.ARTIST,
                Audio.AlbumColumns.NUMBER_OF_SONGS,
                Audio.AlbumColumns.ALBUM_ART
        };
    }
}
