/*
 * Turns MediaStore cursor rows into MediaImage objects, reusing earlier instances from a
 * synchronized cache keyed by media id. It also looks up a single image by its file path.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import app.mime.MediaSelection;
import app.util.BoundedLinkedMap;

import app.media2.MediaPaths;

import java.util.Collections;
import java.util.Map;

public class MediaImageFinder {	
	public static class MediaColumns {
		public static final String[] PROJECTION;
		
		static {
			// This order fixes the cursor indexes read in readImage: 0 id, 1 bucket id, 2 MIME
			// type, 3 data path, 4 date taken.
			PROJECTION = new String[] {
				MediaStore.Files.FileColumns._ID,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Files.FileColumns.MIME_TYPE,
				MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.DATE_TAKEN,
			};
		}
	}

	protected final Map<Long, MediaImage> cache;
	protected final Context context;
	
	public MediaImageFinder(Context context) {
		this.context = context;
		this.cache = Collections.synchronizedMap(new BoundedLinkedMap<Long, MediaImage>(250));
	}
	
	public MediaImage readImage(MediaSelection mediaSelection, Cursor cursor) {
		long id = cursor.getLong(0);
		// A cached image is returned as is. Later changes to the row, or a different
		// mediaSelection for the same id, are not reflected.
		MediaImage image = this.cache.get(id);
		if (image == null) {
			String path = cursor.getString(3);
			if (path == null)
				path = MediaPaths.getInvalidFilePath(this.context);
			
			image = new MediaImage(mediaSelection, id, 
					cursor.getString(1), 
					path, 
					cursor.getString(2),
					cursor.getLong(4));
			
			this.cache.put(id, image);
		}
		return image;
	}

    public MediaImage findByPath(MediaSelection mediaSelection, String path) {
      Cursor cursor = null;
      MediaImage image;
      try {
          ContentResolver cr = context.getContentResolver();
          Uri uri = mediaSelection.getImageContentUri();

          // The path is used as a LIKE pattern, so % and _ in it act as wildcards. Only the first
          // matching row is used.
          String selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
          String[] selectionArgs = new String[]{ path };

          cursor = cr.query(uri, MediaColumns.PROJECTION, selection, selectionArgs, null);

          if (cursor == null || !cursor.moveToFirst())
              return null;

          image = readImage(mediaSelection, cursor);
      } catch (SecurityException e) {
          // Lacking permission to read media returns null instead of throwing.
          Log.d("acme.files", "Cannot retrieve media images.", e);
          return null;
      } finally {
          if (cursor != null)
              cursor.close();
      }
      return image;
  }
}
