/*
 * Lists the user's files in reverse date order, limited to a one-month window, with a type filter
 * section above the results. The Manager maps paths whose last element is the recent-file catalog
 * id to this view and refuses every target object. A choice in the type filter rewrites the
 * current query options and reruns the results.
 */
package nextapp.fx.ui.search;

import app.catalog.FileListOptions;
import app.core.CatalogIds;
import app.error.FilePath;
import app.res.Strings;
import nextapp.fx.ui.content.AbstractContentManager;
import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.ContentRequest;
import nextapp.fx.ui.content.WindowModel;

public class RecentFileContentView extends SearchResultContentView {

    public static class Manager extends AbstractContentManager {
        @Override
        public boolean accepts(Object target) {
            // No target object ever selects this view; it is reached only through isPathSupported.
            return false;
        }

        @Override
        public boolean isPathSupported(FilePath path) {
            // Compares the id with equals on the path's last element, so a null last element
            // simply gives false.
            return CatalogIds.searchRecentFileCatalog.equals(path.last());
        }

        @Override
        public AbstractContentView createView(ContentActivity activity) {
            return new RecentFileContentView(activity);
        }

        @Override
        public String getTitle(ContentActivity activity, Object target) {
            return "action_folder_alarm";
        }

        @Override
        public String getDetail(ContentActivity activity, ContentRequest contentRequest) {
            return "recently_updated";
        }

        @Override
        public String getSummary(ContentActivity activity, ContentRequest contentRequest) {
            return activity.getString(Strings.recentFilesTitle);
        }

        @Override
        public String getDisplayName(ContentActivity activity, Object target) {
            return activity.getString(Strings.recentFilesTitle);
        }

        @Override
        public String getContentTitle(ContentActivity context, ContentRequest contentRequest, WindowModel windowModel) {
            return null;
        }
    }

    public RecentFileContentView(ContentActivity activity) {
        super(activity);
    }

    /**
     * The first non-null field wins: fileKind, then mimeType, then mimeTypes. For example, a
     * filter with both fileKind and mimeType set applies only the target type. With none set, the
     * pattern is cleared.
     */
    private void applySearchQuery(FileListOptions searchQuery, SearchFilter filter) {
        if (filter.fileKind != null) {
            searchQuery.setTargetType(filter.fileKind);
        } else if (filter.mimeType != null) {
            searchQuery.setPattern(filter.mimeType);
        } else if (filter.mimeTypes != null) {
            searchQuery.setFilter(filter.labelResId, filter.mimeTypes);
        } else {
            searchQuery.setPattern(null);
        }
        // Folders come first only when executable is Boolean.TRUE; null and FALSE both give false.
        searchQuery.setFoldersFirst(filter.executable == Boolean.TRUE);
        // Reruns the results with the updated options; the filter has no other effect until this
        // call.
        refreshResults(false);
    }

    @Override
    SearchSectionView createSearchSection() {
        TypeFilterView searchView = new TypeFilterView(activity);
        // The filter view reports each choice straight to applySearchQuery.
        searchView.setListener(this::applySearchQuery);
        return searchView;
    }

    @Override
    protected boolean supportsTypeFilter() {
        return true;
    }

    @Override
    protected boolean supportsSearchOptions() {
        return true;
    }

    @Override
    protected FileListOptions getSearchQuery() {
        FileListOptions searchQuery = new FileListOptions();
        searchQuery.setVisibility(FileListOptions.Visibility.USER);
        searchQuery.setTargetType(FileListOptions.TargetType.FILE);
        searchQuery.setSortOrder(FileListOptions.SortOrder.DATE);
        searchQuery.setReverse(true);
        SearchTimeRange timeRange = SearchTimeRange.WITHIN_1_MONTH;
        searchQuery.setLevel(timeRange.hours);
        return searchQuery;
    }
}
