/*
 * Turns a browsed node into a bookmark by asking the registered resolvers in turn and keeping the
 * first non-null answer. A built-in resolver, registered when the class loads, handles named local
 * or shell containers and storage directories whose path begins at a storage catalog. The
 * bookmark's path is then set from the node's name.
 */
package app.ui.dialog2;

import app.util2.ValueMap;
import app.preview.NodeLabels;
import bookmarks.Bookmark;
import node.BaseNode;
import node.NamedContainer;
import node.Titled;
import nextapp.fx.dirimpl.shell.ShellDirectory;
import nextapp.fx.dirimpl.storage.StorageCatalog;
import nextapp.fx.dirimpl.storage.StorageDirectory;

public class FileNodeResolver {
    private static final NodeResolver defaultResolver = item -> FileNodeResolver.resolveDefault(item);
    /**
     * Resolvers keyed by their class name; the default one is added by the static block below.
     */
    private static final ValueMap<String, NodeResolver> resolvers = new ValueMap();

    public static Bookmark resolve(BaseNode item) {
        Bookmark bookmark = null;
        for (NodeResolver resolver : resolvers.values2()) {
            if ((bookmark = resolver.resolve(item)) != null) break;
        }
        if (bookmark == null) {
            return null;
        }
        // A blank or whitespace-only name such as "  " becomes "/"; other names are kept
        // untrimmed.
        bookmark.setPath(item.getName().trim().length() == 0 ? "/" : item.getName());
        return bookmark;
    }

    /**
     * Shell directories become ROOT bookmarks and other named containers LOCAL ones; node types it
     * does not recognise yield null, which lets resolve return null.
     */
    private static Bookmark resolveDefault(BaseNode item) {
        Bookmark bookmark = null;
        if (item instanceof NamedContainer) {
            Titled nc = (NamedContainer)item;
            Bookmark.LocationType locationType = nc instanceof ShellDirectory ? Bookmark.LocationType.ROOT : Bookmark.LocationType.LOCAL;
            bookmark = new Bookmark(locationType);
            bookmark.setLabel(NodeLabels.labelFor(nc, true));
            bookmark.setSubtitle(nc.getTitle());
        } else if (item instanceof StorageDirectory) {
            StorageDirectory sd = (StorageDirectory)item;
            // Only storage directories whose path starts at a storage catalog are bookmarked; the
            // catalog's URI becomes the subtitle.
            if (!(item.getPath().first() instanceof StorageCatalog)) {
                return null;
            }
            bookmark = new Bookmark(Bookmark.LocationType.STORAGE);
            StorageCatalog catalog = (StorageCatalog)sd.getCatalog();
            bookmark.setLabel(NodeLabels.labelFor(item, true));
            bookmark.setSubtitle(catalog.uri.toString());
        }
        return bookmark;
    }

    public static void register(NodeResolver resolver) {
        resolvers.put(resolver.getClass().getName(), resolver);
    }

    static {
        FileNodeResolver.register(defaultResolver);
    }

    public static interface NodeResolver {
        public Bookmark resolve(BaseNode item);
    }
}
