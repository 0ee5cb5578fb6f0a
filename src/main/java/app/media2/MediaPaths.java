/*
 * Helpers for media paths: a per-app placeholder file path, a change signature for a file, and a
 * check whether any directory up the path holds a .nomedia entry.
 */
package app.media2;

import android.content.Context;
import android.util.Log;

import app.dirlist.CatalogFactory;

import app.mime.PathUtils;

import java.io.File;

public class MediaPaths {
    public static final String[] countProjection = new String[]{"COUNT(_id)"};
    private static final String[] sizeProjection = new String[]{"SUM(_size)"};

    public static String getInvalidFilePath(Context context) {
        return new File(context.getExternalFilesDir(null), "$INVALIDFILE").getPath();
    }

    /**
     * Combines the path's hash with modification time and length, so the signature changes when
     * the file is touched or resized; a missing file gives 0 for both.
     */
    public static String getFileSignature(String invalidFile) {
        File file = new File(invalidFile);
        return Integer.toHexString(invalidFile.hashCode())
                + "_" + file.lastModified() + "_" + file.length();
    }

    /**
     * Walks from path up through each parent from PathUtils.getParentPath until it returns null;
     * any level with a .nomedia entry makes the path not scannable. A lookup that throws is logged
     * and treated as having no marker.
     */
    public static boolean isScannable(Context context, final String path) {
        String nextPath = path;
        while(nextPath != null) {
            try {
                if (CatalogFactory.hasContent(context, nextPath + "/.nomedia")) return false;
            } catch(RuntimeException e) {
                Log.d("nextapp.fx", "Android internal error.");
                // Non-fatal regardless.
            }
            nextPath = PathUtils.getParentPath(nextPath);
        }
        return true;
    }
}
