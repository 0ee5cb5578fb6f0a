/*
 * Adds bookmarks for the standard public folders of primary storage. It loads the paths already
 * bookmarked, skips folders that are missing or already present, saves the rest, and records in
 * the preferences that the initial setup has run. A call without force does nothing after that
 * record exists.
 */
package nextapp.fx.db.bookmark;

import android.content.Context;
import android.os.Environment;

import app.bookmark2.BookmarkStore;
import app.core2.Preferences;

import bookmarks.Bookmark;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Bookmarks for the standard folders of the primary storage (camera, downloads, pictures, music,
 * movies, documents). Folders that do not exist or are already bookmarked are skipped.
 */
public class DefaultBookmarks {

    /**
     * Standard folder and the folder icon its bookmark shows.
     */
    private static final String[][] FOLDERS = {
            {Environment.DIRECTORY_DCIM, "folder_camera"},
            {Environment.DIRECTORY_DOWNLOADS, "folder_download"},
            {Environment.DIRECTORY_PICTURES, "folder_image"},
            {Environment.DIRECTORY_MUSIC, "folder_music"},
            {Environment.DIRECTORY_MOVIES, "folder_video"},
            {Environment.DIRECTORY_DOCUMENTS, "folder_document"}
    };

    /**
     * Without force this runs only once, for the initial setup; with force (the settings item) it
     * always adds the missing ones.
     */
    public static void create(Context context, boolean force) {
        Preferences preferences = Preferences.getInstance(context);
        // Only the preference flag blocks a repeat; with force the store is scanned again and only
        // missing folders are added.
        if (!force && preferences.isInitialSetupBookmarksDone()) {
            return;
        }

        BookmarkStore store = new BookmarkStore(context);
        // Built once before the loop, so a folder is matched only against bookmarks that existed
        // when the call began.
        Set<String> bookmarkedPaths = new HashSet<>();
        for (Bookmark bookmark : store.listAll()) {
            // The store keeps a bookmark's folder path in its subtitle.
            bookmarkedPaths.add(bookmark.getSubtitle());
        }

        for (String[] folder : FOLDERS) {
            // For example, DIRECTORY_DOWNLOADS resolves to the Download folder under primary
            // storage, and that absolute path is what is compared with the bookmarked paths.
            File directory = Environment.getExternalStoragePublicDirectory(folder[0]);
            String path = directory.getAbsolutePath();
            if (!directory.isDirectory() || bookmarkedPaths.contains(path)) {
                continue;
            }
            Bookmark bookmark = new Bookmark(Bookmark.LocationType.LOCAL);
            // Label is the icon name, path the name shown and subtitle the folder (as the store
            // writes them).
            bookmark.setLabel(folder[1]);
            // Only the last name segment of the folder is set as the path, such as "Download".
            bookmark.setPath(directory.getName());
            bookmark.setSubtitle(path);
            store.save(bookmark);
        }

        // Set even when nothing was added, and also after a forced run, so every later call
        // without force returns at once.
        preferences.markInitialSetupBookmarks();
    }
}
