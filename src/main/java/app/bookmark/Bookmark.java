/*
 * Turns stored bookmark records into displayable entries. A table keyed by location type picks a
 * Resolver, which builds a Bookmark with a label and, for some types, a root catalog path and a
 * group source. The static initializer fills the folder-icon action table and registers resolvers
 * for four location types before any lookup can run. createBookmarks walks a list of records and
 * leaves out any whose type has no resolver or whose resolver returns null; resolveLabel asks the
 * same resolver for a suggested name. Each instance holds its source record plus the fields the
 * resolvers write directly.
 */
package app.bookmark;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.bookmark2.BookmarkStore;

import app.dirlist.CatalogFactory;

import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.dirimpl.storage.StorageCatalog;

import app.error.ArchiveException;
import app.error.FilePath;
import app.error.PathOptions;

import app.res.Plurals;
import app.res.Strings;

import app.storage.StorageSource;

import app.util2.ValueMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Bookmark {
    /**
     * Maps a bookmark's icon name to the action string for its folder; names missing from the
     * table fall back to action_folder_bookmark. It is filled once in the static block and then
     * wrapped read-only.
     */
    private static final Map<String, String> folderIconActions;

    /**
     * Strategy for one location type. resolve builds the displayable Bookmark, and a null result
     * means the record is dropped; labelFor offers a name suggestion for the edit dialog, and null
     * means no suggestion.
     */
    public interface Resolver {
        Bookmark resolve(Context context, bookmarks.Bookmark location);

        String labelFor(Context context, bookmarks.Bookmark location);
    }

    /**
     * Registry from location type to resolver, read through get2 by createBookmarks and
     * resolveLabel. A type with no entry is skipped or yields a null label.
     */
    public static final ValueMap<bookmarks.Bookmark.LocationType, Resolver> resolvers = new ValueMap<>();
    /**
     * Registered for LOCAL: the subtitle names the directory to open, and the path is kept as the
     * original path inside the group source.
     */
    private static final Resolver localResolver = new Resolver() {

        @Override
        public Bookmark resolve(Context context, bookmarks.Bookmark location) {
            Bookmark bookmark = new Bookmark(location);

            try {
                String locationPath = location.getSubtitle();
                String originalPath = location.getPath();
                // Both strings are needed below, so a record lacking either is logged and dropped
                // rather than shown.
                if(locationPath == null || originalPath == null) {
                    Log.e("nextapp.fx", "Invalid bookmark.");
                    return null;
                }

                // The directory lookup can throw ArchiveException, in which case neither the label
                // nor the group source below is set.
                bookmark.rootCatalog = CatalogFactory.getDirectoryItem(context, locationPath).getPath();
                bookmark.label = bookmark.rootCatalog.getLabel(context);

                String bookmarkLabel = location.getLabel();
                // For example, a label of folder_music gives action_folder_music, while an
                // unlisted or null label gives the default.
                String action = folderIconActions.get(bookmarkLabel);
                if(action == null) {
                    action = "action_folder_bookmark";
                }
                bookmark.groupSource = new PathOptions(bookmark.rootCatalog, originalPath, action, bookmarkLabel);
            } catch(ArchiveException ae) {
                // Only a not-found error keeps the entry, which is then shown with the not-found
                // label and no root catalog; any other error drops it.
                if(ae.getErrorType() != ArchiveException.ErrorType.NOT_FOUND) {
                    return null;
                }
                bookmark.label = context.getString(Strings.bookmark_not_found);
            }

            return bookmark;
        }

        @Override
        public String labelFor(Context context, bookmarks.Bookmark location) {
            return null;
        }
    };

    /**
     * Registered for ROOT: getCatalog rebuilds a shell path from the subtitle on every call
     * instead of reading a stored field, and the subtitle itself becomes the label.
     */
    private static final Resolver resolvers2 = new Resolver() {
        @Override
        public Bookmark resolve(final Context context, final bookmarks.Bookmark location) {
            Bookmark bookmark = new Bookmark(location) {
                @Override
                public FilePath getCatalog() {
                    return ShellCatalog.createPath(location.getSubtitle());
                }
            };

            bookmark.label = location.getSubtitle();

            return bookmark;
        }

        @Override
        public String labelFor(Context context, bookmarks.Bookmark location) {
            return null;
        }
    };

    private static final Resolver storageResolver = new Resolver() {

        @Override
        public Bookmark resolve(Context context, bookmarks.Bookmark location) {
            Bookmark bookmark = new Bookmark(location);
            // The subtitle is parsed as a tree URI, which both roots the storage catalog and
            // selects its source; the label is a fixed string.
            Uri treeUri = Uri.parse(location.getSubtitle());
            StorageCatalog rootCatalog = new StorageCatalog(context, treeUri, StorageSource.fromUri(treeUri));
            bookmark.rootCatalog = new FilePath(rootCatalog);
            bookmark.label = context.getString(Strings.storage_bookmark_label);

            return bookmark;
        }

        @Override
        public String labelFor(Context context, bookmarks.Bookmark location){
            return null;
        }
    };

    /**
     * Registered for GROUP: the group's timestamp acts as its id when counting child bookmarks.
     * The count drives a plural label, so 3 children give the plural form for three items.
     */
    private static final Resolver groupResolver = new Resolver() {
        @Override
        public Bookmark resolve(Context context, bookmarks.Bookmark location) {
            BookmarkStore bookmarkStore = new BookmarkStore(context);

            Bookmark bookmark = new Bookmark(location);
            int itemCount = bookmarkStore.countChildren(location.getTimestamp());
            bookmark.label = context.getResources().getQuantityString(Plurals.group_item_count, itemCount, itemCount);
            return bookmark;
        }

        @Override
        public String labelFor(Context context, bookmarks.Bookmark location) {
            return null;
        }
    };

    static {
        Map<String, String> m = new HashMap<>();
        m.put("folder_alarm", "action_folder_alarm");
        m.put("folder_android", "action_folder_android");
        m.put("folder_app", "action_folder_app");
        m.put("folder_bluetooth", "action_folder_bluetooth");
        m.put("folder_book", "action_folder_book");
        m.put("folder_camera", "action_folder_camera");
        m.put("folder_card", "action_folder_card");
        m.put("folder_document", "action_folder_document");
        m.put("folder_download", "action_folder_download");
        m.put("folder_earth", "action_folder_earth");
        m.put("folder_image", "action_folder_image");
        m.put("folder_io", "action_folder_io");
        m.put("folder_media_optical", "action_folder_media_optical");
        m.put("folder_media_player", "action_folder_media_player");
        m.put("folder_music", "action_folder_music");
        m.put("folder_no_entry", "action_folder_no_entry");
        m.put("folder_notification", "action_folder_notification");
        m.put("folder_pie", "action_folder_pie");
        m.put("folder_ringtone", "action_folder_ringtone");
        m.put("folder_speaker", "action_folder_speaker");
        m.put("folder_settings", "action_folder_settings");
        m.put("folder_temp", "action_folder_temp");
        m.put("folder_video", "action_folder_video");

        folderIconActions = Collections.unmodifiableMap(m);

        // ROOT maps to resolvers2. NETWORK, which the edit dialog also handles, gets no entry
        // here, so createBookmarks leaves such records out.
        resolvers.put(bookmarks.Bookmark.LocationType.ROOT, resolvers2);
        resolvers.put(bookmarks.Bookmark.LocationType.GROUP, groupResolver);
        resolvers.put(bookmarks.Bookmark.LocationType.LOCAL, localResolver);
        resolvers.put(bookmarks.Bookmark.LocationType.STORAGE, storageResolver);
    }

    /**
     * Keeps input order and returns the result read-only. It may be shorter than the input because
     * skipped records are left out; an empty input gives an empty collection.
     */
    public static Collection<Bookmark> createBookmarks(Context context, Collection<bookmarks.Bookmark> locations) {
        Collection<Bookmark> out = new ArrayList<>();
        for(bookmarks.Bookmark l : locations) {
            Resolver resolver = resolvers.get2(l.getLocation());
            if(resolver == null) {
                continue;
            }
            Bookmark bookmark = resolver.resolve(context, l);
            if(bookmark == null) {
                continue;
            }
            out.add(bookmark);
        }
        return Collections.unmodifiableCollection(out);
    }

    /**
     * Returns null when the type has no resolver, and each of the four resolvers registered above
     * also returns null from labelFor.
     */
    public static String resolveLabel(Context context, bookmarks.Bookmark location) {
        Resolver resolver = resolvers.get2(location.getLocation());
        if(resolver == null) {
            return null;
        }
        return resolver.labelFor(context, location);
    }

    private String label;
    /**
     * When non-null, getCatalogOrDefault prefers this over getCatalog.
     */
    private FilePath fileCatalog;
    /**
     * Set only by the local resolver, and only when the directory lookup succeeds.
     */
    private PathOptions groupSource;
    /**
     * Set by the local and storage resolvers; it stays null for groups and for local bookmarks
     * whose directory was not found.
     */
    private FilePath rootCatalog;
    private final bookmarks.Bookmark location;

    public Bookmark(bookmarks.Bookmark location) {
        this.location = location;
    }

    public bookmarks.Bookmark getLocation() {
        return location;
    }

    public String getLabel() {
        return label;
    }

    public PathOptions getGroupSource() {
        return groupSource;
    }

    /**
     * The ROOT resolver's subclass overrides this to derive the path from the subtitle instead of
     * reading this field.
     */
    public FilePath getCatalog() {
        return rootCatalog;
    }

    /**
     * Falls back to getCatalog rather than to the field, so ROOT entries still get their override.
     */
    public FilePath getCatalogOrDefault() {
        return fileCatalog == null ? getCatalog() : fileCatalog;
    }
}
