/*
 * Shows the result of a duplicate-file scan as a scrolling list of groups, and sends the checked
 * copies to a trash action. The constructor builds the views and starts a background scan on a
 * TaskThread. While the scan runs, a progress layout shows header stats and a progress panel fed
 * by ScanProgressListener. When the finder returns, the group list is posted to the main thread
 * and swapped in together with the delete button. Each group card expands into one checkbox per
 * copy. The selectedPaths set is shared: checkboxes add and remove paths, cards read it before
 * collapsing, and the delete button reads it to build the trash list.
 */
package nextapp.fx.ui.clean;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cardview.CardViewBase;

import app.dirlist.CatalogFactory;

import app.card.CircleProgressView;
import app.card.IconTextCard;

import app.core.CatalogIds;

import app.core3.ObjectUtils;

import app.launch.ActivityLauncher;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import node.BaseNode;
import node.FileNode;

import app.ui.dialog2.ContentOpener;
import app.ui.dialog2.OpenWithDialog;

import app.core2.Preferences;

import app.preview.PreviewLoader;
import app.preview.ItemIconResolver;
import app.preview.ItemThumbnailDispatcher;
import app.preview.PreviewTarget;
import app.preview.ThumbnailCache;

import app.render.RenderCallback;
import app.render.RenderWorker;

import app.res.ColorIds;
import app.res.Attrs;
import app.res.Strings;

import app.error.ArchiveException;
import app.error.FilePath;

import app.task.CancelException;
import app.task.TaskThread;

import app.text.TextFormat;

import app.ui.layout.ThemeBuilder;

import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import nextapp.fx.db.file.DuplicateGroup;
import nextapp.fx.db.file.DuplicateFileFinder;
import nextapp.fx.ui.content.AbstractContentManager;
import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.ContentRequest;
import nextapp.fx.ui.content.MenuContributions;
import nextapp.fx.ui.content.WindowModel;
import nextapp.fx.ui.dir.TrashAction;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.search.SearchProgressReporter;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageUtil;
import nextapp.fx.ui.widget.ProgressHeaderView;
import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataGridView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DuplicateContentView extends AbstractContentView {

    /**
     * Registers this view with the content system. It never accepts a saved state object, and it
     * claims a path only when the path's last segment equals the duplicate-catalog id.
     */
    public static class Manager extends AbstractContentManager {
        @Override
        public boolean accepts(Object state) {
            return false;
        }

        @Override
        public boolean isPathSupported(FilePath path) {
            // Only the final segment is compared, so any parent segments in the path are ignored.
            if (!CatalogIds.cleanDuplicateCatalog.equals(path.last())) return false;
            return true;
        }

        @Override
        public AbstractContentView createView(ContentActivity activity) {
            return new DuplicateContentView(activity);
        }

        @Override
        public String getDetail(ContentActivity activity, ContentRequest contentRequest) {
            // getDetail and getTitle return fixed literal strings, while getDisplayName and
            // getSummary look their text up from string resources.
            return "find_duplicate";
        }

        @Override
        public String getTitle(ContentActivity activity, Object groupId) {
            return "action_find_duplicate";
        }

        @Override
        public String getDisplayName(ContentActivity activity, Object groupId) {
            return activity.getString(Strings.duplicate_title);
        }

        @Override
        public String getSummary(ContentActivity activity, ContentRequest contentRequest) {
            return activity.getString(Strings.duplicate_title);
        }

        @Override
        public String getContentTitle(ContentActivity contentActivity, ContentRequest contentRequest, WindowModel windowModel) {
            return null;
        }
    }

    /**
     * Adds a refresh entry to the activity menu; choosing it reruns the whole scan through
     * doRefresh.
     */
    private class DuplicateMenuContributions extends MenuContributions {
        private DuplicateMenuContributions() {
            super(DuplicateContentView.this.activity);
        }

        @Override
        public boolean isRefreshAvailable() {
            return true;
        }

        @Override
        public void onRefresh() {
            doRefresh();
        }
    }

    /**
     * Single-column grid of DuplicateGroup cells with a UsageStatsView header above them. Cells
     * hold no expanded state of their own; it lives in expandedNodes, so a cell rebound to a group
     * restores whether that group was open.
     */
    private class ContentDataView extends DataGridView<DuplicateGroup> {
        /**
         * Keyed by group object and read in FileGroupItemView.setValue, so the open or closed
         * state follows the group rather than the cell showing it.
         */
        private final Set<DuplicateGroup> expandedNodes;
        /**
         * Worker that receives the PreviewLoaders handed to cells through setSource and runs them
         * through itemCallback.
         */
        private final RenderWorker<PreviewLoader, FileGroupItemView> selectionHelper;
        /**
         * Header shown above the list; it is marked complete and gets its numbers from the
         * progress listener each time setItems runs.
         */
        private final UsageStatsView groupHeaderInfo;
        /**
         * render calls load on the loader; cancelRender applies the loader's result to the target
         * item view.
         */
        private final RenderCallback<PreviewLoader,FileGroupItemView> itemCallback = new RenderCallback<PreviewLoader,FileGroupItemView>() {
            @Override
            public void render(PreviewLoader renderer, FileGroupItemView itemView) {
                renderer.load();
            }
            @Override
            public void cancelRender(PreviewLoader renderer, FileGroupItemView itemView) {
                renderer.apply(itemView);
            }
        };

        private ContentDataView() {
            super(activity, null, Attrs.dataGridViewStyle);
            DuplicateContentView.this.ui.applyScrollHandleColor(this);
            setColumns(1);
            expandedNodes = new HashSet<DuplicateGroup>();
            groupHeaderInfo = new UsageStatsView(activity);
            groupHeaderInfo.setComplete(true);
            // Field initializers run before the constructor body, so itemCallback is already set
            // when it is passed to the worker here.
            this.selectionHelper = new RenderWorker<>(this.itemCallback);
        }

        /**
         * Cell renderer over a fixed list of groups; bindCell indexes straight into that list, so
         * each index it receives must be below getCount(), the list size.
         */
        private class FileListAdapter implements CellRenderer<DuplicateGroup> {
            private final List<DuplicateGroup> files;

            private FileListAdapter(List<DuplicateGroup> files) {
                this.files = files;
            }

            /**
             * Nothing to release here: per-cell state lives in the cells and in expandedNodes.
             */
            @Override
            public void clear() {
            }

            @Override
            public CellView<DuplicateGroup> getCellView() {
                // Each call builds a new FileGroupItemView; bindCell later fills it with a group.
                return new FileGroupItemView();
            }

            @Override
            public void bindCell(int index, CellView<DuplicateGroup> cellView) {
                FileGroupItemView fileItemView = (FileGroupItemView) cellView;
                fileItemView.setValue(files.get(index));
            }

            @Override
            public int getCount() {
                return files.size();
            }
        }

        /**
         * One list cell: a card holding the title, a SummaryView and an expand carat, over a
         * details card that holds one PathCheckBox per copy. As a PreviewTarget it receives
         * thumbnails. node is the group's first file, used both as the icon source and to match
         * results that arrive late.
         */
        private class FileGroupItemView extends CellView<DuplicateGroup> implements PreviewTarget {
            private final SummaryView summary;
            private final IconTextCard itemView;
            private final LinearLayout detailsContainer;
            private final ImageView expandIndicator;
            /**
             * Null when the group is empty or the first path could not be resolved;
             * applyIconIfCurrent compares incoming results against it.
             */
            private FileNode node;
            /**
             * Set by setDrawable and cleared by setIcon just before it posts. A posted result is
             * dropped if some other image was drawn in the meantime.
             */
            private boolean iconSet = false;

            private FileGroupItemView() {
                super(activity);
                setFocusable(false);
                LinearLayout outerLayout = new LinearLayout(activity);
                outerLayout.setClipToPadding(false);
                outerLayout.setClipChildren(false);
                outerLayout.setOrientation(LinearLayout.VERTICAL);
                // Horizontal padding is one baseSize and vertical padding is an eighth of it; with
                // a baseSize of 48, that is 48 left and right and 6 top and bottom.
                outerLayout.setPadding(ui.baseSize, ui.baseSize / 8, ui.baseSize, ui.baseSize / 8);
                addView(outerLayout);

                itemView = ui.createCard(ThemeBuilder.Surface.CONTENT);
                itemView.setFocusable(true);
                outerLayout.addView(itemView);

                summary = new SummaryView();
                LinearLayout.LayoutParams summaryParams = ViewUtil.linearLayoutParams(false, false);
                summaryParams.leftMargin = summaryParams.rightMargin = ui.spacing / 2;
                itemView.addTextColumnView(summary);

                expandIndicator = new ImageView(activity);
                expandIndicator.setImageDrawable(ActionIcons.getIconAlt(resources, "action_carat_down", ui.contentLight));
                itemView.addIconRowView(expandIndicator);

                CardViewBase detailsCard = new CardViewBase(activity);
                ui.styleToolbarCard(detailsCard, ThemeBuilder.Surface.CONTENT);

                detailsCard.setLayoutParams(ViewUtil.linearLayoutParamsMargins(true, ui.spacing * 3, ui.baseSize / 12, ui.spacing / 2, 0));
                outerLayout.addView(detailsCard);

                detailsContainer = new LinearLayout(activity);
                detailsContainer.setOrientation(LinearLayout.VERTICAL);
                // Starts hidden. The checkboxes are built lazily the first time the group is
                // expanded.
                detailsContainer.setVisibility(View.GONE);
                detailsCard.addView(detailsContainer);

                // A tap on the card expands or collapses the list of copies below it.
                itemView.setOnClickListener(v -> toggleDetails(v));
            }

            /**
             * Flips the details between shown and hidden. If any member path is in selectedPaths,
             * nothing changes in either direction, so checked boxes are never hidden.
             */
            private void toggleDetails(View v) {
                DuplicateGroup file = this.getValue();
                if (file == null) return;
                int fileCount = file.getFileCount();
                boolean toggle = true;
                // A group stays expanded while any of its files is selected.
                for (int i = 0; i < fileCount; i++) {
                    DuplicateGroup.FileEntry member = file.getFile(i);
                    if (selectedPaths.contains(member.path)) {
                        toggle = false;
                    }
                }
                if (toggle) {
                    // GONE means the group is currently collapsed, so the new state is visible;
                    // for example, a collapsed group gives true and opens.
                    boolean newVisibility = detailsContainer.getVisibility() == View.GONE;
                    setDetailsVisible(newVisibility);
                }
            }

            /**
             * Records the state in expandedNodes and swaps the carat between up (open) and down
             * (closed). Checkboxes are created only when the container is empty, so reopening the
             * same group reuses its boxes.
             */
            private void setDetailsVisible(boolean visible) {
                DuplicateGroup file = this.getValue();
                if (file == null) return;
                if (visible) {
                    expandedNodes.add(getValue());
                    if (detailsContainer.getChildCount() == 0) {
                        int fileCount = file.getFileCount();
                        for (int i = 0; i < fileCount; i++) {
                            DuplicateGroup.FileEntry member = file.getFile(i);
                            // Each PathCheckBox reads selectedPaths when it is built, so a rebuilt
                            // box comes back with its earlier checked state.
                            PathCheckBox pathCheckBox = new PathCheckBox(file, member.path);
                            pathCheckBox.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
                            detailsContainer.addView(pathCheckBox);
                        }
                    }
                    detailsContainer.setVisibility(View.VISIBLE);
                } else {
                    expandedNodes.remove(getValue());
                    detailsContainer.setVisibility(View.GONE);
                }
                expandIndicator.setImageDrawable(ActionIcons.getIconAlt(resources, visible ? "action_carat_up" : "action_carat_down", ui.contentLight));
            }

            @Override
            public void setValue(DuplicateGroup file) {

                super.setValue(file);
                // Cleared first so that a late thumbnail for the previous group's file no longer
                // matches this cell.
                this.node = null;

                // An empty group leaves node null and skips the icon load entirely.
                if (file.getFileCount() >= 1) {
                    DuplicateGroup.FileEntry member = file.getFile(0);
                    try {
                        node = CatalogFactory.getFileItem(activity, member.path);
                        loadIcon(node);
                    } catch (ArchiveException ae) {
                        // A lookup failure is only logged; binding carries on with the title and
                        // summary.
                        Log.d("nextapp.fx", "Error retrieving directory node: " + member.path, ae);
                    }
                }

                // The title is the name plus the extension when there is one; for example, name
                // "photo" with extension "jpg" gives "photo.jpg", and with no extension just
                // "photo".
                StringBuilder titleBuf = new StringBuilder();
                titleBuf.append(file.getName());
                if (file.hasExtension()) {
                    titleBuf.append('.');
                    titleBuf.append(file.getExtension());
                }
                itemView.setTitle(titleBuf);
                // Sizes scale with zoom between fixed bounds: the title runs from 13 to 17, and
                // the icon from 32 to 48 sp before it is converted to pixels.
                itemView.setTitleSize(viewZoom.interpolate(13, 17));
                int iconSize = viewZoom.interpolateInt(32, 48);
                int iconSizePx = ViewUtil.spToPx(activity, iconSize);
                itemView.setLayoutSizes(iconSizePx,
                        viewZoom.interpolateInt(ui.baseSize / 8, ui.baseSize / 4),
                        viewZoom.interpolateInt(ui.baseSize / 8, ui.baseSize / 4));
                summary.setSummary(file.getFileCount(), file.getSize());

                // Emptying the container forces setDetailsVisible to create boxes for this group.
                // Otherwise, because it builds only into an empty container, the previous group's
                // boxes would be kept.
                detailsContainer.removeAllViews();
                setDetailsVisible(expandedNodes.contains(file));
            }

            /**
             * A cached thumbnail is applied at once. On a miss, the generic type icon is shown
             * first, and a 48-unit preview is requested only when thumbnails are enabled in
             * settings. The result comes back through setIcon.
             */
            private void loadIcon(BaseNode node) {
                // The cache is keyed by node path, so any cell showing the same file reuses a
                // stored thumbnail.
                ThumbnailCache.CacheEntry ce = thumbnailCache.getEntry(node.getPath());
                if (ce == null) {
                    String iconId = ItemIconResolver.getIconName(node);
                    Drawable icon = ItemIcons.getIconWithFlags(resources, iconId, 48);
                    itemView.setIcon(icon);
                    if (thumbnailsEnabled)
                        ItemThumbnailDispatcher.populate(activity, node, 48, this, thumbnailCache, ui.contentLight);
                }
                else if (ce.isScaled) {
                    // Scaled entries fill the whole icon frame; other entries are drawn as a
                    // regular icon.
                    itemView.setIconFill(ce.drawable);
                }
                else {
                    itemView.setIcon(ce.drawable);
                }
            }

            /**
             * Runs on the handler's thread. It drops the result if an image was drawn after the
             * request was made, or if the cell now holds a different node because it was rebound.
             */
            private void applyIconIfCurrent(BaseNode requestedNode, Drawable icon, boolean fillFrame) {
                if (iconSet) return;
                if (ObjectUtils.objectsEqual(node, requestedNode)) {
                    setDrawable(icon, fillFrame);
                }
            }

            @Override
            public void setSource(PreviewLoader renderer) {
                // Queues the loader on the shared worker, paired with this cell as its target.
                if (selectionHelper != null)
                    selectionHelper.enqueue(renderer, this);
            }

            @Override
            public void setDrawable(Drawable image, boolean fillFrame) {
                // Marks the icon as set so that a result already posted by setIcon is ignored when
                // it runs.
                iconSet = true;
                if (fillFrame)
                    itemView.setIconFill(image);
                else
                    itemView.setIcon(image);
            }

            @Override
            public void setIcon(BaseNode requestedNode, Drawable image, boolean fillFrame) {
                // The image is cached first so that a later bind of the same path takes the cache
                // branch in loadIcon. Applying it to the view is then posted to the handler, where
                // applyIconIfCurrent checks that the node still matches.
                thumbnailCache.putEntry(requestedNode.getPath(), image, fillFrame);
                iconSet = false;
                handler.post(() -> FileGroupItemView.this.applyIconIfCurrent(requestedNode, image, fillFrame));
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void reset() {
                // Removes any job for this cell still waiting on the worker.
                if (selectionHelper != null)
                    selectionHelper.removeView(this);
            }
        }

        /**
         * Fills the header with the last percent and bytes reported by the progress listener, then
         * installs a new adapter over the given groups together with that header.
         */
        private void setItems(List<DuplicateGroup> rootNodes) {
            groupHeaderInfo.setCountAndSize(progressListener.percent, progressListener.bytes);
            FileListAdapter renderer = new FileListAdapter(rootNodes);
            contentView.setRendererWithHeader(renderer, groupHeaderInfo);
        }

        /**
         * Called from onZoom so the grid refreshes after zoom-dependent sizes change.
         */
        private void refreshLayout() {
            refresh();
        }
    }

    /**
     * Checkbox for one copy inside a group. Its label is the node's display path, or the raw path
     * when lookup fails. Its checked state mirrors selectedPaths, and a long press opens the item
     * menu.
     */
    private class PathCheckBox extends CheckBox {
        private final DuplicateGroup file;
        private final String path;

        public PathCheckBox(final DuplicateGroup file, String path) {
            super(ui.themedContextFor(ThemeBuilder.Surface.CONTENT));
            this.file = file;

            this.path = path;
            // The theme's left padding is read before setPadding replaces all four sides, so the
            // left value stays as the theme set it.
            int parentPaddingLeft = getPaddingLeft();

            setMinimumHeight(ui.spacing * 5);
            setPadding(parentPaddingLeft, ui.spacing / 2, ui.spacing / 2, ui.spacing / 2);

            setTextColor(ui.contentTextColor);
            setTextSize(viewZoom.interpolate(13, 17));
            setTypeface(Fonts.detail);
            try {
                final FileNode node = CatalogFactory.getFileItem(activity, path);
                String displayPath = node.getDisplayPath(activity);
                setText(displayPath);
                // The long-press menu is wired only when the node resolved; a box showing a raw
                // path has none.
                setOnLongClickListener(v -> PathCheckBox.this.onItemLongClick(node, v));
            } catch (ArchiveException ae) {
                Log.d("nextapp.fx", "Unable to retrieve file information: " + path);
                setText(path);
            }
            setTag(path);
            // The box is checked before the listener is attached, so restoring its state neither
            // touches selectedPaths nor opens the confirmation dialog.
            setChecked(selectedPaths.contains(path));

            setOnCheckedChangeListener(checkChangeListener);
        }

        private boolean onItemLongClick(FileNode node, View v) {
            showItemMenu(node);
            return true;
        }

        /**
         * Keeps selectedPaths in step with the box. When a check completes the group, it asks for
         * confirmation; declining unchecks the box, which runs this listener again with false and
         * removes the path.
         */
        private final OnCheckedChangeListener checkChangeListener = new OnCheckedChangeListener() {
            private void applyConfirmation(boolean ok) {
                if (!ok) {
                    setChecked(false);
                }
            }

            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                Set<String> selectedPaths = DuplicateContentView.this.selectedPaths;
                String path = PathCheckBox.this.path;
                if (checked) {
                    selectedPaths.add(path);
                } else {
                    selectedPaths.remove(path);
                }
                // The scan stops at the first member not yet selected. For example, in a group of
                // three with two already checked, checking the third leaves every member selected
                // and opens the dialog.
                if (checked) {
                    int fileCount = file.getFileCount();
                    boolean allSelected = true;
                    for (int i = 0; i < fileCount; i++) {
                        DuplicateGroup.FileEntry member = file.getFile(i);
                        if (!selectedPaths.contains(member.path)) {
                            allSelected = false;
                            break;
                        }
                    }
                    // Every copy of the group is selected: ask before keeping the last one checked.
                    if (allSelected) {
                        DialogUtil.showConfirmation(activity,
                                resources.getString(Strings.duplicate_all_selected_title),
                                resources.getString(Strings.duplicate_all_selected_message, file.getName()),
                                null, confirmed -> applyConfirmation(confirmed));
                    }
                }
            }
        };
    }

    /**
     * Row reading count, "x", size. The count and separator appear only when the group has more
     * than one file, leaving just the size otherwise.
     */
    private class SummaryView extends LinearLayout {
        private final TextView countLabel;
        private final TextView sizeLabel;
        private final TextView separatorLabel;

        private SummaryView() {
            super(activity);
            countLabel = new TextView(activity);
            countLabel.setVisibility(View.GONE);
            countLabel.setTextColor(resources.getColor(ui.contentLight ? ColorIds.CONTENT_ACCENT : ColorIds.CONTENT_NEUTRAL));
            Typeface typeface = Fonts.label;
            countLabel.setTypeface(typeface);
            addView(countLabel);

            separatorLabel = new TextView(activity);
            // The separator is black on a light content surface and white on a dark one.
            separatorLabel.setTextColor(ui.contentLight ? 0xFF000000 : 0xFFFFFFFF);
            separatorLabel.setText("x");
            separatorLabel.setVisibility(View.GONE);
            LinearLayout.LayoutParams separatorParams = ViewUtil.linearLayoutParams(false, false);
            separatorParams.leftMargin = separatorParams.rightMargin = ui.spacing / 2;
            separatorLabel.setLayoutParams(separatorParams);
            addView(separatorLabel);

            sizeLabel = new TextView(activity);
            sizeLabel.setTextColor(resources.getColor(ui.contentLight ? ColorIds.CONTENT_ACCENT : ColorIds.CONTENT_NEUTRAL));
            sizeLabel.setTypeface(typeface);
            addView(sizeLabel);
        }

        private void setSummary(int fileCount, long groupSize) {
            countLabel.setText(String.valueOf(fileCount));
            countLabel.setTextSize(viewZoom.interpolate(14, 20));
            // A count of 0 or 1 hides both the count and the separator.
            countLabel.setVisibility(fileCount > 1 ? View.VISIBLE : View.GONE);
            sizeLabel.setText(TextFormat.formatSize(groupSize, true));
            sizeLabel.setTextSize(viewZoom.interpolate(15, 23));
            separatorLabel.setTextSize(viewZoom.interpolate(11, 17));
            separatorLabel.setVisibility(fileCount > 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Receives scan progress from the finder. Status text goes to the progress header through
     * setTextAsync, and stats go to the summary view through a posted runnable. The last percent
     * and bytes stay in fields so setItems can show them in the results header.
     */
    private static class ScanProgressListener implements DuplicateFileFinder.ProgressListener {
        private final Handler handler;
        private final Resources resources;
        private final ProgressHeaderView view;
        private final UsageStatsView summaryView;
        private final SearchProgressReporter errorNotifier;
        private int percent;
        private long bytes;

        private ScanProgressListener(ProgressHeaderView view, UsageStatsView summaryView) {
            this.resources = view.getResources();
            // Created inside the view's constructor, so posts land on the thread that built the
            // view.
            this.handler = new Handler();
            this.view = view;
            this.summaryView = summaryView;
            this.errorNotifier = new SearchProgressReporter(view);
        }

        private void updateSummary(int percent, long bytes) {
            summaryView.setCountAndSize(percent, bytes);
        }

        @Override
        public void onHashProgress(String path, int progressPercent, int fileCount,
                      int folderCount, int percent, long bytes) {
            this.percent = percent;
            this.bytes = bytes;
            String statusText = resources.getString(Strings.duplicate_scan_status_path, path);
            // A value of 0 adds nothing; for example, 40 appends " (40%)" after the path text.
            if (progressPercent > 0) {
                statusText += " (" + progressPercent + "%)";
            }
            String resultText = resources.getString(Strings.duplicate_scan_status_counts, fileCount, folderCount);
            view.setTextAsync(
                    resources.getString(Strings.duplicate_scan_title),
                    resultText,
                    statusText);
            // The lambda captures the method parameters, not the fields, so each post carries the
            // values of its own call.
            handler.post(() -> ScanProgressListener.this.updateSummary(percent, bytes));
        }

        @Override
        public void onFileEvent(String path, int errorCode, int errorResId) {
            // Per-file errors are forwarded to the reporter with the duplicate-scan error message.
            errorNotifier.report(Strings.duplicate_scan_error, path, errorCode, errorResId);
        }
    }

    /**
     * Read once at construction, so a settings change applies only to a newly built view.
     */
    private final boolean thumbnailsEnabled;

    private final Handler handler = new Handler();
    private final Resources resources = getResources();
    /**
     * Insertion order is kept, so the trash list follows the order in which paths were checked;
     * adding a path twice keeps one entry.
     */
    private final Set<String> selectedPaths = new LinkedHashSet<String>();

    /**
     * The background scan currently running, or null. It is replaced in startScan and cancelled in
     * onDispose.
     */
    private TaskThread scanTask;
    private final ContentDataView contentView;
    private final ThumbnailCache thumbnailCache;
    /**
     * Saved when the progress layout replaces a visible list, and restored after results are
     * shown, so a rescan keeps the scroll place.
     */
    private int scrollPosition;
    private final ScanProgressListener progressListener;
    private final UsageStatsView headerView;
    private final CircleProgressView deleteButton;
    private final FrameLayout contentContainer;

    /**
     * Order matters: the progress listener needs the progress panel and header created first, and
     * startScan comes last because it reads contentView and progressListener.
     */
    public DuplicateContentView(ContentActivity activity) {
        super(activity);
        setZoomEnabled(true);
        setZoomPersistence(Preferences.ZoomSetting.DIRECTORY);
        thumbnailCache = new ThumbnailCache();
        thumbnailsEnabled = settings.isFileViewImageThumbnails();
        deleteButton = ui.createAnchoredFloatingButton();
        deleteButton.setIcon(ActionIcons.getIconAlt(resources, "action_delete", false));
        deleteButton.setOnClickListener(v -> onActionButtonClick(v));
        contentView = new ContentDataView();
        headerView = new UsageStatsView(activity);
        contentContainer = new FrameLayout(activity);
        ProgressHeaderView pv = new ProgressHeaderView(activity);
        contentContainer.addView(pv);
        progressListener = new ScanProgressListener(pv, headerView);
        startScan();
    }

    /**
     * Switches to the progress layout, cancels any earlier scan, and starts a new one. Results are
     * posted to the handler so showResults runs on the view's thread. Cancellation or an
     * ArchiveException is only logged, and the progress layout stays on screen.
     */
    private synchronized void startScan() {
        showProgressLayout();

        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }

        scanTask = new TaskThread(DuplicateContentView.class, resources.getString(Strings.duplicate_scan_task)) {
            @Override
            protected void runBody() {
                DuplicateFileFinder scanner = new DuplicateFileFinder(activity, progressListener);
                try {
                    List<DuplicateGroup> rootNodes = scanner.find();
                    handler.post(() -> postResults(rootNodes));
                } catch (CancelException ce) {
                    Log.d("nextapp.fx", "Canceled.", ce);
                } catch (ArchiveException ae) {
                    Log.d("nextapp.fx", "Fail.", ae);
                }
            }

            private void postResults(List<DuplicateGroup> rootNodes) {
                showResults(rootNodes);
            }
        };
        scanTask.start();
    }

    /**
     * The floating button leads into the trash flow for the checked paths.
     */
    private void onActionButtonClick(View view) {
        openSelectionDialog();
    }

    private void openFile(ActionBarDialog dialog, FileNode node, ClickableItem item) {
        // Each menu action dismisses the dialog before acting on the node.
        dialog.dismiss();
        ContentOpener.openPath(activity, DuplicateContentView.this, node, null, false);
    }

    private void openWith(ActionBarDialog dialog, FileNode node, ClickableItem item) {
        dialog.dismiss();
        OpenWithDialog.showOpenAction(activity, node, null);
    }

    private void showDetails(ActionBarDialog dialog, FileNode node, ClickableItem item) {
        dialog.dismiss();
        Intent intent = new Intent();
        // The details screen is addressed by class name, and the node is passed as an intent
        // extra.
        intent.setClassName(activity, "nextapp.fx.ui.details.DetailsActivity");
        intent.putExtra("nextapp.fx.intent.extra.NODE", node);
        ActivityLauncher.launch(activity, intent);
    }

    private void showItemMenu(FileNode node) {
        // Menu with three entries: open, open with, and details. Icons are chosen for the dialog's
        // light or dark background.
        ActionBarDialog dialog = new ActionBarDialog(getContext(), ActionBarDialog.DialogType.MENU);
        boolean lightTheme = dialog.isBackgroundLight();
        Section menuModel = new Section();
        menuModel.setSelectedIndex(1);
        menuModel.addItem(new BasicItem(
                resources.getString(Strings.menu_item_open),
                ActionIcons.getIconAlt(resources, "action_open", lightTheme), item -> {
            openFile(dialog, node, item);
        }));
        menuModel.addItem(new BasicItem(
                resources.getString(Strings.menu_item_open_with),
                ActionIcons.getIconAlt(resources, "action_open_with", lightTheme), item -> {
            openWith(dialog, node, item);
        }));

        menuModel.addItem(new BasicItem(
                resources.getString(Strings.menu_item_details),
                ActionIcons.getIconAlt(resources, "action_details", lightTheme), item -> {
            showDetails(dialog, node, item);
        }));

        dialog.setHeader(node.getName());
        dialog.setMenuModel(menuModel);
        dialog.show();
    }

    private void doRefresh() {
        startScan();
    }

    @SuppressLint("RtlHardcoded")
    private void showResults(List<DuplicateGroup> rootNodes) {
        FrameLayout fl = new FrameLayout(activity);
        if (contentView.getParent() != null) ((ViewGroup) contentView.getParent()).removeView(contentView);
        if (deleteButton.getParent() != null) ((ViewGroup) deleteButton.getParent()).removeView(deleteButton);
        contentView.setItems(rootNodes);
        fl.addView(contentView);

        fl.addView(deleteButton);
        int paddingBottom = deleteButton.measureWithPadding(ui.halfSpacing());
        contentView.setPaddingBottom(paddingBottom);
        setMainView(fl);
        contentView.setScrollPosition(scrollPosition);
    }

    private void showProgressLayout() {
        // Only a visible list updates the saved position, so two progress layouts in a row keep
        // the earlier value.
        if (contentView.isShown())
            scrollPosition = contentView.getScrollPosition();

        headerView.setCountAndSize(0, 0);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // headerView and contentContainer are the same objects on every scan, so they are placed
        // through ViewUtil.moveViewTo rather than a plain addView.
        ViewUtil.moveViewTo(layout, headerView);

        FrameLayout middleSpacer = new FrameLayout(activity);
        // The spacer has weight 1 and takes the leftover height, pushing the progress container to
        // the bottom.
        middleSpacer.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        ViewUtil.moveViewTo(layout, middleSpacer);
        ViewUtil.moveViewTo(layout, contentContainer);
        setMainView(layout);
    }

    private void openSelectionDialog() {
        // With nothing checked, an info message is shown and no action opens.
        if (selectedPaths.size() == 0) {
            MessageUtil.showInfoResource(activity, Strings.duplicate_none_selected);
            return;
        }
        List<BaseNode> nodes = new ArrayList<BaseNode>(selectedPaths.size());
        // Paths that fail to resolve are logged and skipped, so the trash list can be shorter than
        // the selection.
        for (String path : selectedPaths) {
            try {
                BaseNode node = CatalogFactory.getFileItem(activity, path);
                nodes.add(node);
            }  catch (ArchiveException ae) {
                Log.d("nextapp.fx", "Unable to retrieve file information: " + path);
            }
        }
        TrashAction action = new TrashAction(activity);
        action.setItems(nodes);
        // The size calculation is started before the action is shown.
        action.startSizeCalculation();
        action.show();
    }

    @Override
    protected MenuContributions getMenuContributions() {
        return new DuplicateMenuContributions();
    }

    @Override
    protected void onZoom(int newZoomLevel) {
        super.onZoom(newZoomLevel);
        contentView.refreshLayout();
    }

    @Override
    protected void onOperationCompleted(Intent opData) {
        // Any finished operation, such as trashing files, triggers a full rescan so the list
        // reflects the files now on disk.
        doRefresh();
    }

    @Override
    protected void onDrawerSlide(float slideOffset) {
        // The floating button flips in step with the drawer's slide offset.
        ui.setFlipProgress(deleteButton, slideOffset);
    }

    @Override
    protected void applySystemInsets(Rect systemInsets) {
        super.applySystemInsets(systemInsets);
        contentView.setSystemInsets(systemInsets);
        // The header takes all four insets; the progress container skips the top inset and keeps
        // left, right and bottom.
        headerView.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        contentContainer.setPadding(systemInsets.left, 0, systemInsets.right, systemInsets.bottom);
        ui.positionFab(deleteButton, systemInsets);
    }

    @Override
    protected void onDispose() {
        // The field is read once into a local, so the null check and the cancel act on the same
        // task.
        TaskThread localScanTask = scanTask;
        if (localScanTask != null) {
            localScanTask.cancel();
        }
        super.onDispose();
    }
}
