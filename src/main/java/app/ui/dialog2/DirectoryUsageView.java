/*
 * Measures disk usage beneath one container node and shows it as a size summary, a pie of its
 * largest subdirectories, and optionally a used/other/free pie for the filesystem. Callers set the
 * collection and any flags, then call load, which runs loadUsage on an InteractiveTaskThread.
 * loadUsage walks the direct children, scans each subdirectory through a UsageEntry and
 * TreeScanner, and adds the results to the view's shared counters. Progress and errors are posted
 * through the handler to the thread that built the view, where finishLoad renders the final state.
 * cancel stops the task, and the resulting CancelException drops the results silently.
 */
package app.ui.dialog2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.LinearLayout;

import app.dirlist.CatalogFactory;
import app.error.ArchiveException;
import interaction.InteractiveTaskThread;
import ui.meter.PieLegendView;
import node.BaseNode;
import node.ChildResolver;
import node.ContainerNode;
import node.FileNode;
import node.Measurable;
import node.NamedContainer;
import app.res.ColorIds;
import app.res.Strings;
import app.scan.TreeScanner;
import app.core2.Preferences;
import app.task.CancelException;
import app.text.SizeFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nextapp.fx.ui.widget.PieWithLegend;
import nextapp.xf.dir.DirectoryCatalog;

public class DirectoryUsageView extends LinearLayout {
    /**
     * Receives the total used size once loading succeeds; it is called on the handler thread from
     * finishLoad.
     */
    public interface SizeCallback {
        void onSizeComputed(long size);
    }

    /**
     * Serves the sorted entries to the chart by index. The list copy keeps the TreeSet order, so
     * index 0 is the largest slice and the merged "other" entry, if present, comes last.
     */
    private class PieDataAdapter implements PieWithLegend.PieDataSource {
        private final List<UsageEntry> items;

        private PieDataAdapter(Collection<UsageEntry> items) {
            this.items = new ArrayList<>(items);
        }

        @Override
        public float getValue(int index) {
            return items.get(index).size;
        }

        @Override
        public CharSequence getLabel(int index) {
            return SizeFormat.format(items.get(index).size, false);
        }

        @Override
        public CharSequence getDetail(int index) {
            UsageEntry usageEntry = items.get(index);
            // Identity checks pick out the two synthetic entries: the merged remainder, and the
            // entry for loose files directly in the starting directory. Every other entry is
            // labeled with its directory name.
            if (usageEntry == otherUsage) {
                return getResources().getString(
                        Strings.usage_view_other_directories_label);
            } else if (usageEntry == collectionUsage) {
                return getResources().getString(
                        Strings.usage_view_starting_directory_items_label);
            } else {
                return usageEntry.file.getName();
            }
        }

        @Override
        public int size() {
            return items.size();
        }
    }

    /**
     * Totals for one slice: a subdirectory, the loose files of the starting directory, or the
     * merged remainder, which has a null file.
     */
    private class UsageEntry implements Comparable {
        private int fileCount = 0;
        private int directoryCount = 0;
        private long size = 0;
        private final ContainerNode file;

        private UsageEntry(ContainerNode file) {
            this.file = file;
        }

        /**
         * Scans this entry's directory through TreeScanner.scan. The listener copies each progress
         * report into this entry's fields, and loadUsage reads those fields once the call returns.
         */
        private TreeScanner computeUsage() throws ArchiveException, CancelException {
            TreeScanner.ScanListener scanListener = new TreeScanner.ScanListener() {
                private void showDepthError() {
                    nextapp.fx.ui.widget.MessageUtil.showErrorResource(context, Strings.directory_usage_error_depth);
                }
                private void showUnreadableError() {
                    resetSummary();
                    nextapp.fx.ui.widget.MessageUtil.showErrorResource(context, Strings.directory_usage_error_unreadable);
                }
                // Adds this directory's partial counts to the totals already gathered from
                // finished directories, so the summary grows during the scan; e.g. 40 files
                // already counted plus 7 in the current scan shows 47.
                private void reportProgress(int files, int directories, long size) {
                    summaryView.update(
                            DirectoryUsageView.this.fileCount + files,
                            DirectoryUsageView.this.directoryCount + directories,
                            DirectoryUsageView.this.usedSize + size,
                            false);
                }
                @Override
                public void onProgress(long size, int directories, int files, boolean complete) {
                    // The UI update is posted to the handler's thread, while the counters below
                    // are set directly on the calling thread.
                    handler.post(() -> reportProgress(files, directories, size));

                    UsageEntry.this.size = size;
                    UsageEntry.this.directoryCount = directories;
                    UsageEntry.this.fileCount = files;
                }
                @Override
                public void onError(TreeScanner.ScanError error) {
                    switch (error) {
                        case MAX_DEPTH_EXCEEDED:
                            // Locking on the view means the depth warning is shown only once per
                            // view, even when several reports arrive.
                            synchronized (DirectoryUsageView.this) {
                                if (depthWarned != true) {
                                    // Notify the user that some items in the tree are beyond
                                    // the max navigable depth threshold.
                                    depthWarned = true;
                                    handler.post(() -> showDepthError());
                                }
                            }
                            break;
                        case INACCESSIBLE_ITEMS:
                            // Ignore for this case. We'll update the UI after scanning is complete.
                            break;
                        // Every other error is reported each time it occurs: the summary is reset
                        // and a message is shown.
                        default:
                            handler.post(() -> showUnreadableError());
                            break;
                    }
                }
            };

            return TreeScanner.scan(context, file, scanListener);
        }

        /**
         * Puts larger sizes first and entries with a null file last. It never returns 0, so two
         * entries of equal size are both kept in the TreeSet instead of one replacing the other.
         */
        @Override
        public int compareTo(Object o) {
            if (!(o instanceof UsageEntry)) {
                return -1;
            }

            UsageEntry usage = (UsageEntry) o;
            if (file == null) {
                return 1;
            } else if (usage.file == null) {
                return -1;
            } else if (size == usage.size) {
                return -1;
            } else if (size < usage.size) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Set when the first depth warning is shown; guarded by the view's monitor.
     */
    private boolean depthWarned = false;
    private ContainerNode collection;
    /**
     * Holds the files that lie directly in the starting directory; its directoryCount counts the
     * subdirectories that get scanned.
     */
    private UsageEntry collectionUsage;
    /**
     * Ordered by UsageEntry.compareTo, so iteration runs from largest to smallest size.
     */
    private final Set<UsageEntry> entries = new TreeSet<>();
    private final Resources resources;
    private boolean loaded = false;
    private InteractiveTaskThread loader;
    private boolean backgroundLight;
    /**
     * Set when a file's size is unknown (-1) or a scanner reports unsized or inaccessible items;
     * it makes updateViews add the warning text.
     */
    private boolean incomplete;
    private boolean fsUsageEnabled = true;

    /**
     * Totals for the whole collection. The loader thread writes them; posted progress callbacks
     * and updateViews read them.
     */
    private long usedSize = 0;
    private int directoryCount = 0;
    private int fileCount = 0;

    /**
     * Filled only when the collection's catalog is Measurable. Otherwise capacity stays 0, which
     * hides the filesystem pie.
     */
    private long freeSpace = 0;
    private long capacity = 0;

    private final nextapp.fx.ui.widget.UsageSummaryView summaryView;
    final PieWithLegend pieChart;
    private UsageEntry otherUsage;
    /**
     * Read once from preferences. It controls the progress animation, the finish delay, and
     * whether finishLoad must make the chart visible itself.
     */
    private final boolean animated;
    private final Handler handler;
    private final Context context;
    private final int padding;

    public DirectoryUsageView(Context context) {
        super(context);
        this.context = context;
        resources = context.getResources();
        animated = Preferences.getInstance(context).isAnimation();
        // A Handler built with no arguments binds to the looper of the constructing thread, and
        // every posted UI update runs there.
        handler = new Handler();

        // Twelve colors, one per slice, matching the at most twelve entries left after
        // collapseSmallEntries.
        int[] palette = new int[] {
                resources.getColor(ColorIds.pie_palette_1),
                resources.getColor(ColorIds.pie_palette_2),
                resources.getColor(ColorIds.pie_palette_3),
                resources.getColor(ColorIds.pie_palette_4),
                resources.getColor(ColorIds.pie_palette_5),
                resources.getColor(ColorIds.pie_palette_6),
                resources.getColor(ColorIds.pie_palette_7),
                resources.getColor(ColorIds.pie_palette_8),
                resources.getColor(ColorIds.pie_palette_9),
                resources.getColor(ColorIds.pie_palette_10),
                resources.getColor(ColorIds.pie_palette_11),
                resources.getColor(ColorIds.pie_palette_12)
        };

        padding = ViewUtil.spToPx(context, 10);

        setOrientation(VERTICAL);

        summaryView = new nextapp.fx.ui.widget.UsageSummaryView(context);
        summaryView.setPadding(0, padding, 0, 0);
        summaryView.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        addView(summaryView);

        pieChart = new PieWithLegend(context);
        pieChart.setPercentTextColor(Color.WHITE);
        pieChart.setBackgroundLight(backgroundLight);
        pieChart.setPalette(palette);
        // Stays hidden until showProgress (when animated) or finishLoad reveals it.
        pieChart.setVisibility(GONE);
        pieChart.setAnimated(animated);

        addView(pieChart);

        // Also applies the default dark background to the summary view.
        setBackgroundLight(false);
    }

    /**
     * Treats a NamedContainer as a link and resolves it from its title. The link counts as
     * unreachable only when its target is in a different catalog and has no parent. Other nodes
     * are never unreachable, and resolution errors propagate to the caller.
     */
    private boolean isUnreachableLink(BaseNode file) throws ArchiveException {
        if (!(file instanceof NamedContainer)) {
            return false;
        }
        NamedContainer linkFile = (NamedContainer) file;
        // Resolve the link.
        BaseNode linkTargetFile = CatalogFactory.resolveItem(getContext(), linkFile.getTitle());
        if (file.getCatalog().equals(linkTargetFile.getCatalog())) {
            return false;
        }
        return linkTargetFile.getParent() == null;
    }

    private void updateProgress(int count) {
        showProgress(count);
    }

    /**
     * Runs on the handler thread after loading. When animation is on, showProgress has already
     * made the chart visible.
     */
    private void finishLoad(SizeCallback callback) {
        if (callback != null) {
            callback.onSizeComputed(usedSize);
        }
        updateViews();
        if (!animated) {
            pieChart.setVisibility(VISIBLE);
        }
    }

    private void showError(ArchiveException e) {
        resetSummary();
        nextapp.fx.ui.widget.MessageUtil.showErrorText(context, e.describe(context));
    }

    /**
     * Runs on the loader thread. When the power service is available, a partial wake lock keeps
     * the CPU running through the whole scan. The finally block releases it on success,
     * cancellation or error.
     */
    private void loadUsage(SizeCallback callback) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wakeLock = pm == null ? null : pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                DirectoryUsageView.class.getName());

        DirectoryCatalog catalog = collection.getCatalog();

        if (wakeLock != null) {
            wakeLock.acquire();
        }

        try {
            if (catalog instanceof Measurable) {
                Measurable measurable = (Measurable) catalog;
                measurable.calculateSize(context);
                freeSpace = measurable.getFreeBytes();
                capacity = measurable.getSize();
            }

            // Created from the collection before any ChildResolver resolution replaces the field.
            collectionUsage = new UsageEntry(collection);

            if (collection instanceof ChildResolver) {
                collection = (ContainerNode) ((ChildResolver) collection).resolveNode(context);
            }

            // This first pass only counts children, so the progress animation can be sized before
            // the slow scans begin.
            boolean inconclusive = false;
            int containerCount = 0;
            BaseNode[] fileList = collection.getChildren(context, 3);
            for (BaseNode file : fileList) {
                if (file instanceof ContainerNode) {
                    containerCount++;
                } else {
                    inconclusive = true;
                }
            }

            // Uses one slice per subdirectory plus one for loose files, capped at 12; e.g. 15
            // subdirectories and one file give 16, shown as 12.
            if (animated) {
                int progressCount = containerCount;
                if (inconclusive) {
                    progressCount++;
                }
                final int finalProgressCount = Math.min(12, progressCount);
                handler.post(() -> updateProgress(finalProgressCount));
            }

            for (BaseNode file : fileList) {
                if (file instanceof ContainerNode) {
                    try {
                        // Skipped links add nothing to the totals or to the directory count.
                        if (isUnreachableLink(file)) {
                            continue;
                        }
                    } catch (ArchiveException e) {
                        // Ignore any error here related to broken or unreachable links.
                        continue;
                    }
                    collectionUsage.directoryCount++;
                    UsageEntry usageEntry = new UsageEntry((ContainerNode) file);
                    TreeScanner scanner = usageEntry.computeUsage();
                    // The or-assignment means that once incomplete is set, it stays true for the
                    // rest of the load.
                    incomplete |= scanner.hasUnsizedItems() || scanner.hasInaccessibleItems();
                    // An empty directory gets no slice, but its counts still go into the totals
                    // below.
                    if (usageEntry.size > 0L) {
                        entries.add(usageEntry);
                    }
                    usedSize += usageEntry.size;
                    directoryCount += usageEntry.directoryCount;
                    fileCount += usageEntry.fileCount;

                } else if (file instanceof FileNode) {
                    fileCount++;
                    collectionUsage.fileCount++;
                    long size = ((FileNode) file).getSize();
                    // A size of -1 means unknown. The file is still counted, but adds no bytes and
                    // marks the result incomplete.
                    if (size == -1L) {
                        incomplete = true;
                    } else {
                        collectionUsage.size += size;
                        usedSize += size;
                    }
                }
            }
            // Added after the scans, so it is sorted among the subdirectories by its own size
            // before collapsing.
            entries.add(collectionUsage);
            collapseSmallEntries();
            loaded = true;
            // When animated, the delay gives the progress animation 250 ms; otherwise the result
            // appears almost at once.
            handler.postDelayed(() -> finishLoad(callback), animated ? 250L : 1L);
        } catch (CancelException e) {
            // Do nothing.
        } catch (ArchiveException e) {
            // The exception is passed to the UI thread, which resets the summary and shows the
            // exception's description.
            handler.post(() -> showError(e));
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    /**
     * Keeps the 11 largest entries and folds every smaller one into a single "other" entry with a
     * null file, which sorts last; e.g. 15 entries become 11 plus other, 12 in all. With 11 or
     * fewer entries nothing changes and otherUsage stays null.
     */
    private void collapseSmallEntries() {
        if (entries.size() <= 11) {
            return;
        }
        otherUsage = new UsageEntry(null);

        int count = 0;
        Iterator<UsageEntry> i = entries.iterator();
        while (i.hasNext()) {
            UsageEntry usage = i.next();
            if (count < 11) {
                count++;
                continue;
            }

            otherUsage.directoryCount += usage.directoryCount;
            otherUsage.fileCount += usage.fileCount;
            otherUsage.size += usage.size;
            i.remove();
        }

        entries.add(otherUsage);
    }

    /**
     * Appends the warning and filesystem views to this layout each time it runs; finishLoad calls
     * it once per completed load.
     */
    private void updateViews() {
        ThemeBuilder theme = ThemeBuilder.from(context);

        summaryView.update(fileCount, directoryCount, usedSize, true);
        pieChart.setData(new PieDataAdapter(entries));

        if (incomplete) {
            addView(theme.createTextView(
                    ThemeBuilder.TextStyle.WINDOW_WARNING,
                    Strings.directory_usage_outer_warning_message));
        }

        // Needs a positive capacity, which is set only when the catalog is Measurable.
        if (fsUsageEnabled && freeSpace >= 0 && capacity > 0L) {
            LinearLayout label = theme.createSubLabel(backgroundLight ?
                    ThemeBuilder.Surface.SPECIAL_BG_LIGHT :
                    ThemeBuilder.Surface.SPECIAL_BG_DARK,
                    Strings.directory_usage_filesystem_usage_label);
            LayoutParams labelLp = ViewUtil.linearLayoutParams(true, false);
            labelLp.topMargin = padding * 2;
            label.setLayoutParams(labelLp);
            addView(label);

            PieLegendView pieLegendView = new PieLegendView(context);
            pieLegendView.pie.setInsetPercent(10);
            pieLegendView.setBackgroundLight(backgroundLight);
            pieLegendView.setInsideRadiusPercent(40);
            pieLegendView.setHighlightRadiusPercent(20);
            pieLegendView.setPieMeterSize(120);
            pieLegendView.setColumnCount(1);
            pieLegendView.setColorsAndNames(new int[] {
                    theme.trimBaseColor(),
                    resources.getColor(ColorIds.fs_usage_other),
                    resources.getColor(ColorIds.fs_usage_free) },
                    new String[] {
                            resources.getString(Strings.directory_usage_filesystem_used_by_selection_label),
                            resources.getString(Strings.directory_usage_filesystem_other_label),
                            resources.getString(Strings.directory_usage_filesystem_free_space_label) });
            // Space used outside the selection, clamped at 0; e.g. capacity 100, free 30 and used
            // 50 give 20, while used 80 would give -10 and is shown as 0.
            long other = Math.max(0L, capacity - freeSpace - usedSize);
            pieLegendView.setValues(new float[] { usedSize, other, freeSpace });
            LayoutParams pieLegendViewLp = ViewUtil.linearLayoutParams(true, false);
            pieLegendViewLp.leftMargin = pieLegendViewLp.rightMargin = padding;
            pieLegendView.setLayoutParams(pieLegendViewLp);
            addView(pieLegendView);
        }
    }

    private void resetSummary() {
        summaryView.reset();
    }

    private void showProgress(int count) {
        pieChart.setVisibility(VISIBLE);
        pieChart.prepareAnimation(count);
    }

    /**
     * Does nothing until setCollection has been called; the work runs on a new
     * InteractiveTaskThread that shows the progress message.
     */
    @SuppressLint("WakelockTimeout")
    public synchronized void load(SizeCallback callback) {
        if (collection == null) {
            return;
        }
        loader = new InteractiveTaskThread(context,
                getClass(),
                Strings.directory_usage_progress_message,
                () -> loadUsage(callback));
        loader.start();
    }

    /**
     * Stops the current loader, if there is one; loadUsage then ends through CancelException
     * without updating the views.
     */
    public synchronized void cancel() {
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * updateViews reads this flag for the filesystem label's surface, so it must be called before
     * loading finishes.
     */
    public void setBackgroundLight(boolean backgroundLight) {
        this.backgroundLight = backgroundLight;
        pieChart.setBackgroundLight(backgroundLight);
        summaryView.setBackgroundLight(backgroundLight);
    }

    /**
     * Must be set before load; loadUsage may replace it with the resolved node.
     */
    public void setCollection(ContainerNode collection) {
        this.collection = collection;
    }

    /**
     * Read by updateViews, so it takes effect only if set before loading finishes.
     */
    public void setShowFsUsage(boolean fsUsageEnable) {
        this.fsUsageEnabled = fsUsageEnable;
    }
}
