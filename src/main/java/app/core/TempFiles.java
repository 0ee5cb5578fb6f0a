/*
 * Manages files in the app's private Temp directory. It names new files uniquely, looks up
 * existing ones by a path relative to that directory, and deletes the directory's contents;
 * AppInitializer runs that deletion on its background thread.
 */
package app.core;

import android.content.Context;

import app.mime.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

public final class TempFiles {

    /**
     * Incremented only while holding the class lock, so each createTempFile call gets a distinct
     * count even across threads.
     */
    private static volatile long counter = 0;

    private TempFiles() {
    }

    public static void clearTemp(Context context) {
        File tmpDir = getTempDir(context);
        if (!tmpDir.exists()) {
            return;
        }
        File[] children = tmpDir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Only direct children are deleted, and each delete result is ignored; a subdirectory
            // that isn't empty stays.
            child.delete();
        }
    }

    public static File createTempFile(Context context, String actualName) {
        File tmpDir = getTempDir(context);
        tmpDir.mkdirs();
        long count;
        synchronized(TempFiles.class) {
            counter++;
            count = counter;
        }

        String extension = PathUtils.getExtension(actualName, false);
        if (extension != null) {
            extension = "." + extension;
        }
        // The time and the count are written in hex around a random UUID; for example, count 26
        // becomes "_1a" before the extension.
        String name = "File_" + Long.toString(System.currentTimeMillis(), 16) + "_" + UUID.randomUUID() + "_" + Long.toString(count, 16) + extension;
        // The file is only named here; nothing is created on disk.
        return new File(tmpDir, name);
    }

    public static File getExistingTempFile(Context context, String path) throws FileNotFoundException {
        File tmpDir = getTempDir(context);
        if (!tmpDir.exists()) {
            throw new FileNotFoundException("No temporary files.");
        }

        // The path is resolved against the Temp directory, and the file must already exist.
        File file = new File(tmpDir, path);
        if (!file.exists()) {
            throw new FileNotFoundException(path + " not found.");
        }

        return file;
    }

    private static File getTempDir(Context context) {
        return context.getDir("Temp", Context.MODE_PRIVATE);
    }
}
