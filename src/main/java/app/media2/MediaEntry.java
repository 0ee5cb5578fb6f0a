/*
 * Looks up one MediaStore row by file path, using the content URI of a given MediaSelection. The
 * row is returned as an immutable MediaEntry, or null when the query is refused, fails, or matches
 * nothing.
 */
package app.media2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import query.WhereClause;

import app.mime.MediaSelection;

public class MediaEntry {
    public final long id;

    public final String data;

    public final String title;
    public final String mimeType;
    public final long parent;
    public final int mediaType;

    /**
     * This order fixes the indices the private constructor reads: 0 id, 1 path, 2 title, 3 media
     * type, 4 parent, 5 MIME type.
     */
    private static final String[] queryColumns = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.PARENT,
            MediaStore.Files.FileColumns.MIME_TYPE
    };

    private MediaEntry(Cursor c) {
        id = c.getLong(0);
        data = c.getString(1);
        title = c.getString(2);
        mediaType = c.getInt(3);
        parent = c.getLong(4);
        mimeType = c.getString(5);
    }

    public static MediaEntry queryByPath(ContentResolver contentResolver, MediaSelection mediaSelection, String path) {
        Uri mediaUri = mediaSelection.getContentUri();

        WhereClause where = new WhereClause();
        where.addLike(MediaStore.Files.FileColumns.DATA, path, false, false);

        Cursor c;
        try {
            c = contentResolver.query(mediaUri, queryColumns,
                    where.buildSelection(), where.getArgs(),
                    null);
        } catch (SecurityException ex) {
            Log.w("nextapp.fx", "Not accessible.", ex);
            return null;
        } catch (RuntimeException ex) {
            Log.w("nextapp.fx", "Unexpected error.", ex);
            return null;
        }

        if (c == null) return null;

        try {
            // Only the first matching row is used, and the cursor is closed on every path after
            // the query.
            if (!c.moveToFirst()) return null;
            return new MediaEntry(c);
        } finally {
            c.close();
        }
    }

}
