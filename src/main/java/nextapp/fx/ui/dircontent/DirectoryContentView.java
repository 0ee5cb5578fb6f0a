/*
 * Manager creates one view per activity and answers the window's title, summary and path
 * questions; the view resolves its folder in onInit, picks a sort order and starts the first load.
 * Loading runs off the main thread and hands the sorted array back through the handler to
 * showItems, which keeps it in items; filtering, range selection and select-all all work on that
 * stored array. Every change that alters what should be listed (sort, view mode, hidden items,
 * create, rename, watcher events, finished operations) funnels into load(true), which cancels the
 * previous run so only the newest listing is shown. The watcher lives between onResume and
 * onPause, and disposal cancels any load still running.
 */
package nextapp.fx.ui.dircontent;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import app.bookmark.FileActionDialog;
import app.bookmark.LocationEditDialog;
import app.clipboard.Clipboard;
import app.core2.Preferences;
import app.core2.ViewMode;
import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;
import app.error.Labeled;
import app.fileitem.SelectionCountListener;
import app.launch.ActivityLauncher;
import app.parcel.ParcelableEntryList;
import app.res.Strings;
import app.scan.FilePathUtil;
import app.task.CancelException;
import app.task.TaskThread;
import app.ui.dialog2.ContentOpener;
import app.ui.dialog2.DirectoryViewer;
import app.ui.dialog2.FilterBar;
import app.ui.dialog2.OpenWithDialog;
import app.ui.dialog2.ShareDialog;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import content.DirectorySource;
import interaction.InteractiveTaskThread;
import items.BasicItem;
import items.CustomViewItem;
import items.Divider;
import items.Section;
import items.SimpleTitleItem;
import items.TaggedStateItem;
import node.BaseNode;
import node.Configurable;
import node.ContainerNode;
import node.FileNode;
import node.FolderNode;
import node.Monitored;
import node.NodeSorter;
import node.NodeWatcher;
import node.StatisticsProvider;
import node.Titled;
import path.PathEntry;
import transfer.ListTransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import nextapp.fx.dir.optionstore.DirectoryOptionStore;
import nextapp.fx.media.MediaScanHelper;
import nextapp.fx.operation.OperationRegistry;
import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.dirimpl.file.FileDirectoryCatalog;
import nextapp.fx.dirimpl.file.FileEntryCatalog;
import nextapp.fx.dirimpl.qis.QISCatalog;
import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.dirimpl.shell.ShellDirectory;
import nextapp.fx.dirimpl.shell.ShellNode;
import nextapp.fx.dirimpl.storage.StorageCatalog;
import nextapp.fx.ui.activitysupport.ToggleItem;
import nextapp.fx.ui.content.AbstractContentManager;
import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.ActionLocation;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.ContentPanelBase;
import nextapp.fx.ui.content.ContentRequest;
import nextapp.fx.ui.content.MenuContributions;
import nextapp.fx.ui.content.WindowModel;
import nextapp.fx.ui.dir.TrashAction;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.search.SearchNavigator;
import nextapp.fx.ui.widget.MessageUtil;

import office.template.OfficeTemplate;
import office.template.TemplateCopier;
import widgets.FolderNameDialog;

/**
 * The folder listing: the window content for a path inside a local catalog (the FileCatalog, or
 * the QIS catalog where the storage mode uses it). It lists the folder on a task thread, sorted by
 * the folder's own order (DirectoryOptionStore) or the default one, and shows it in a
 * DirectoryViewer; a tap opens an item, a long press starts selection. The menu offers filter,
 * selection, refresh, bookmark, new folder and file, sort, view mode and hidden items; the
 * selection's actions are cut, copy, delete, rename, hide, archive and bookmark. A watcher reloads
 * the listing when the folder changes on disk.
 */
public class DirectoryContentView extends ContentPanelBase implements DirectorySource {

    /**
     * Registered in the catalogs XML under the local catalogs' keys.
     */
    public static class Manager extends AbstractContentManager {

        /**
         * One new view per call; the manager holds no fields of its own.
         */
        @Override
        public AbstractContentView createView(ContentActivity activity) {
            return new DirectoryContentView(activity);
        }

        @Override
        public String getContentTitle(ContentActivity activity, ContentRequest request, WindowModel windowModel) {
            return null;
        }

        @Override
        public String getDetail(ContentActivity activity, ContentRequest request) {
            return "folder";
        }

        @Override
        public String getDisplayName(ContentActivity activity, Object item) {
            // Items that can label themselves use their own label; anything else goes through
            // String.valueOf, so a null item yields the text "null".
            return item instanceof Labeled ? ((Labeled) item).getLabel(activity) : String.valueOf(item);
        }

        @Override
        public String getSummary(ContentActivity activity, ContentRequest request) {
            // The summary names only the last entry of the request's item, not the whole path.
            return getDisplayName(activity, request.getItem().last());
        }

        @Override
        public String getTitle(ContentActivity activity, Object item) {
            return item instanceof PathEntry ? ((PathEntry) item).getIconName() : null;
        }

        /**
         * The path is a folder of a local catalog, of an archive browsed in place or of the root
         * shell, when that catalog is the last one in it (a path into a search ends in another
         * catalog).
         */
        @Override
        public boolean isPathSupported(FilePath path) {
            // If no descriptor is found and the result is null, every instanceof test below fails
            // and the path is refused.
            ArchiveDescriptor catalog = path.findLastOfType(ArchiveDescriptor.class);
            return catalog instanceof FileCatalog || catalog instanceof QISCatalog || catalog instanceof ArchiveCatalog
                    || catalog instanceof StorageCatalog || catalog instanceof ShellCatalog;
        }
    }

    /**
     * Created on the constructing thread, so everything posted to it (listings, errors, usage
     * figures, reloads) runs on that thread's looper; background tasks use it to reach the views.
     */
    private final Handler handler = new Handler();
    private final LinearLayout layout;
    private final DirectoryViewer viewer;
    /**
     * One shared instance, so the watcher can cancel a pending reload with removeCallbacks before
     * posting another.
     */
    private final Runnable reloadRunnable = () -> load(true);
    private FilterBar filterBar;
    private ContainerNode directory;
    private NodeWatcher watcher;
    private TaskThread loadThread;
    /**
     * Set in onInit from the folder's own order or the default one; read by load, the sort menu
     * and the folder-sort switch.
     */
    private NodeSorter.SortOrder sortOrder;
    private ViewMode viewMode;
    /**
     * The last listing shown, already sorted; null until the first load finishes. Filter restore,
     * range selection and select-all all index into it.
     */
    private BaseNode[] items;
    /**
     * True while a filter matched nothing and the viewer holds the empty state instead of the
     * items.
     */
    private boolean filterEmpty;
    /**
     * Created only for a storage root with the overview setting on; otherwise null, and load skips
     * the volume statistics.
     */
    private UsageMeterView usageMeterView;

    public DirectoryContentView(ContentActivity activity) {
        super(activity);
        // The zoom level is persisted under the directory zoom setting.
        setZoomEnabled(true);
        setZoomPersistence(Preferences.ZoomSetting.DIRECTORY);

        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        setMainView(layout);

        // The view mode is read from settings before the viewer is built, so the first listing
        // already uses it.
        viewMode = settings.getDirectoryViewerMode();
        viewer = new DirectoryViewer(activity);
        // Weight 1 lets the viewer take all height left under the filter bar, which is inserted
        // above it at index 0.
        viewer.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        viewer.setContainer(ThemeBuilder.Surface.CONTENT);
        viewer.setViewZoom(viewZoom);
        viewer.setViewMode(viewMode);
        viewer.setSelectionEnabled(true);
        viewer.setOnOperationListener(new DirectoryViewer.OperationListener() {
            @Override
            public void onOperation(DirectoryViewer.OperationType operationType, Collection<BaseNode> nodes) {
                onViewerOperation(operationType, nodes);
            }

            @Override
            public void onItemSelected(BaseNode node, boolean selected) {
                // The count is read back from the viewer on every toggle rather than tracked in
                // this class.
                setSelectionCount(viewer.getSelectionSize());
            }
        });
        layout.addView(viewer);
    }

    /**
     * Lists the folder on a task thread, then shows it; an earlier load still running is cancelled.
     */
    private synchronized void load(boolean retainSelection) {
        // Fields are copied into locals before the thread starts, so a later change of folder,
        // order or settings only affects the next load, not this one.
        final ContainerNode directory = this.directory;
        if (directory == null) {
            return;
        }
        // The method is synchronized, so checking and replacing loadThread cannot interleave with
        // another load or with onDispose.
        if (loadThread != null) {
            loadThread.cancel();
        }
        final NodeSorter.SortOrder order = sortOrder;
        final boolean showHidden = settings.isFileShowHidden();
        final boolean foldersFirst = settings.isFileViewFoldersFirst();
        // Usage mode applies only to FolderNode folders; any other container lists without metrics
        // even in usage mode.
        final boolean usage = viewMode == ViewMode.USAGE && directory instanceof FolderNode;
        final UsageMeterView usageMeterView = this.usageMeterView;
        loadThread = new InteractiveTaskThread(activity, DirectoryContentView.class, Strings.FILE_LIST_LOAD_TASK, () -> {
            try {
                directory.invalidate();
                // Document trees (linked, scoped) keep their listing until told to list again.
                directory.reload();
                if (usage) {
                    // Usage mode shows each item's share of the folder: the metrics are computed
                    // first (their progress shows on the placeholder), and the listing (flag 0x10)
                    // attaches them to the children.
                    ((FolderNode) directory).listChildren(activity, false,
                            (message, progress, total) -> handler.post(() -> viewer.setPlaceholderText(message, null)));
                }
                // Flags: 1 create (stat), 2 include hidden, 0x10 attach metrics.
                BaseNode[] nodes = directory.getChildren(activity, 1 | (showHidden ? 2 : 0) | (usage ? 0x10 : 0));
                // Sorting happens on the task thread, so the main thread only receives a ready
                // array.
                NodeSorter.sort(nodes, order.sortMode, order.reverse, foldersFirst);
                // Only when nothing visible was found and hidden items are off does it list again
                // with flag 2 alone, to tell an empty folder from one whose items are all hidden;
                // a folder holding just one hidden item gives hiddenOnly true.
                boolean hiddenOnly = nodes.length == 0 && !showHidden && directory.getChildren(activity, 2).length > 0;
                // The listing and the usage figures are separate posts, so the items appear before
                // the volume is measured.
                handler.post(() -> showItems(nodes, order, hiddenOnly, retainSelection));
                if (usageMeterView != null) {
                    // Creating a storage root measures its volume.
                    directory.create(activity);
                    StatisticsProvider.Statistics statistics = ((StatisticsProvider) directory).getStatistics();
                    // Used space is total minus free; a total of 64 with 24 free gives a meter of
                    // 40 out of 64.
                    handler.post(() -> usageMeterView.setUsage(statistics.total - statistics.free, statistics.total));
                }
            } catch (CancelException e) {
                // Replaced by a newer load.
            } catch (ArchiveException e) {
                // A listing error replaces the content with an error state; nothing is retried.
                handler.post(() -> viewer.setContentError(e));
            }
        });
        loadThread.start();
    }

    private void showItems(BaseNode[] nodes, NodeSorter.SortOrder order, boolean hiddenOnly, boolean retainSelection) {
        // The new array replaces the old one and clears the filter-empty flag, since the viewer is
        // about to show fresh content.
        items = nodes;
        filterEmpty = false;
        if (nodes.length == 0) {
            // An empty listing skips setSortState and setContent entirely; the state tells the
            // viewer whether hidden items exist.
            viewer.setContentEmpty(hiddenOnly ? DirectoryViewer.ContentState.NO_ITEMS_EXCEPT_HIDDEN : DirectoryViewer.ContentState.NO_ITEMS);
        } else {
            viewer.setSortState(order);
            viewer.setContent(directory.getPath(), nodes, retainSelection);
        }
        // Refreshed after every listing so the shown count matches the selection the viewer kept.
        setSelectionCount(viewer.getSelectionSize());
    }

    private void onViewerOperation(DirectoryViewer.OperationType operationType, Collection<BaseNode> nodes) {
        // Single-item operations use only the first node; a null or empty collection gives null.
        BaseNode node = nodes == null || nodes.isEmpty() ? null : nodes.iterator().next();
        switch (operationType) {
            case REFRESH_ALL:
                load(true);
                break;
            case DEFAULT:
                // While selecting, a tap toggles the item instead of opening it.
                if (isSelectionActive()) {
                    viewer.setItemSelected(node, !viewer.isItemSelected(node));
                    setSelectionCount(viewer.getSelectionSize());
                } else {
                    // Folders open in this window, files with their viewer or app.
                    ContentOpener.openPath(activity, this, node, null, true);
                }
                break;
            case SELECT:
                for (BaseNode selected : nodes) {
                    viewer.setItemSelected(selected, true);
                }
                setSelectionCount(viewer.getSelectionSize());
                break;
            case SELECT_BETWEEN:
                // The two ends arrive newest first; every listed item between them is selected.
                List<BaseNode> listed = Arrays.asList(items);
                List<BaseNode> ends = new ArrayList<>(nodes);
                // With items A, B, C, D and ends D then B, from is 3 and to is 1, so B, C and D
                // are selected; if an end is not listed, indexOf gives -1, the minimum is -1 and
                // the i >= 0 test ends the loop at once, selecting nothing.
                int from = listed.indexOf(ends.get(0));
                int to = listed.indexOf(ends.get(1));
                for (int i = Math.min(from, to); i >= 0 && i <= Math.max(from, to); i++) {
                    viewer.setItemSelected(listed.get(i), true);
                }
                setSelectionCount(viewer.getSelectionSize());
                break;
            default:
                // Details, open with and new window go to performItemAction; any other type
                // matches no case there and does nothing.
                performItemAction(operationType, node);
                break;
        }
    }

    private void performItemAction(DirectoryViewer.OperationType operationType, BaseNode node) {
        switch (operationType) {
            case DETAILS:
                // Details open in a separate activity named by class string, carrying the node and
                // the current clipboard as extras.
                Intent intent = new Intent().setClassName(activity, "nextapp.fx.ui.details.DetailsActivity");
                intent.putExtra("nextapp.fx.intent.extra.NODE", node);
                intent.putExtra("nextapp.fx.intent.extra.CLIPBOARD", activity.getClipboardManager().get());
                ActivityLauncher.launch(activity, intent);
                break;
            case OPEN_WITH:
                // Open with applies to files only; any other node is ignored.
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

    /**
     * An empty result of the filter shows the empty state; the next change puts the listing back
     * before filtering it again.
     */
    private void applyFilter(String filterText, SelectionCountListener countListener) {
        // Nothing to filter before the first listing or in an empty folder.
        if (items == null || items.length == 0) {
            return;
        }
        if (filterEmpty) {
            filterEmpty = false;
            // Selection is retained, so items chosen before the filter emptied the view stay
            // selected.
            viewer.setContent(directory.getPath(), items, true);
        }
        // The count callback informs the bar's listener first, then swaps in the empty state when
        // no item matches.
        viewer.applyFilter(filterText, (count, total, selectionOutside) -> {
            if (countListener != null) {
                countListener.onCountChanged(count, total, selectionOutside);
            }
            if (count == 0) {
                filterEmpty = true;
                viewer.setContentEmpty(DirectoryViewer.ContentState.NO_SUPPORTED_ITEMS);
            }
        });
    }

    private void showFilter() {
        // Created lazily and at most once; a second filter request only refocuses the existing
        // bar.
        if (filterBar == null) {
            filterBar = new FilterBar(activity);
            filterBar.setOnFilterUpdateListener(new FilterBar.FilterListener() {
                @Override
                public void onFilterChanged(String filterString, SelectionCountListener listener) {
                    applyFilter(filterString, listener);
                }

                @Override
                public void onClear() {
                    // Clearing removes the bar, nulls the field so the next request builds a new
                    // bar, restores the full listing with a null filter and recomputes insets now
                    // the bar is gone.
                    filterBar.dismissInput();
                    layout.removeView(filterBar);
                    filterBar = null;
                    applyFilter(null, null);
                    applySystemInsets(getSystemInsets());
                }
            });
            // Index 0 puts the bar above the viewer; insets are reapplied so the bar takes the top
            // inset.
            layout.addView(filterBar, 0);
            applySystemInsets(getSystemInsets());
        }
        filterBar.focusFilter();
    }

    /**
     * A choice in a folder with its own order is kept for that folder; elsewhere it becomes the
     * default order.
     */
    private void setSortOrder(NodeSorter.SortMode sortMode, boolean reverse) {
        // Choosing size descending in a folder with its own order rewrites only that folder's
        // entry; in any other folder it becomes the default, stored by ordinal and read back by
        // getDefaultSortOrder.
        sortOrder = NodeSorter.SortOrder.of(sortMode, reverse);
        if (DirectoryOptionStore.getSortOptions(directory) != null) {
            DirectoryOptionStore.setSortOptions(directory, sortOrder);
        } else {
            settings.setFileSortOrder(sortMode.ordinal());
            settings.setFileSortDescending(reverse);
        }
        load(true);
    }

    /**
     * The switch keeps the current order for this folder, or drops the folder's own order.
     */
    private void setFolderSort(boolean folderSort) {
        // Passing null removes the folder's own order. Turning it on needs no reload because the
        // shown order does not change; turning it off reloads with the default.
        DirectoryOptionStore.setSortOptions(directory, folderSort ? sortOrder : null);
        if (!folderSort) {
            sortOrder = getDefaultSortOrder();
            load(true);
        }
    }

    private NodeSorter.SortOrder getDefaultSortOrder() {
        // The stored ordinal maps back through fromOrdinal, matching how setSortOrder saves it.
        return NodeSorter.SortOrder.of(NodeSorter.SortMode.fromOrdinal(settings.getFileSortOrder()), settings.isFileSortDescending());
    }

    private void setViewMode(ViewMode viewMode) {
        // The mode is saved to settings as well as applied here, and the reload recomputes whether
        // usage metrics are needed.
        this.viewMode = viewMode;
        settings.setDirectoryViewerMode(viewMode);
        viewer.setViewMode(viewMode);
        load(true);
    }

    private void newFolder() {
        FolderNameDialog dialog = new FolderNameDialog(activity);
        // New folders go through create with no template and the folder flag set.
        dialog.setOnNameEntered(name -> create(name.toString(), null, true));
        dialog.show();
    }

    private void newFile() {
        NewFileDialog dialog = new NewFileDialog(activity);
        // The name and template chosen in the file dialog go to create with the folder flag clear.
        dialog.setCallback((name, template) -> create(name, template, false));
        dialog.show();
    }

    /**
     * Makes the folder, or the file (empty, or a copy of the office template), on a task thread;
     * an error such as a taken name is shown.
     */
    private void create(String name, OfficeTemplate template, boolean folder) {
        // The folder is captured at call time, so the task works on the folder shown when the name
        // was entered.
        final ContainerNode directory = this.directory;
        new InteractiveTaskThread(activity, DirectoryContentView.class, Strings.createFolderTask, () -> {
            try {
                if (folder) {
                    // Folders are made through getContainer on the captured folder, files by
                    // copying the template into it.
                    directory.getContainer(activity, name, false);
                } else {
                    TemplateCopier.copyTemplate(activity, directory, name, template);
                }
                // Success reloads on the handler's thread; a cancelled task neither reloads nor
                // reports.
                handler.post(() -> load(true));
            } catch (CancelException e) {
                // Ignore.
            } catch (ArchiveException e) {
                handler.post(() -> MessageUtil.showErrorText(activity, e.describe(activity)));
            }
        }).start();
    }

    private void rename(BaseNode node) {
        // Selection mode ends before the dialog opens; the listing reloads when the dialog reports
        // a result.
        exitSelectionMode();
        RenameDialog dialog = new RenameDialog(activity);
        dialog.setFile(node);
        dialog.setRefreshListener(result -> load(true));
        dialog.show();
    }

    /**
     * Hides the items (the user's hidden flag), or shows them again when all of them are hidden.
     */
    private void setHidden(Collection<BaseNode> nodes, boolean hidden) {
        exitSelectionMode();
        // Items that are not Configurable are skipped; the listing reloads either way so the
        // change shows.
        for (BaseNode node : nodes) {
            if (node instanceof Configurable) {
                ((Configurable) node).applyConfig(activity, hidden);
            }
        }
        load(true);
    }

    private void addSortItems(Section section) {
        section.addItem(new SimpleTitleItem(activity.getString(Strings.SORT_HEADER)));
        // Each toggle calls setSortOrder with its mode and direction; the explicit flag is not
        // used.
        ToggleItem.ValueChangeListener<NodeSorter.SortMode> listener = (sortMode, reverse, explicit) -> setSortOrder(sortMode, reverse);
        section.addItem(new ToggleItem<>(activity, activity.getString(Strings.SORT_NAME), "action_sort_name",
                NodeSorter.SortMode.NAME, 1, listener, sortOrder.sortMode, sortOrder.reverse));
        section.addItem(new ToggleItem<>(activity, activity.getString(Strings.SORT_DATE), "action_calendar",
                NodeSorter.SortMode.DATE, 3, listener, sortOrder.sortMode, sortOrder.reverse));
        section.addItem(new ToggleItem<>(activity, activity.getString(Strings.SORT_SIZE), "action_size",
                NodeSorter.SortMode.SIZE, 3, listener, sortOrder.sortMode, sortOrder.reverse));
        section.addItem(new ToggleItem<>(activity, activity.getString(Strings.SORT_KIND), "action_kind",
                NodeSorter.SortMode.KIND, 1, listener, sortOrder.sortMode, sortOrder.reverse));

        SortOptionView sortOptionView = new SortOptionView(activity);
        // The switch starts checked when this folder already has its own stored order.
        sortOptionView.setSort(sortOrder, DirectoryOptionStore.getSortOptions(directory) != null);
        sortOptionView.setListener(new SortOptionView.SortListener() {
            @Override
            public void onPrimaryAction() {
                // The primary action turns folder sort on and checks the switch to match, since
                // setFolderSort does not touch the view.
                setFolderSort(true);
                sortOptionView.setChecked(true);
            }

            @Override
            public void onCheckedChanged(boolean checked) {
                setFolderSort(checked);
            }
        });
        section.addItem(new CustomViewItem() {
            @Override
            public View getView() {
                return sortOptionView;
            }

            @Override
            public boolean isVisible() {
                return true;
            }
        });
    }

    private void addViewItems(Section section, boolean light) {
        section.addItem(new Divider());
        // modes and labels are parallel arrays: index i pairs a mode with its label, so both must
        // keep the same order and length.
        ViewMode[] modes = {ViewMode.LIST, ViewMode.CARD, ViewMode.USAGE, ViewMode.ICON};
        int[] labels = {Strings.viewModeList, Strings.viewModeCard, Strings.viewModeUsage, Strings.viewModeIcon};
        for (int i = 0; i < modes.length; i++) {
            ViewMode mode = modes[i];
            TaggedStateItem item = new TaggedStateItem(activity.getString(labels[i]),
                    ActionIcons.getIconAlt(getResources(), "action_view", light), clicked -> setViewMode(mode));
            item.setTag("viewMode");
            // Only the item for the current mode starts selected.
            item.setSelected(viewMode == mode);
            section.addItem(item);
        }
        section.addItem(new Divider());
        // The item's selected state is flipped before its listener runs.
        TaggedStateItem hiddenItem = new TaggedStateItem(activity.getString(Strings.menuShowHidden),
                ActionIcons.getIconAlt(getResources(), "action_show_hidden", light), clicked -> {
            settings.setFileShowHidden(((TaggedStateItem) clicked).isSelected());
            load(true);
        });
        // The item starts from the saved setting.
        hiddenItem.setSelected(settings.isFileShowHidden());
        section.addItem(hiddenItem);
    }

    @Override
    protected void applySystemInsets(Rect insets) {
        super.applySystemInsets(insets);
        // With the filter bar shown, the bar takes the top inset and the listing starts below it.
        layout.setPadding(0, filterBar == null ? 0 : insets.top, 0, 0);
        viewer.setSystemInsets(filterBar == null ? insets : new Rect(insets.left, 0, insets.right, insets.bottom));
    }

    @Override
    protected boolean exitSelectionMode() {
        // The viewer's selection is cleared before the base class leaves selection mode, so
        // exiting selection also drops the chosen items.
        viewer.clearSelection();
        return super.exitSelectionMode();
    }

    @Override
    protected void onInit() {
        // With no folder in the content item, the viewer shows an error with no exception and no
        // load starts; directory stays null, which later actions check.
        directory = FilePathUtil.findDirectory(getContentModel().getItem());
        if (directory == null) {
            viewer.setContentError(null);
            return;
        }
        // The folder's own stored order wins; the default is used only when none is stored.
        sortOrder = DirectoryOptionStore.getSortOptions(directory);
        if (sortOrder == null) {
            sortOrder = getDefaultSortOrder();
        }
        if (directory instanceof StatisticsProvider && ((StatisticsProvider) directory).isStorageRoot()
                && settings.isFileViewStorageOverview()) {
            // A storage root shows the volume's usage above the listing.
            usageMeterView = new UsageMeterView(activity);
            viewer.setHeaderContent(usageMeterView);
        }
        // The first listing passes false, as there is no earlier selection to keep.
        viewer.schedulePlaceholder();
        load(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A watcher is fetched on resume only for monitored folders with auto refresh on;
        // otherwise watcher stays null from onPause, and onOperationCompleted reloads instead.
        if (directory instanceof Monitored && settings.isFileViewAutoRefresh()) {
            watcher = ((Monitored) directory).getWatcher();
        }
        if (watcher != null) {
            // Changes come in bursts (a copy creates, writes and closes): one reload follows them.
            watcher.addListener((node, changeType, target) -> {
                handler.removeCallbacks(reloadRunnable);
                // Each event cancels the pending reload and posts a new one, so the reload runs
                // 250 ms after the last event; events at 0, 100 and 200 ms give one reload at 450
                // ms.
                handler.postDelayed(reloadRunnable, 250);
            });
            watcher.start();
        }
    }

    /**
     * A folder that no watcher follows (a root shell folder, or auto refresh off) is listed again
     * when an operation ends.
     */
    @Override
    protected void onOperationCompleted(Intent intent) {
        if (watcher == null) {
            load(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The watcher is stopped and dropped while paused, and removing the pending reload keeps a
        // queued reload from running while paused.
        if (watcher != null) {
            watcher.stop();
            watcher = null;
        }
        handler.removeCallbacks(reloadRunnable);
    }

    @Override
    protected synchronized void onDispose() {
        super.onDispose();
        if (loadThread != null) {
            loadThread.cancel();
            loadThread = null;
        }
        // Selection mode is finished on the viewer as the view goes away.
        viewer.finishSelectionMode();
    }

    @Override
    protected void onZoom(int zoomLevel) {
        super.onZoom(zoomLevel);
        // Applies the new zoom to the cells.
        viewer.stopScrolling();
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
                load(true);
            }

            @Override
            public boolean canBookmark() {
                // Bookmarking is offered only for titled folders, matching the branch of bookmark
                // that builds a folder bookmark.
                return directory instanceof Titled;
            }

            @Override
            public void bookmark() {
                DirectoryContentView.this.bookmark(directory);
            }

            @Override
            public boolean hasSearch() {
                return true;
            }

            @Override
            public void search() {
                // Search starts from the current content item with no query filled in.
                SearchNavigator.openWithoutQuery(activity, DirectoryContentView.this, getContentModel().getItem());
            }

            @Override
            public boolean hasFilter() {
                return true;
            }

            @Override
            public void filter() {
                showFilter();
            }

            @Override
            public boolean hasSelection() {
                return true;
            }

            /**
             * True selects every listed item; false starts selection with none selected.
             */
            @Override
            public void setSelected(boolean selected) {
                if (selected && items != null) {
                    viewer.setSelection(Arrays.asList(items));
                } else {
                    viewer.clearSelection();
                }
                setSelectionMode(true);
                setSelectionCount(viewer.getSelectionSize());
            }

            @Override
            protected void populateActions(Section actions, Section overflow, ActionLocation location) {
                // No actions at all when onInit found no folder.
                if (directory == null) {
                    return;
                }
                if (location == ActionLocation.ACTION_BAR_COMPACT) {
                    // A compact action bar has no room for the search and filter buttons: they are offered here.
                    overflow.addItem(new BasicItem(activity.getString(Strings.searchLabel),
                            ActionIcons.getIconAlt(resources, "action_search", backgroundLight), clicked -> search()));
                    overflow.addItem(new BasicItem(activity.getString(Strings.filterLabel),
                            ActionIcons.getIconAlt(resources, "action_filter", backgroundLight), clicked -> showFilter()));
                }
                overflow.addItem(new BasicItem(activity.getString(Strings.newFolder),
                        ActionIcons.getIconAlt(resources, "action_folder_new", backgroundLight), clicked -> newFolder()));
                overflow.addItem(new BasicItem(activity.getString(Strings.menuNewFile),
                        ActionIcons.getIconAlt(resources, "action_new", backgroundLight), clicked -> newFile()));
                // Media scan is offered only for FileDirectoryCatalog folders, the type the scan
                // task takes.
                if (directory instanceof FileDirectoryCatalog) {
                    // A media scan of this folder: missing files are scanned, rows of removed ones deleted.
                    overflow.addItem(new BasicItem(activity.getString(Strings.MEDIA_SCAN_TITLE), null, clicked ->
                            OperationRegistry.launchOperation(activity, MediaScanHelper.createScanTask(activity, (FileDirectoryCatalog) directory), false)));
                }
                // Sort and view sections go last, after the creation actions.
                addSortItems(overflow);
                addViewItems(overflow, backgroundLight);
            }
        };
    }

    @Override
    public boolean accepts(ParcelableEntryList entryList) {
        // Any entry list is accepted as long as a folder is loaded; the entries themselves are not
        // checked.
        return directory != null;
    }

    @Override
    public ContainerNode getDirectory() {
        return directory;
    }

    /**
     * Pasting moves what was cut and copies what was copied.
     */
    @Override
    public boolean isMove() {
        Clipboard<?> clipboard = activity.getClipboardManager().get();
        // No clipboard means not a move.
        return clipboard != null && !clipboard.copy;
    }

    /**
     * Cut (1), copy (2) and delete (4) act on the selection; details (0x20), open with (0x40) and
     * new window (0x80) on a single selected item.
     */
    @Override
    public int getSelectionActions() {
        // The value is 231 (1 + 2 + 4 + 32 + 64 + 128), one bit per action handled in
        // setSelectionActions.
        return 1 | 2 | 4 | 0x20 | 0x40 | 0x80;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void setSelectionActions(int actions) {
        // The selection is copied first, so later changes to the viewer's selection do not alter
        // the list acted on; an empty selection does nothing.
        Collection<BaseNode> selection = new ArrayList<>(viewer.getSelection());
        if (selection.isEmpty()) {
            return;
        }
        // The value must be exactly one action: a combined value matches no case and nothing
        // happens.
        switch (actions) {
            case 1:
            case 2:
                // The flag is true only for copy (2); cut passes false.
                activity.getClipboardManager().set(new ParcelableEntryList(selection, actions == 2));
                exitSelectionMode();
                break;
            case 4:
                // Delete shows the trash dialog after starting its size calculation; selection
                // mode is left as it is here.
                TrashAction trashAction = new TrashAction(activity);
                trashAction.setItems(selection);
                trashAction.startSizeCalculation();
                trashAction.show();
                break;
            case 0x20:
                // Single-item actions use only the first selected item.
                performItemAction(DirectoryViewer.OperationType.DETAILS, selection.iterator().next());
                break;
            case 0x40:
                performItemAction(DirectoryViewer.OperationType.OPEN_WITH, selection.iterator().next());
                break;
            case 0x80:
                performItemAction(DirectoryViewer.OperationType.OPEN_IN_NEW_WINDOW, selection.iterator().next());
                break;
        }
    }

    /**
     * The selection's menu: rename (one item), hide, bookmark (one item), share, and packing the selected
     * items into an archive in this folder (ArchiveActivity answers result code 9 with its
     * operation, which the explorer reads under request 1005); in a root shell folder, a link to
     * the one selected item (CreateLinkDialog).
     */
    @Override
    public void setSelectionListener(Section section) {
        // The menu captures the selection as it is now; the entries below act on this copy.
        Collection<BaseNode> selection = new ArrayList<>(viewer.getSelection());
        if (selection.size() == 1) {
            section.addItem(new BasicItem(activity.getString(Strings.menuRename), null, clicked -> rename(selection.iterator().next())));
        }
        boolean hidden = false;
        for (BaseNode node : selection) {
            // hide ends true if any item is not marked hidden or not Configurable; only when every
            // item is marked hidden is unhide offered, so one hidden and one visible file gives
            // Hide.
            hidden |= !(node instanceof Configurable && ((Configurable) node).isMarkedHidden());
        }
        final boolean hide = hidden;
        section.addItem(new BasicItem(activity.getString(hide ? Strings.menuHide : Strings.menuUnhide), null,
                clicked -> setHidden(selection, hide)));
        section.addItem(new BasicItem(activity.getString(Strings.bookmarkLabel),
                ActionIcons.getIconAlt(getResources(), "action_bookmark", ui.light), clicked -> {
            // The bookmark entry is always listed but acts only when exactly one item is selected.
            if (selection.size() == 1) {
                bookmark(selection.iterator().next());
            }
        }));
        section.addItem(new BasicItem(activity.getString(Strings.ACTION_SHARE),
                ActionIcons.getIconAlt(getResources(), "action_share", ui.light), clicked -> ShareDialog.showShareDialog(activity, selection)));
        section.addItem(new BasicItem(activity.getString(Strings.createArchive),
                ActionIcons.getIconAlt(getResources(), "action_archive", ui.light), clicked -> {
            Intent intent = new Intent().setClassName(activity, "nextapp.fx.ui.dir.ArchiveActivity");
            // The archive entry reads the viewer's selection at click time and passes it through
            // ListTransfer by id, with this folder as the target.
            intent.putExtra("nextapp.fx.intent.extra.EXTRA_NODES_LTS_ID", ListTransfer.put(viewer.getSelection()));
            intent.putExtra("nextapp.fx.intent.extra.TARGET_CONTAINER", directory);
            ActivityLauncher.startForResult(activity, intent, 1005);
            exitSelectionMode();
        }));
        // Links are offered only in shell folders with exactly one item, and that item is cast to
        // ShellNode.
        if (directory instanceof ShellDirectory && selection.size() == 1) {
            section.addItem(new BasicItem(activity.getString(Strings.create_link_header), null,
                    clicked -> CreateLinkDialog.showDialog(activity, (ShellNode) selection.iterator().next(), link -> load(true))));
        }
    }

    /**
     * A folder gets a new bookmark, named after it, in the bookmark dialog (which saves it or pins
     * it to the launcher); a file gets a launcher shortcut in the file shortcut dialog.
     */
    private void bookmark(BaseNode node) {
        // File catalog entries go to the file action dialog; other nodes must be both a container
        // and titled to get a folder bookmark, and anything else does nothing.
        if (node instanceof FileEntryCatalog) {
            FileActionDialog.showFor(activity, (FileEntryCatalog) node);
        } else if (node instanceof ContainerNode && node instanceof Titled) {
            bookmarks.Bookmark bookmark = new bookmarks.Bookmark(bookmarks.Bookmark.LocationType.LOCAL);
            // The bookmark's path is the node's name and its subtitle the node's title.
            bookmark.setPath(node.getName());
            bookmark.setSubtitle(((Titled) node).getTitle());
            bookmark.setLabel("folder_bookmark");
            LocationEditDialog.show2(activity, bookmark);
        }
    }
}
