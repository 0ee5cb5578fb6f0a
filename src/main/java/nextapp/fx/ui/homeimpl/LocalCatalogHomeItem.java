/*
 * Wraps one local storage catalog as a home-screen item, computing its label, size summary and
 * pie-gauge icon once, at construction. For user storage the constructor stats the catalog, stores
 * the totals in a cache shared by all instances and keyed by catalog, and then builds the icon
 * from that cache, so the summary and the gauge come from the same stat. Other catalogs get a
 * fixed summary and no gauge. The actions are showing details and, for registered storage catalogs
 * only, deleting the registration and asking the host to refresh.
 */
package nextapp.fx.ui.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;

import app.drawable.OverlayDrawable;

import app.launch.ActivityLauncher;

import ui.meter.PieDrawable;

import app.core2.Preferences;

import app.res.Strings;

import app.text.TextFormat;

import app.util.BoundedLinkedMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import nextapp.fx.dirimpl.storage.StorageCatalog;
import nextapp.fx.dirimpl.storage.StorageRegistry;
import nextapp.fx.ui.homemodel.HomeActionHost;
import nextapp.fx.ui.homemodel.HomeItem;
import nextapp.fx.ui.homemodel.IconSource;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.xf.dir.LocalCatalog;

import ui.action.ActionType;

public class LocalCatalogHomeItem implements HomeItem, IconSource {
    /**
     * Shared by every item and returned directly from getActions; the fixed-size list and the
     * singleton both reject additions.
     */
    private static final Collection<ActionType> multipleActions;
    private static final Collection<ActionType> singleActions;

    static {
        multipleActions = Arrays.asList(new ActionType[]{ActionType.DETAILS, ActionType.REMOVE});
        singleActions = Collections.singleton(ActionType.DETAILS);
    }

    /**
     * Holds the last stat with a non-negative total for each catalog and is shared by all
     * instances; the synchronized wrapper guards the put in the constructor and the get in
     * updateIcon. The map is built with a bound of 10.
     */
    private static final Map<LocalCatalog, SizeStats> sizeCache = Collections.synchronizedMap(new BoundedLinkedMap<>(10));
    public final LocalCatalog catalog;
    private Drawable icon;
    private final String label;
    private final String summary;

    /**
     * Stats the catalog here, so building an item can block on the filesystem; a stat
     * failure leaves the summary null and no gauge icon.
     */
    LocalCatalogHomeItem(Context context, LocalCatalog catalog) {
        this.catalog = catalog;
        this.label = catalog.getLabel(context);
        // Only user storage is statted; every other catalog falls through to the fixed system
        // summary at the end.
        if (catalog.isUserStorage()) {
            long bytesTotal;
            long bytesFree;
            try {
                catalog.calculateSize(context);
            } catch (ArchiveException e2) {
                Log.w("nextapp.fx", "Error getting filesystem stat.", e2);
                // Assigning the final summary before returning keeps the constructor valid; icon
                // stays null on this path.
                this.summary = null;
                return;
            }
            bytesTotal = catalog.getSize();
            bytesFree = catalog.getFreeBytes();
            SizeStats sizeStats = new SizeStats(bytesTotal, bytesFree);
            StringBuilder sb = new StringBuilder();
            // A negative total skips both the cache and the remaining-space line, so the summary
            // is just the description, and any earlier cache entry for this catalog still drives
            // the icon.
            if (sizeStats.bytesTotal >= 0) {
                sizeCache.put(catalog, sizeStats);
                sb.append(TextFormat.formatRemaining(context, sizeStats.bytesTotal, sizeStats.bytesFree));
                sb.append('\n');
            }
            sb.append(catalog.getDescription(context));
            this.summary = sb.toString();
            // Reads back the stats just cached instead of statting again.
            updateIcon(context, true);
            return;
        }
        this.summary = context.getString(Strings.home_system_catalog_summary);
    }

    /**
     * Builds the gauge overlay. Any early return leaves the current icon as it was, which is null
     * for a new item.
     */
    private void updateIcon(Context context, boolean useCache) {
        long bytesTotal;
        long bytesFree;
        Resources resources = context.getResources();
        if (useCache) {
            SizeStats sizeStats = sizeCache.get(this.catalog);
            // A missing entry counts as zero, so the total check below ends with no icon.
            if (sizeStats == null) {
                bytesTotal = 0;
                bytesFree = 0;
            } else {
                bytesTotal = sizeStats.bytesTotal;
                bytesFree = sizeStats.bytesFree;
            }
        } else {
            bytesTotal = this.catalog.getSize();
            bytesFree = this.catalog.getFreeBytes();
        }
        // A zero or negative total gives no usable free ratio, so no gauge is drawn.
        if (bytesTotal <= 0) {
            return;
        }
        String iconName = this.catalog.getIconName();
        if (iconName == null) {
            return;
        }
        Drawable flaggedIcon = ItemIcons.getFlaggedIcon(context.getResources(), iconName, true);
        if (flaggedIcon == null) {
            return;
        }
        Rect iconBounds = ItemIcons.getIconBounds(resources, iconName);
        if (iconBounds == null) {
            return;
        }
        PieDrawable gradientBuilder = new PieDrawable();
        // The start angle is the icon's own offset minus 90.
        gradientBuilder.setStartAngle(ItemIcons.getIconOffset(resources, iconName) - 90);
        // Low-space colors when under 10% free and less than 1 GiB free.
        if (((float) bytesFree) / ((float) bytesTotal) >= 0.1f || bytesFree >= 1073741824) {
            // Among the normal colors, an icon margin of 50 or more selects the first pair.
            if (ItemIcons.getIconMargin(resources, iconName) >= 50) {
                gradientBuilder.setColors(new int[]{Integer.MAX_VALUE, 2130706432});
            } else {
                gradientBuilder.setColors(new int[]{536870911, 788529152});
            }
        } else {
            gradientBuilder.setColors(new int[]{-1342197841, 788529152});
        }
        // Two slices, used first and then free: 8 GiB total with 2 GiB free gives 6 GiB and 2 GiB.
        gradientBuilder.setValues(new float[]{(float) (bytesTotal - bytesFree), (float) bytesFree});
        this.icon = new OverlayDrawable(flaggedIcon, gradientBuilder, iconBounds, false);
    }

    @Override
    public Drawable getIcon() {
        return this.icon;
    }

    @Override
    public String getTitle(Resources resources, Preferences.HomeScreenIndexDisplayMode mode) {
        // Falls back to the catalog's toString when it has no label.
        return this.label == null ? this.catalog.toString() : this.label;
    }

    @Override
    public int getFlags() {
        // User storage gets no flags; every other catalog gets the value 4.
        return this.catalog.isUserStorage() ? 0 : 4;
    }

    @Override
    public String getKey() {
        // A non-user catalog whose root path has exactly one element gets the fixed key System,
        // which RootHomeItem looks up as a home-screen preference. Every other catalog is keyed by
        // class name plus the catalog's string form.
        if (!this.catalog.isUserStorage() && this.catalog.getRootPath().size() == 1) {
            return "System";
        }
        return getClass().getName() + '/' + this.catalog;
    }

    @Override
    public CharSequence getDescription(Resources resources) {
        return this.summary;
    }

    @Override
    public Collection<ActionType> getActions() {
        // Only registered storage catalogs offer removal.
        if (this.catalog instanceof StorageCatalog) {
            return multipleActions;
        }
        return singleActions;
    }

    @Override
    public void performAction(Activity activity, HomeActionHost host, ActionType actionType) {
        if (ActionType.DETAILS.equals(actionType)) {
            Intent intent = new Intent().setClassName(activity, "nextapp.fx.ui.details.DetailsActivity");
            try {
                // If resolving the root node fails, the error is logged and no activity is
                // launched.
                intent.putExtra("nextapp.fx.intent.extra.NODE", this.catalog.resolveNode(this.catalog.getRootPath()));
                ActivityLauncher.launch(activity, intent);
            } catch (ArchiveException e) {
                Log.w("nextapp.fx", "Unexpected error.", e);
            }
        } else if (!ActionType.REMOVE.equals(actionType)) {
        } else {
            // REMOVE on a non-storage catalog does nothing. After a delete, host.refresh lets the
            // host reload its items.
            if (this.catalog instanceof StorageCatalog) {
                StorageRegistry.deleteCatalog(activity, (StorageCatalog) this.catalog);
                host.refresh();
            }
        }
    }

    @Override
    public FilePath getSpec() {
        return this.catalog.getRootPath();
    }

    @Override
    public long getFreeSpace() {
        // Read live from the catalog, unlike the cached stats the icon was drawn from.
        return this.catalog.getFreeBytes();
    }

    @Override
    public String getIconName() {
        String iconName = this.catalog.getIconName();
        // Falls back to folder here, whereas updateIcon draws no gauge when the name is null.
        return iconName == null ? "folder" : iconName;
    }

    @Override
    public long getTotalSize() {
        return this.catalog.getSize();
    }

    /**
     * One stat's total and free byte counts, fixed once built.
     */
    private class SizeStats {
        private final long bytesFree;
        private final long bytesTotal;

        private SizeStats(long bytesTotal, long bytesFree) {
            this.bytesTotal = bytesTotal;
            this.bytesFree = bytesFree;
        }
    }
}
