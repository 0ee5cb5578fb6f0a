/*
 * Opens the search screen in a content view and picks the catalog that answers a search. A query
 * is stored in the window model under one class-scoped key: openWithQuery and openWithoutQuery
 * write it before opening a path, and getSearchQuery reads it back later for the same window.
 * resolveSearchBackend looks for the last index provider on the path and falls back to the default
 * search provider whenever none applies.
 */
package nextapp.fx.ui.search;

import android.content.Context;

import app.catalog.Catalog;
import app.catalog.FileListOptions;
import app.catalog.IndexProvider;
import app.core.CatalogIds;
import app.error.FilePath;
import app.search.SearchProviderFactory;
import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.WindowModel;

public class SearchNavigator {

    /**
     * Prefixed with the class name to keep this entry apart from keys that other classes store in
     * the same window model.
     */
    private static final String SEARCH_QUERY_KEY = SearchNavigator.class.getName() + ":searchQuery";

    private SearchNavigator() {
    }

    /**
     * A null path, a path without an index provider, a local index, or a non-local index whose
     * getCatalog returns null each yield a new default provider. Only a non-local index that
     * supplies a catalog returns that catalog.
     */
    static Catalog resolveSearchBackend(Context context, FilePath path) {
        if (path == null) {
            return SearchProviderFactory.createProvider(context);
        }

        IndexProvider indexProvider = path.findLastOfType(IndexProvider.class);
        if (indexProvider != null) {
            IndexProvider.IndexType indexType = indexProvider.getIndexType();
            switch (indexType) {
                case LOCAL_INDEX:
                    return SearchProviderFactory.createProvider(context);
                default:
                    Catalog catalog = indexProvider.getCatalog(context);
                    if (catalog != null) {
                        return catalog;
                    }
            }
        }
        return SearchProviderFactory.createProvider(context);
    }

    static FileListOptions getSearchQuery(WindowModel windowModel) {
        // The cast holds because setSearchQuery stores only FileListOptions, or null, under this
        // key.
        return (FileListOptions) windowModel.getParcelable(SEARCH_QUERY_KEY, null, false);
    }

    public static void openWithoutQuery(ContentActivity actionContext, AbstractContentView host, FilePath returnResource) {
        WindowModel windowModel = host.getWindowModel();
        // Without a window model there is nowhere to keep the query, so nothing opens.
        if (windowModel == null) return;
        // Clears any earlier query so the search screen starts empty. The path is built from
        // returnResource and the search catalog id.
        setSearchQuery(windowModel, null);
        FilePath path = new FilePath(returnResource, CatalogIds.searchCatalog);
        host.openPath(path);
    }

    public static void openWithQuery(ContentActivity actionContext, AbstractContentView host, String criteria, boolean startSearch) {
        WindowModel windowModel = host.getWindowModel();
        if (windowModel == null) return;
        setSearchQuery(windowModel, null);
        setSearchQuery(windowModel, new FileListOptions(criteria));

        // With startSearch the path continues past the search catalog into the result catalog;
        // otherwise it ends at the search catalog.
        FilePath path = startSearch
                ? new FilePath(new Object[]{CatalogIds.searchCatalog, CatalogIds.searchResultCatalog})
                : new FilePath(CatalogIds.searchCatalog);
        host.openPath(path);
    }

    static void setSearchQuery(WindowModel windowModel, FileListOptions query) {
        windowModel.putParcelable(SEARCH_QUERY_KEY, query);
    }
}
