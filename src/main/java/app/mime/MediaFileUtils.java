package app.mime;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import app.core3.AppConstants;

import java.io.File;
import java.util.List;

public class MediaFileUtils {
  private static final String[] PROJECTION = new String[] { MediaStore.Files.FileColumns.DATA };
  
  public static File getPathFromContentUri(Context context, Uri contentUri) {
    File file = null;
    if (contentUri == null) {
      return null;
    }
    if (!ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
      return null;
    }
    Cursor cursor = null;
    try {
      // The projection has one column, so column 0 below is the data path.
      cursor = context.getContentResolver().query(contentUri, new String[] { MediaStore.Files.FileColumns.DATA }, null, null, null);
      if (cursor == null) {
        return null;
      }
      if (!cursor.moveToFirst()) {
        return null;
      }
      if (cursor.getColumnCount() < 1) {
        return null;
      }
      String data = cursor.getString(0);
      if (data == null) {
        return null;
      }
      file = new File(data);
      if (!file.exists()) {
        return null;
      }
      if (!file.canRead()) {
        return null;
      }
    } catch (RuntimeException e) {
      Log.w(AppConstants.logTag, "Failed to retrieve file from content URI.", e);
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return file;
  }
  
  public static File getMediaFilePath(Context context, Uri contentUri) {
    if (contentUri == null) {
      return null;
    }
    if (!ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
      return null;
    }
    if (!"media".equals(contentUri.getHost())) {
      // Should match: content://media/...
      Log.d(AppConstants.logTag, "Not media:" + contentUri.getHost());
      return null;
    }
    List<String> pathSegments = contentUri.getPathSegments();
    if (pathSegments == null) {
      return null;
    }
    if (pathSegments.size() < 3) {
      return null;
    }
    if (!"external".equals(pathSegments.get(0))) {
      // Should match: content://media/external/...
      return null;
    }
    String idStr = pathSegments.get(pathSegments.size() - 1);
    if (idStr == null) {
      return null;
    }
    long id;
    try {
      id = Long.parseLong(idStr);
    } catch (NumberFormatException e) {
      return null;
    }
    
    final ContentResolver contentResolver = context.getContentResolver();
    File file;
    // The id is looked up in the combined external files table, whatever media type the original
    // URI named.
    final Uri mediaUri = MediaStore.Files.getContentUri("external");
    if (mediaUri == null) {
      return null;
    }
    try {
      // The id is passed as a bound selection argument for the "_id=?" placeholder.
      Cursor searchResult = contentResolver.query(mediaUri, PROJECTION, "_id=?", new String[]{ String.valueOf(id) }, null);
      if (searchResult == null) {
        return null;
      }
      try {
        if (!searchResult.moveToFirst()) {
          return null;
        }
        String path = searchResult.getString(0);
        if (path == null) {
          return null;
        }
        file = new File(path);
        if (!file.exists()) {
          return null;
        }
        if (!file.canRead()) {
          return null;
        }
      } finally {
        searchResult.close();
      }
    } catch (SecurityException e) {
      return null;
    } catch (SQLException e) {
      Log.w(AppConstants.logTag, "Unexpected SQL exception.", e);
      return null;
    }
    return file;
  }
  
}
