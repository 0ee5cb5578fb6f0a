/*
 * Manages per-category thumbnail directories under the app's private Thumbnail directory. It
 * deletes thumbnails whose modification time lies more than thirty days from now, before or after.
 * purgeStale runs on AppInitializer's background thread; getCategoryDir finds a category directory
 * and creates it only when asked to.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ThumbnailCache {

    /**
     * The fixed, read-only set of category directory names. purgeStale walks only these, so any
     * other directory under the base directory is left alone.
     */
    public static final Collection<String> categories;
    static {
        Collection<String> c = new HashSet<>();
        c.add("Image");
        c.add("Video");
        c.add("Remote");
        c.add("Network");
        c.add("Archive");
        categories = Collections.unmodifiableCollection(c);
    }

    static void purgeStale(final Context context) {
        try {
            final long now = System.currentTimeMillis();
            // Thirty days in milliseconds: 1000 × 60 × 60 × 24 × 30 = 2,592,000,000. That is more
            // than an int can hold, hence the long literals.
            final long maxAge = 1000L * 60L * 60L * 24L * 30L;
            for (String category : ThumbnailCache.categories) {
                try {
                    File dir = getCategoryDir(context, category, false);

                    // Skips categories whose directory was never created.
                    if (dir == null) {
                        continue;
                    }

                    File[] files = dir.listFiles();
                    if (files == null) {
                        return;
                    }

                    for (File file : files) {
                        // Math.abs means a file dated more than thirty days in the future is
                        // purged too.
                        long age = now - file.lastModified();
                        if (Math.abs(age) > maxAge) {
                            if (DebugFlags.thumbnailLogging) Log.d("nextapp.fx", "Purging:" + file.getAbsolutePath());
                            boolean success = file.delete();
                            if (!success) {
                                Log.e("nextapp.fx", "Failed to clean thumbnail: " + file.getAbsolutePath());
                            }
                        } else {
                            if (DebugFlags.thumbnailLogging) Log.d("nextapp.fx", "Retaining:" + file.getAbsolutePath());
                        }
                    }
                } catch (IOException ioe) {
                    Log.e("nextapp.fx", "Failed to clean thumbnail directory: " +category);
                }
            }
        } catch (RuntimeException re) {
            Log.e("nextapp.fx", "Internal error cleaning thumbnail cache.", re);
        }
    }

    public static File getCategoryDir(Context context, String category, boolean canCreate) throws IOException {
        File baseDir = context.getDir("Thumbnail", Context.MODE_PRIVATE);

        File dir = new File(baseDir, category);
        if (!dir.exists()) {
            // With canCreate false, a missing directory gives null, which callers must check. With
            // canCreate true, a failed mkdirs throws IOException.
            if (!canCreate) {
                return null;
            }
            if (!dir.mkdirs()) {
                throw new IOException("Thumbnail cache dir not available.");
            }
        }

        return dir;
    }
}
