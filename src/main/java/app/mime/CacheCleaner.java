/*
 * Empties the app's cache directory by deleting every entry below its canonical path, depth first.
 * clearCache resolves the directory with FileUtils.getCanonicalFileSafe and hands each child to
 * deleteRecursively. deleteRecursively skips any entry whose path differs from its canonical form,
 * so links are not followed. Errors are logged and never reach the caller.
 */
package app.mime;

import android.content.Context;
import android.util.Log;

import app.core3.AppConstants;

import java.io.File;
import java.io.IOException;

public class CacheCleaner {
  public static void clearCache(Context context) {
    try {
      File cacheDir = context.getCacheDir();
      if (cacheDir == null) {
        Log.w(AppConstants.logTag, "No cache directory.");
        return;
      }
      File canonicalCacheDir = FileUtils.getCanonicalFileSafe(cacheDir);
      File[] cacheFiles = canonicalCacheDir.listFiles();
      if (cacheFiles != null) {
        for (File cacheFile : cacheFiles) {
          // An IOException from one entry leaves this loop, so the remaining entries are not
          // deleted on that call.
          deleteRecursively(cacheFile);
        }
      }
    } catch (IOException | RuntimeException e) {
      Log.w(AppConstants.logTag, "Error clearing cache.", e);
    }
  }

  private static void deleteRecursively(File file) throws IOException {
    File canonicalParentFile = FileUtils.getCanonicalFileSafe(file);
    // File.equals compares paths, so any difference from the canonical form means the entry is
    // skipped, along with anything below it.
    if (!file.equals(canonicalParentFile)) {
      // Not canonical (e.g. a symbolic link): leave it alone.
      Log.w(AppConstants.logTag, "Skipping cache file: " + file.getAbsolutePath());
      return;
    }
    if (file.isDirectory()) {
      File[] childFiles = file.listFiles();
      if (childFiles == null) {
        // A null listing aborts the whole walk back to clearCache's catch block.
        throw new IOException("Failed to recursively remove:" + file.getAbsolutePath());
      }
      for (File f : childFiles) {
        deleteRecursively(f);
      }
    }
    // Ignore failure.
    file.delete();
  }
}
