/*
 * Produces and caches PNG-compressed thumbnails for media paths in an app cache directory.
 * getOrCreate checks the preference and whether the path is scannable, and names the cache file
 * from the path's signature. When no file exists yet, it holds a per-path lock and calls
 * generateThumbnail, which gets a bitmap from ThumbnailLoader. Generation is also serialized
 * across all paths because generateThumbnail is a synchronized static method.
 */
package media2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import app.error.ArchiveException;

import app.core2.Preferences;

import app.dirlist.CatalogFactory;

import app.mime.CacheDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.media2.MediaPaths;

import node.FileNode;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ThumbnailCache {

    /**
     * Guarded by its own monitor inside lockFor.
     */
    private static final Map<String, Object> locks = new HashMap<String, Object>();

    /**
     * Returns quietly without writing a file when the path is null, no bitmap can be made or no
     * destination exists, so callers must check the file afterwards. IllegalArgumentException and
     * ArchiveException are rethrown as IOException.
     */
    private static synchronized void generateThumbnail(Context context, String path) throws IOException {
        if (path == null) {
            return;
        }
        try {
            FileNode file = CatalogFactory.getFileItem(context, path);
            Bitmap b = ThumbnailLoader.createThumbnail(context, file);
            if (b == null) {
                return;
            }
            File dest = thumbnailFile(context, path);
            if (dest == null) {
                return;
            }
            OutputStream out = new FileOutputStream(dest);
            b.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.close();
        } catch (IllegalArgumentException e) {
            throw new IOException("Internal exception: " + e);
        } catch (ArchiveException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Hands back the same lock object for equal paths, so concurrent requests for one thumbnail
     * wait on each other.
     */
    private static Object lockFor(String path) {
        synchronized (locks) {
            Object lock = locks.get(path);
            if (lock == null) {
                lock = new Object() {
                };
            }
            locks.put(path, lock);
            return lock;
        }
    }

    private static File thumbnailFile(Context context, String path) {
        File thumbDir;
        try {
            thumbDir = CacheDirs.getAppCacheDir(context, "Video", true);
        } catch (IOException e) {
            Log.w("demo.files", "Internal error.", e);
            return null;
        }
        String filename = MediaPaths.getFileSignature(path) + ".jpeg";
        File thumb = new File(thumbDir, filename);
        // Each lookup of an existing thumbnail sets its modification time to now.
        if (thumb.exists()) {
            thumb.setLastModified(System.currentTimeMillis());
        }
        return thumb;
    }

    public static File getOrCreate(Context context, String path) throws IOException {
        if (!Preferences.getInstance(context).isNomediaThumbnails() && !MediaPaths.isScannable(context, path)) {
            return null;
        }
        File thumbFile = thumbnailFile(context, path);
        if (thumbFile == null) {
            return null;
        }
        synchronized (lockFor(path)) {
            if (!thumbFile.exists()) {
                ThumbnailCache.generateThumbnail(context, path);
            }
            // Checked again because generateThumbnail can return without writing anything.
            if (!thumbFile.exists()) {
                return null;
            }
            return thumbFile;
        }
    }

}
