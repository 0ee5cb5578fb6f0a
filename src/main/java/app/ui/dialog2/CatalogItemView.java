/*
 * A list row for one local storage catalog, showing its title, a description of remaining space
 * and, optionally, a pie overlay on the icon that splits the catalog into used and free bytes.
 * Measured figures go into a static cache shared by every row, so a newly built row can draw its
 * pie at once from earlier figures. When asked to, the constructor starts a background thread that
 * runs updateStats, which measures the catalog and builds the description text. It then posts
 * refreshDescription back to the view, which applies the text, the usage bar and a fresh pie.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.drawable.OverlayDrawable;
import app.error.ArchiveException;
import app.res.Strings;
import app.task.CancelException;
import app.text.TextFormat;
import app.util.BoundedLinkedMap;

import java.util.Collections;
import java.util.Map;

import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ListItemView;
import nextapp.xf.dir.DirectoryCatalog;
import nextapp.xf.dir.LocalCatalog;
import node.Measurable;

import ui.action.ActionSelectorView;
import ui.meter.PieDrawable;

public class CatalogItemView extends ActionSelectorView {

    /**
     * Snapshot of a catalog's total and free byte counts, kept in the shared cache so a row built
     * later can draw its usage pie before new figures are measured.
     */
    private class UsageStats {
        private final long totalBytes;
        private final long freeBytes;

        private UsageStats(long totalBytes, long freeBytes) {
            this.totalBytes = totalBytes;
            this.freeBytes = freeBytes;
        }
    }

    /**
     * Shared by every instance and keyed by catalog; synchronized because updateStats writes to it
     * on a background thread while constructors read it.
     */
    private static final Map<LocalCatalog, UsageStats> statsCache =
            Collections.synchronizedMap(new BoundedLinkedMap<LocalCatalog, UsageStats>(10));

    private final LocalCatalog catalog;
    private final Resources resources;
    private final boolean showUsage;
    /**
     * True only for catalogs that implement Measurable; when false no size is computed and the
     * description stays the unavailable text.
     */
    private final boolean statsAvailable;
    private String description;

    public CatalogItemView(Context context, final LocalCatalog catalog, boolean updateStats,
                           boolean showUsage, ListItemView.Mode mode, boolean backgroundLight) {
        super(context, mode);
        setBackgroundLight(backgroundLight);
        this.resources = getResources();
        this.catalog = catalog;
        this.showUsage = showUsage;
        statsAvailable = catalog instanceof Measurable;
        String catIcon = catalog.getIconName();
        if (catIcon != null) {
            setIcon(ItemIcons.getFlaggedIcon(context.getResources(), catIcon, backgroundLight));
            // Draws the pie at once from cached figures, so a rebuilt row shows usage before any
            // measurement finishes; with no cached entry the icon stays plain.
            if (showUsage) {
                UsageStats stats = statsCache.get(catalog);
                if (stats != null) {
                    updateUsageIcon(true);
                }
            }
        }
        setTitle(catalog.getLabel(context));

        if (!statsAvailable) {
            description = context.getString(Strings.statsUnavailable);
            setDescription(description);
        }

        if (updateStats) {
            // Measurement runs off the UI thread; loadStatsAsync hands the result back through
            // post.
            new Thread(CatalogItemView.this::loadStatsAsync).start();
        }
    }

    /**
     * Runs on the worker thread; refreshDescription is posted even when updateStats returned
     * early, so the view still reads the catalog's current size and free figures.
     */
    private void loadStatsAsync() {
        updateStats();
        post(this::refreshDescription);
    }

    /**
     * cached selects the shared cache, used before measurement, or live catalog figures, used
     * after updateStats; a missing cache entry counts as size 0 and draws nothing, and a missing
     * icon name, drawable or bounds also leaves the current icon in place.
     */
    private void updateUsageIcon(boolean cached) {
        long size, free;
        if (cached) {
            UsageStats stats = statsCache.get(catalog);
            if (stats == null) {
                size = 0;
                free = 0;
            } else {
                size = stats.totalBytes;
                free = stats.freeBytes;
            }
        } else {
            size = catalog.getSize();
            free = catalog.getFreeBytes();
        }
        // No overlay when size is zero or negative, which means no usable stat.
        if (size <= 0) {
            return;
        }
        Context context = getContext();
        String catIcon = catalog.getIconName();
        if (catIcon == null) {
            return;
        }
        Drawable base = ItemIcons.getFlaggedIcon(context.getResources(), catIcon, backgroundLight);
        if (base == null) {
            return;
        }
        Rect margins = ItemIcons.getIconBounds(getResources(), catIcon);
        if (margins == null) {
            return;
        }

        PieDrawable pieDrawable = new PieDrawable();
        pieDrawable.setStartAngle(ItemIcons.getIconOffset(resources, catIcon) - 90);
        // Warning colors apply when free/size is under 0.1 and free is under 0x40000000
        // (1,073,741,824). Example: size 16 GiB, free 512 MiB gives a ratio of 0.03.
        if ((free / (float) size < 0.1f) && free < 0x40000000) {
            pieDrawable.setColors(new int[]{0xafffafaf, 0x2f000000});
        } else if (ItemIcons.getIconMargin(resources, catIcon) >= 50) {
            pieDrawable.setColors(new int[]{0x7fffffff, 0x7f000000});
        } else {
            pieDrawable.setColors(new int[]{0x1fffffff, 0x2f000000});
        }
        // The slices are size minus free, then free. Example: size 100, free 30 gives 70 and
        // 30.
        pieDrawable.setValues(new float[]{size - free, (float) free});
        // The pie is layered over the base icon within the icon's bounds, replacing the icon set
        // in the constructor.
        setIcon(new OverlayDrawable(base, pieDrawable, margins, false));
    }

    public DirectoryCatalog getCatalog() {
        return catalog;
    }

    /**
     * Blocking, so it is called on the worker thread; on ArchiveException it logs and returns,
     * leaving the description and the cache as they were.
     */
    public void updateStats() {
        if (!statsAvailable) {
            return;
        }
        try {
            catalog.calculateSize(getContext());
        } catch (ArchiveException archiveException) {
            Log.w("nextapp.fx", "Error getting filesystem stat.", archiveException);
            return;
        }
        StringBuilder sb = new StringBuilder();
        UsageStats usageStats = new UsageStats(catalog.getSize(), catalog.getFreeBytes());
        // A negative total means no usable stat: nothing is cached and the remaining-space line is
        // left out, so the description is only the catalog's own text; otherwise it is the
        // remaining line, a newline, then that text.
        if (usageStats.totalBytes >= 0) {
            statsCache.put(catalog, usageStats);
            sb.append(TextFormat.formatRemaining(getContext(), usageStats.totalBytes, usageStats.freeBytes)).append('\n');
        }
        sb.append(catalog.getDescription(getContext()));
        this.description = sb.toString();
    }

    /**
     * Updates the view, so it runs on the UI thread; the usage bar gets used bytes out of size,
     * for example size 100 and free 30 give 70 of 100.
     */
    public String refreshDescription() {
        long size, free;
        size = catalog.getSize();
        free = catalog.getFreeBytes();
        setDescription(description);
        setUsage(size - free, size);
        if (showUsage) {
            updateUsageIcon(false);
        }
        return description;
    }
}
