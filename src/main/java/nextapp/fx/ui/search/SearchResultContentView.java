/*
 * Connects a search query to a catalog and shows what it returns. onResume sets up the query,
 * catalog and header once, then calls refreshResults. refreshResults copies the query and starts a
 * task whose batches are posted back through the handler. A generation counter, raised on every
 * run, lets showResults drop batches from a search that has been replaced. Sort changes, the type
 * filter and refresh all go back through refreshResults; refresh also marks a managed index out of
 * date. Taps and context actions turn a result into a node before opening it.
 */
package nextapp.fx.ui.search;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import app.catalog.Catalog;
import app.catalog.CatalogItem;
import app.catalog.FileListOptions;
import app.catalog.ManagedCatalog;
import app.core.CatalogIds;
import app.core2.Preferences;
import app.error.ArchiveException;
import app.error.FilePath;
import app.launch.ActivityLauncher;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;
import app.ui.action.ActionHandler;
import app.ui.dialog2.ContentOpener;
import app.ui.dialog2.OpenWithDialog;
import app.ui.util.ViewUtil;
import interaction.InteractiveTaskThread;
import items.Section;
import node.BaseNode;
import node.FileNode;
import nextapp.fx.ui.content.AbstractContentManager;
import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.ActionLocation;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.ContentRequest;
import nextapp.fx.ui.content.MenuContributions;
import nextapp.fx.ui.content.WindowModel;
import nextapp.fx.ui.widget.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the results of a search query: the query comes from getSearchQuery (by default the one
 * the search form stored in the window), the catalog from the path's index provider. Results
 * arrive in batches (interim, then final) from a task run through a ThrottledSearchRunner, which
 * shows the progress view while it runs. Subclasses supply fixed queries (recent files, large
 * files).
 */
public class SearchResultContentView extends SortMenuBase {

    /**
     * Finds the view only by the last element of a path, never by a target object.
     */
    public static class Manager extends AbstractContentManager {

        @Override
        public boolean accepts(Object target) {
            // Reached only through a path ending in the search result catalog.
            return false;
        }

        @Override
        public boolean isPathSupported(FilePath path) {
            // Compares with equals, so a path whose last element is null is simply not supported.
            return CatalogIds.searchResultCatalog.equals(path.last());
        }

        @Override
        public AbstractContentView createView(ContentActivity activity) {
            return new SearchResultContentView(activity);
        }

        @Override
        public String getTitle(ContentActivity activity, Object target) {
            return "action_search";
        }

        @Override
        public String getDetail(ContentActivity activity, ContentRequest contentRequest) {
            return "search";
        }

        @Override
        public String getSummary(ContentActivity activity, ContentRequest contentRequest) {
            return activity.getString(Strings.searchTitle);
        }

        @Override
        public String getDisplayName(ContentActivity activity, Object target) {
            return activity.getString(Strings.searchTitle);
        }

        @Override
        public String getContentTitle(ContentActivity context, ContentRequest contentRequest, WindowModel windowModel) {
            return null;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so batches
     * and errors posted from the search task run on that thread.
     */
    private final Handler handler = new Handler();
    private final SearchResultsView resultsView;
    private final SearchProgressView progressView;
    /**
     * Owns the running search task and shows progressView while it runs.
     */
    private final ThrottledSearchRunner searchRunner;

    /**
     * Null until the first onResume; showResults relies on it being set by then.
     */
    private SearchSectionView sectionView;
    /**
     * The live query that the sort items and the type filter work on; a running search only ever
     * sees a copy of it.
     */
    private FileListOptions query;
    /**
     * Set only in onResume, so a null catalog means the view has not been set up yet.
     */
    private Catalog catalog;

    /**
     * Counts searches so that batches posted by a replaced search are dropped.
     */
    private int searchGeneration = 0;

    public SearchResultContentView(ContentActivity activity) {
        super(activity);
        setZoomPersistence(Preferences.ZoomSetting.SEARCH_RESULT);

        LinearLayout columnLayout = new LinearLayout(activity);
        columnLayout.setOrientation(LinearLayout.VERTICAL);
        setMainView(columnLayout);

        // Weight 1 gives the list all the height the progress view does not take.
        resultsView = new SearchResultsView(activity);
        resultsView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        resultsView.setViewZoom(viewZoom);
        resultsView.setOnActionListener(this::openItem);
        resultsView.setOnContextActionListener(this::onContextAction);
        setSystemInsetsView(resultsView);
        columnLayout.addView(resultsView);

        progressView = new SearchProgressView(activity);
        // Hidden until a search runs; the runner and the catalog listener decide when it shows.
        progressView.setVisibility(GONE);
        progressView.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        columnLayout.addView(progressView);

        searchRunner = new ThrottledSearchRunner(handler, progressView);
    }

    /**
     * The query to run; by default the one the search form stored in this window (an empty query
     * when there is none).
     */
    protected FileListOptions getSearchQuery() {
        WindowModel windowModel = getWindowModel();
        // Without a window model this returns null, and onResume then uses a new, empty
        // FileListOptions.
        return windowModel == null ? null : SearchNavigator.getSearchQuery(windowModel);
    }

    /**
     * The header shown above the results, bound to the query and the result count.
     */
    SearchSectionView createSearchSection() {
        return new SearchInfoView(activity);
    }

    /**
     * Whether the menu offers the type filter dialog.
     */
    protected boolean supportsTypeFilter() {
        return false;
    }

    /**
     * Whether the menu offers the sort options.
     */
    protected boolean supportsSearchOptions() {
        return false;
    }

    /**
     * Runs the query again; clearCache first marks a managed index out of date, so it is updated
     * before the final results.
     */
    protected void refreshResults(boolean clearCache) {
        // Sort or filter callbacks that arrive before the first onResume do nothing; once catalog
        // is set, query is set too.
        if (catalog == null) {
            return;
        }
        final Catalog searchCatalog = catalog;
        // The copy keeps later sort or filter edits to query from changing the search that is
        // about to run.
        final FileListOptions options = query.copy();
        // Raised on this thread before the task starts. For example, if search 1 is running and a
        // refresh makes this 2, any batch that search 1 posts later fails the check in showResults
        // and is dropped.
        final int generation = ++searchGeneration;
        if (clearCache && searchCatalog instanceof ManagedCatalog) {
            ((ManagedCatalog) searchCatalog).invalidate();
        }
        InteractiveTaskThread task = new InteractiveTaskThread(activity, SearchResultContentView.class, Strings.searchTitle,
                () -> runSearch(searchCatalog, options, generation));
        // The runner stops the previous search and starts this one once that has exited.
        searchRunner.onItemChosen(task);
    }

    private void runSearch(Catalog searchCatalog, FileListOptions options, int generation) {
        // Runs on the task thread. Each batch is posted with the generation and options it was
        // started with.
        try {
            // The second argument of onItems is true for the final batch.
            searchCatalog.list(options, (items, last) -> handler.post(() -> showResults(generation, options, items)));
        } catch (CancelException e) {
            // Replaced by a newer search.
        } catch (ArchiveException e) {
            Log.w("nextapp.fx", "Search failed.", e);
            handler.post(() -> MessageUtil.showErrorText(activity, e.describe(activity)));
        } finally {
            // A cancelled task was already stopped by the search that replaced it.
            if (!TaskThread.isCurrentCancelled()) {
                searchRunner.onSelectionChanged(true);
            }
        }
    }

    private void showResults(int generation, FileListOptions options, Collection<CatalogItem> items) {
        // Both values are read on the handler's thread, so a batch from a replaced search is
        // dropped even if it was posted before the replacement started.
        if (generation != searchGeneration) {
            return;
        }
        // Copies the batch into a list so that its size can be given to the header.
        List<CatalogItem> results = new ArrayList<>(items);
        // The header gets the live query, while the sort order comes from the copy this search ran
        // with.
        sectionView.bind(query, results.size());
        resultsView.setResults(results, options.getSortOrder());
    }

    private void openItem(CatalogItem item) {
        // Returns null after it has already shown the error, so the caller only has to stop.
        BaseNode node = getNode(item);
        if (node != null) {
            // Folders open in this window, files with their viewer or app.
            ContentOpener.openPath(activity, this, node, null, true);
        }
    }

    private void onContextAction(ActionHandler.Action action, CatalogItem item) {
        BaseNode node = getNode(item);
        if (node == null) {
            return;
        }
        switch (action) {
            case DETAILS:
                Intent intent = new Intent().setClassName(activity, "nextapp.fx.ui.details.DetailsActivity");
                intent.putExtra("nextapp.fx.intent.extra.NODE", node);
                ActivityLauncher.launch(activity, intent);
                break;
            case OPEN_WITH:
                // Nodes that are not files are ignored for this action.
                if (node instanceof FileNode) {
                    OpenWithDialog.showOpenAction(activity, (FileNode) node, null);
                }
                break;
            case OPEN_IN_NEW_WINDOW:
                // Flags 0: a new window, opened with the open transition.
                activity.navigateToItem(node.getPath(), 0);
                break;
        }
    }

    private BaseNode getNode(CatalogItem item) {
        try {
            // Called from list listeners on the UI thread, which is why the error can be shown
            // directly.
            return item.getFile(activity);
        } catch (ArchiveException e) {
            MessageUtil.showErrorText(activity, e.describe(activity));
            return null;
        }
    }

    @Override
    void onSortChanged() {
        // A new sort order only runs the search again; the index is not marked out of date.
        refreshResults(false);
    }

    @Override
    protected void onZoom(int zoomLevel) {
        super.onZoom(zoomLevel);
        resultsView.refreshZoom();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The query, catalog and header are set up once, on the first resume, when the window
        // model is available.
        if (query != null) {
            // Later resumes keep the results, query and listener that are already there.
            return;
        }
        query = getSearchQuery();
        if (query == null) {
            query = new FileListOptions();
        }
        // Resolved from the content model's current item, which has to be readable on the first
        // resume.
        catalog = SearchNavigator.resolveSearchBackend(activity, getContentModel().getItem());
        // Added only once, because this block only runs on the first resume.
        catalog.addListener(progressView);
        // The header must exist before refreshResults, because showResults binds the result count
        // to it.
        sectionView = createSearchSection();
        sectionView.bind(query, 0);
        resultsView.setDescriptionView(sectionView);
        refreshResults(false);
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        // Stops a running search.
        searchRunner.onSelectionChanged(false);
        // Stopping the runner first keeps a live search from posting into a view that is being
        // disposed.
        resultsView.clearViewCache();
    }

    @Override
    protected MenuContributions getMenuContributions() {
        return new MenuContributions(activity) {
            @Override
            public boolean isRefreshAvailable() {
                return true;
            }

            @Override
            public void onRefresh() {
                // Refresh is the only path that passes true, so only it marks a managed index out
                // of date.
                refreshResults(true);
            }

            @Override
            public boolean hasFilter() {
                return supportsTypeFilter();
            }

            @Override
            public void filter() {
                // The dialog is given the live query, and closing it runs the search again with
                // whatever the query now holds.
                new TypeFilterDialog(activity, query, () -> refreshResults(false)).show();
            }

            @Override
            protected void populateActions(Section actions, Section overflow, ActionLocation location) {
                // The menu can be built before the first onResume, while query is still null.
                if (supportsSearchOptions() && query != null) {
                    addSortItems(actions, query);
                }
            }
        };
    }
}
