/*
 * Shows one usage pie for each local storage catalog, a color legend with the totals, and two tool
 * entries that open duplicate-file and large-file listings. Building the view lays out the grids
 * and draws placeholder pies. onInit and the menu's refresh then start a scan that updates the
 * file index and queries per-catalog content metrics. The scan posts each pie and the legend back
 * through a Handler. Only one scan is tracked at a time: starting a scan cancels the previous one,
 * and disposing the view cancels the current one.
 */
package nextapp.fx.ui.clean;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.core.CatalogIds;
import app.core2.Preferences;
import app.dirlist.CatalogFactory;
import app.error.ArchiveException;
import app.error.FilePath;
import app.res.ColorIds;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import error.MediaException;

import node.ContainerNode;
import node.Titled;

import ui.action.ActionSelectorView;
import ui.meter.BarChartView2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.fx.db.file.ContentMetrics;
import nextapp.fx.db.file.DuplicateFileLoader;
import nextapp.fx.db.file.FileIndexDatabase;
import nextapp.fx.db.file.IndexManager;
import nextapp.fx.ui.content.AbstractContentManager;
import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.ContentRequest;
import nextapp.fx.ui.content.MenuContributions;
import nextapp.fx.ui.content.WindowModel;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.search.SearchProgressReporter;
import nextapp.fx.ui.widget.ProgressHeaderView;
import nextapp.fx.ui.widget.SectionLayout;
import nextapp.xf.dir.LocalCatalog;

public class CleanHomeContentView extends AbstractContentView {

    /**
     * Registers this view for paths whose last element is the clean-home catalog id; accepts()
     * takes any specific object.
     */
    public static class Manager extends AbstractContentManager {
        @Override
        public String getTitle(ContentActivity activity, Object specific) {
            return "action_delete";
        }

        @Override
        public boolean accepts(Object specific) {
            return true;
        }

        @Override
        public String getContentTitle(ContentActivity activity, ContentRequest request, WindowModel windowModel) {
            return null;
        }

        @Override
        public String getSummary(ContentActivity activity, ContentRequest request) {
            return activity.getString(Strings.cleanHomeTitle);
        }

        @Override
        public String getDisplayName(ContentActivity activity, Object specific) {
            return activity.getString(Strings.cleanHomeTitle);
        }

        @Override
        public String getDetail(ContentActivity activity, ContentRequest request) {
            return "cleaning_tools";
        }

        @Override
        public boolean isPathSupported(FilePath filePath) {
            // Only the final path element is compared, so any parent path ending in the clean-home
            // id matches.
            return CatalogIds.cleanHomeCatalog.equals(filePath.last());
        }

        @Override
        public AbstractContentView createView(ContentActivity activity) {
            return new CleanHomeContentView(activity);
        }
    }

    private final Handler handler;
    private final ProgressHeaderView progressView;
    private final SectionLayout actionGrid;
    private final BarChartView2 legend;
    private final SearchProgressReporter progressController;
    private final Resources resources;
    private final int[] pieColors;
    private final SectionLayout pieGrid;
    private final List<LocalCatalog> catalogs;
    /**
     * Fixed once the constructor ends and read from the scan thread to find the pie for each
     * catalog.
     */
    private final Map<LocalCatalog, UsagePie> usagePies;

    /**
     * Guarded by the synchronized cancelScan and startScan; it keeps its reference after a scan
     * finishes.
     */
    private TaskThread scanTask;

    public CleanHomeContentView(final ContentActivity activity) {
        super(activity);
        this.resources = getResources();
        // The catalog list is read once here, so storage mounted later does not appear until a new
        // view is built.
        this.catalogs = CatalogFactory.getCatalogs(activity, false, false);
        // A no-argument Handler binds to the constructing thread's Looper, so posted view updates
        // run on that thread and not on the scan thread.
        handler = new Handler();

        setZoomEnabled(true);
        setZoomPersistence(Preferences.ZoomSetting.CLEAN_HOME);

        // This order (text, image, audio, video, other, free, used) must match attrNames and every
        // sizes array, since slices, legend names and colors are matched by index.
        int[] attrIds = new int[]{
                ColorIds.colorText,
                ColorIds.colorImage,
                ColorIds.colorAudio,
                ColorIds.colorVideo,
                ColorIds.colorOther,
                ColorIds.colorFree,
                ColorIds.colorUsed,
        };

        pieColors = new int[attrIds.length];
        for (int i = 0; i < attrIds.length; i++) {
            pieColors[i] = resources.getColor(attrIds[i]);
        }

        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        setMainView(mainLayout);

        ScrollView scrollView = ui.createScrollView(ThemeBuilder.Surface.CONTENT);
        scrollView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        mainLayout.addView(scrollView);

        LinearLayout systemInsetLayout = new LinearLayout(activity);
        setSystemInsetsView(systemInsetLayout);
        systemInsetLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(systemInsetLayout);

        pieGrid = new SectionLayout(activity);
        pieGrid.setPadding(ui.baseSize / 2, ui.baseSize / 4, ui.baseSize / 2, ui.baseSize / 4);
        pieGrid.setViewZoom(viewZoom);
        // Two columns only when there are at least two catalogs; a single pie gets the full width.
        pieGrid.setMaximumColumns(catalogs.size() > 1 ? 2 : 1);
        systemInsetLayout.addView(pieGrid);

        pieGrid.addHeaderResource(Strings.storageHeader);

        Map<LocalCatalog, UsagePie> usagePiesMap = new HashMap<>();
        for (final LocalCatalog catalog : catalogs) {
            final UsagePie usagePie = new UsagePie(activity);
            // Placeholder values until the scan reports: the 1000 in the "used" slot makes that
            // slice fill almost the whole pie.
            usagePie.updateValues(new float[]{1f, 1f, 1f, 1f, 1f, 1f, 1000}, pieColors);
            usagePie.setFocusable(true);
            usagePie.setBackground(ui.getSubtleDrawable(ThemeBuilder.Surface.CONTENT));
            usagePie.setCatalog(catalog);
            // Clicking a pie opens that catalog's root path.
            usagePie.setOnClickListener(view -> CleanHomeContentView.this.openCatalog(catalog, view));
            pieGrid.addItem(usagePie);
            usagePiesMap.put(catalog, usagePie);
        }
        usagePies = Collections.unmodifiableMap(usagePiesMap);

        pieGrid.addSectionBreak();

        actionGrid = new SectionLayout(activity);
        // A separate focus group keeps the tool entries in their own focus traversal, apart from
        // the pie grid.
        actionGrid.setFocusGroupId(1);
        actionGrid.setPadding(ui.baseSize / 2, 0, ui.baseSize / 2, ui.baseSize / 4);
        actionGrid.setViewZoom(viewZoom);
        actionGrid.setMaximumColumns(1);
        systemInsetLayout.addView(actionGrid);

        LinearLayout legendContainer = new LinearLayout(activity);
        legendContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        actionGrid.addItem(legendContainer);

        legend = new BarChartView2(activity);
        legend.setTextColor(ui.contentLight ? Color.BLACK : Color.WHITE);
        legend.setMargin(ui.spacing / 3);
        legend.setColumnSpacing(ui.spacing);
        legend.setTextSize(11f);
        legend.setColumnCount(2);
        String[] attrNames = new String[]{
                activity.getString(Strings.usageText),
                activity.getString(Strings.usageImage),
                activity.getString(Strings.usageAudio),
                activity.getString(Strings.usageVideo),
                activity.getString(Strings.usageOther),
                activity.getString(Strings.usageFree, ""),
                activity.getString(Strings.usageUsed, ""),
        };
        legend.setColors(pieColors);
        legend.setNames(attrNames);
        LinearLayout.LayoutParams legendLayoutParams = ViewUtil.linearLayoutParams(false, false);
        legendLayoutParams.bottomMargin = (ui.spacing * 3) / 2;
        legend.setLayoutParams(legendLayoutParams);
        legendContainer.addView(legend);

        actionGrid.addHeaderResource(Strings.toolsHeader);

        ActionSelectorView duplicatesActionSelector = new ActionSelectorView(activity);
        duplicatesActionSelector.setBackgroundLight(ui.contentLight);
        duplicatesActionSelector.setTitle(Strings.findDuplicatesTitle);
        duplicatesActionSelector.setDescription(Strings.findDuplicatesDescription);
        duplicatesActionSelector.setIcon(ItemIcons.getFlaggedIcon(resources, "find_duplicate", ui.contentLight));
        duplicatesActionSelector.setOnClickListener(view -> CleanHomeContentView.this.openDuplicates(view));
        actionGrid.addItem(duplicatesActionSelector);

        ActionSelectorView largeFilesActionSelector = new ActionSelectorView(activity);
        largeFilesActionSelector.setBackgroundLight(ui.contentLight);
        largeFilesActionSelector.setTitle(Strings.largeFilesTitle);
        largeFilesActionSelector.setDescription(Strings.largeFilesDescription);
        largeFilesActionSelector.setIcon(ItemIcons.getFlaggedIcon(resources, "large_files", ui.contentLight));
        largeFilesActionSelector.setOnClickListener(view -> CleanHomeContentView.this.openLargeFiles(view));
        actionGrid.addItem(largeFilesActionSelector);

        progressView = new ProgressHeaderView(activity);
        // Added after the weighted scroll view, so the progress header sits below the scrolling
        // content at the bottom of the layout.
        mainLayout.addView(progressView);

        progressController = new SearchProgressReporter(progressView);

        // Pressing down from the pies moves focus to the first tool entry.
        pieGrid.setItemNextFocusDownId(actionGrid.getFirstFocusId());

        ui.enableLayoutTransitions(this);
    }

    private void openLargeFiles(View view) {
        openPath(new FilePath(getContentModel().getItem(), new Object[]{CatalogIds.cleanLargeFileCatalog}));
    }

    private void doRefresh() {
        startScan();
    }

    private void updateZoom() {
        pieGrid.applyZoom();
        actionGrid.applyZoom();
    }

    /**
     * Synchronized with startScan so a cancel and a new start cannot interleave on scanTask.
     */
    private synchronized void cancelScan() {
        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }
    }

    private synchronized void startScan() {
        // Any running scan is cancelled first, so overlapping refreshes never leave two tracked
        // scans writing to the same pies.
        cancelScan();

        progressView.setVisibility(View.VISIBLE);

        scanTask = new TaskThread(CleanHomeContentView.class, resources.getString(Strings.scanTaskName)) {
            // The event type is ignored; every event is shown with the same indexing-progress
            // message.
            private void reportProgress(IndexManager.ProgressListener.EventType eventType, String path, int progress, int max) {
                progressController.report(Strings.indexingProgress, path, progress, max);
            }

            private void animate(UsagePie usagePie, float[] values) {
                usagePie.animateValues(values, 1000L);
            }

            private void updateUsagePie(boolean animated, UsagePie usagePie, long totalSize, float[] sizes) {
                // Only the first scan shown animates; later refreshes replace the values directly.
                if (animated) {
                    // Start from a nearly empty pie, then animate to the measured values.
                    float[] zeroSizes = new float[]{1, 1, 1, 1, 1, 1, totalSize};
                    usagePie.updateValues(zeroSizes, pieColors);
                    // The 200 ms delay lets the reset pie draw before the 1000 ms animation to the
                    // real sizes starts.
                    handler.postDelayed(() -> animate(usagePie, sizes), 200);
                } else {
                    usagePie.updateValues(sizes, pieColors);
                }
            }

            private void updateLegend(float[] sizes) {
                legend.setValues(sizes);
            }

            private void hideProgress() {
                progressView.setVisibility(View.GONE);
            }

            @Override
            protected void runBody() {
                FileIndexDatabase indexDatabase = null;
                FileIndexDatabase.Connection indexConnection = null;
                try {
                    indexDatabase = new FileIndexDatabase(activity);
                    IndexManager indexManager = new IndexManager(activity, indexDatabase);
                    indexManager.setListener((eventType, path, progress, max) ->
                            reportProgress(eventType, path, progress, max));
                    // The index is brought up to date before any metrics are queried, so the
                    // duplicate statistics below read current data.
                    indexConnection = indexDatabase.openConnection(true);
                    indexManager.updateAllIndices(indexConnection);
                    // Animate only the first time this content is shown.
                    boolean animate = false;
                    // The "animated" marker in the content model makes only the first scan for
                    // this model animate; refreshes and later scans find it set.
                    if (ui.settings.isAnimation() && (getContentModel().getString("animated") == null)) {
                        animate = true;
                    }
                    if (animate) {
                        getContentModel().putString("animated", "1");
                    }
                    long totalTextSize = 0, totalImageSize = 0, totalAudioSize = 0,
                            totalVideoSize = 0, totalOtherSize = 0, totalFreeSpace = 0, totalBusySpace = 0;
                    for (LocalCatalog catalog : catalogs) {
                        try {
                            // Failure to measure a catalog skips it, leaving its pie at earlier
                            // values and keeping it out of the legend totals.
                            catalog.calculateSize(activity);
                        } catch (ArchiveException e) {
                            Log.w("nextapp.fx", "Failed to stat catalog: " + catalog, e);
                            continue;
                        }

                        ContainerNode rootNode = null;
                        try {
                            // A root that cannot be resolved, or one without a title, is skipped
                            // silently; the title is the key for the metrics query.
                            rootNode = catalog.resolveNode(catalog.getRootPath());
                        } catch (ArchiveException e) {
                            continue;
                        }
                        if (!(rootNode instanceof Titled)) {
                            continue;
                        }
                        ContentMetrics metrics = DuplicateFileLoader.queryDuplicateStats(activity, indexDatabase, indexConnection, ((Titled) rootNode).getTitle());
                        UsagePie usagePie = usagePies.get(catalog);

                        if (usagePie != null) {
                            long textSize = metrics.getTextSize();
                            totalTextSize += textSize;
                            long imageSize = metrics.getImageSize();
                            totalImageSize += imageSize;
                            long audioSize = metrics.getAudioSize();
                            totalAudioSize += audioSize;
                            long videoSize = metrics.getVideoSize();
                            totalVideoSize += videoSize;
                            long otherSize = metrics.getOtherSize();
                            totalOtherSize += otherSize;
                            // Used space counts everything not free on the filesystem, whatever
                            // file type it is.
                            long fsUsed = catalog.getSize() - catalog.getFreeBytes();
                            totalBusySpace += fsUsed;
                            // Free space here is the filesystem's free bytes minus the categorized
                            // sizes. Example: size 100, free 40, text 5, image 10, rest 0 gives
                            // fsUsed 60 and freeSpace 25, and the seven slices 5+10+0+0+0+25+60
                            // add back up to 100.
                            long freeSpace = catalog.getSize() - fsUsed - textSize - imageSize - audioSize - videoSize - otherSize;
                            totalFreeSpace += freeSpace;
                            float[] sizes = new float[]{textSize, imageSize, audioSize, videoSize, otherSize, freeSpace, fsUsed};
                            // The flag is copied into an effectively final local so the lambda can
                            // capture it.
                            boolean finalAnimate = animate;
                            // Pie updates are posted to the Handler's thread; the scan thread
                            // never touches views.
                            handler.post(() -> updateUsagePie(finalAnimate, usagePie, fsUsed, sizes));
                        }
                    }
                    float[] totalSizes = new float[]{totalTextSize, totalImageSize, totalAudioSize,
                            totalVideoSize, totalOtherSize, totalFreeSpace, totalBusySpace};
                    // The legend shows sums over the catalogs that were measured and had a pie.
                    handler.post(() -> updateLegend(totalSizes));
                } catch (CancelException e) {
                    // Scan was cancelled.
                } catch (MediaException e) {
                    Log.d("nextapp.fx", "Failed to retrieve content metrics.", e);
                } finally {
                    // The connection is ended only if both the database and the connection were
                    // opened; a failure before openConnection leaves nothing to end.
                    if (indexDatabase != null && indexConnection != null) {
                        indexDatabase.endConnection(indexConnection, true);
                    }

                    // The progress header is hidden on every exit path, including cancellation and
                    // errors.
                    handler.post(this::hideProgress);
                }
            }
        };

        scanTask.start();
    }

    private void openCatalog(LocalCatalog catalog, View view) {
        // Opens the catalog's root path under the current item, the same root used for its
        // metrics.
        openPath(new FilePath(getContentModel().getItem(), catalog.getRootPath()));
    }

    private void openDuplicates(View view) {
        // Opens a child path made of the current item plus the duplicate-catalog id.
        openPath(new FilePath(getContentModel().getItem(), new Object[]{CatalogIds.cleanDuplicateCatalog}));
    }

    @Override
    protected void applySystemInsets(Rect insets) {
        super.applySystemInsets(insets);
        // The bottom progress header takes the left, right and bottom insets as margins so it
        // stays clear of system bars; the top inset is not applied here.
        progressView.setLayoutParams(ViewUtil.linearLayoutParamsMargins(true, insets.left, 0, insets.right, insets.bottom));
    }

    @Override
    protected MenuContributions getMenuContributions() {
        return new MenuContributions(activity) {
            @Override
            public void onRefresh() {
                // Refresh restarts the whole scan, including re-indexing.
                doRefresh();
            }

            @Override
            public boolean isRefreshAvailable() {
                return true;
            }
        };
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        // Cancels the scan so it stops when the view is disposed; updates already posted can still
        // run.
        cancelScan();
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The first scan starts when the view is initialized, not when it is constructed.
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        storeFocusId();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no stored focus id, focus is locked onto the pie grid; otherwise both grids get the
        // stored id so whichever holds that view restores it.
        int focusId = loadFocusId();
        if (focusId == View.NO_ID) {
            pieGrid.lockFocus();
        } else {
            pieGrid.unlockFocus(focusId);
            actionGrid.unlockFocus(focusId);
        }
    }

    @Override
    protected void onZoom(int zoomLevel) {
        super.onZoom(zoomLevel);
        // Both grids re-apply the zoom, since each was given the shared viewZoom in the
        // constructor.
        updateZoom();
    }
}
