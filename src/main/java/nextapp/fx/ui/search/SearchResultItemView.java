/*
 * Renders one search result as a themed card with a title, optional parent-location and date/size
 * lines, and a thumbnail. All cells share one ResultViewConfig from the results grid, so zoom,
 * detail and folder-data settings take effect the next time a cell is bound through setValue.
 * Thumbnails come from the shared ThumbnailCache when present; otherwise ItemThumbnailDispatcher
 * is asked to populate this view, and the loaded icon arrives through setIcon, which caches it and
 * posts it to the config's handler. Because cells are rebound to other items, applyLoadedIcon
 * applies an icon only while its node still matches the cell's current item. Selecting a cell adds
 * an overlay of action badges routed to the config's ActionHandler.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import app.error.ArchiveException;
import app.card.IconTextCard;
import app.catalog.CatalogItem;
import app.core3.ObjectUtils;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;
import listener.ActionListener;
import app.ui.action.ActionBadgeView;
import app.ui.action.ActionHandler;
import app.preview.ItemThumbnailDispatcher;
import app.preview.ThumbnailCache;
import app.preview.PreviewLoader;
import app.preview.PreviewTarget;
import app.render.RenderWorker;
import app.res.ColorIds;
import app.text.TextFormat;
import app.ui.util.ViewUtil;

import node.BaseNode;

import nextapp.fx.ui.res.ItemIcons;
import nextapp.maui.ui.IconView;
import nextapp.maui.ui.dataview.CellView;

class SearchResultItemView extends CellView<CatalogItem> implements PreviewTarget {
    /**
     * Settings shared by every cell: the final colours are fixed from the theme at construction,
     * while zoom, detailsEnabled and folderDataAvailable can change and are read on each bind.
     */
    static class ResultViewConfig {
        private final int titleColor;
        private final ActionHandler<CatalogItem> actionListener;
        private final boolean lightTheme;
        private boolean detailsEnabled;
        private final Handler handler;
        private final ThumbnailCache iconCache;
        private final int textColor;
        private final RenderWorker<PreviewLoader, SearchResultItemView> viewFactory;
        private Zoom zoom;
        private boolean folderDataAvailable = true;

        ResultViewConfig(Context context, RenderWorker<PreviewLoader, SearchResultItemView> viewFactory, ThumbnailCache iconCache, Zoom zoom,
                         boolean detailsEnabled, ActionHandler<CatalogItem> actionListener) {
            this.viewFactory = viewFactory;
            this.iconCache = iconCache;
            this.zoom = zoom;
            this.detailsEnabled = detailsEnabled;
            this.actionListener = actionListener;
            Resources resources = context.getResources();
            ThemeBuilder theme = ThemeBuilder.from(context);
            // new Handler() binds to the looper of the constructing thread, so icon updates posted
            // from setIcon run there.
            this.handler = new Handler();
            lightTheme = theme.isLightSurface(ThemeBuilder.Surface.CONTENT);
            // Titles use plain black or white to contrast with the content surface; the secondary
            // lines use the theme's secondary card text colour.
            titleColor = lightTheme ? Color.BLACK : Color.WHITE;
            textColor = resources.getColor(lightTheme ? ColorIds.card_text_secondary_light : ColorIds.card_text_secondary_dark);
        }

        void setFolderDataAvailable(boolean folderDataAvailable) {
            this.folderDataAvailable = folderDataAvailable;
        }

        void setDetailsEnabled(boolean detailsEnabled) {
            this.detailsEnabled = detailsEnabled;
        }

        void setZoom(Zoom zoom) {
            this.zoom = zoom;
        }
    }

    private final ResultViewConfig config;
    private final Context context;
    private IconTextCard itemView;
    private final Resources resources;
    private final ThemeBuilder theme;
    /**
     * Set by setDrawable and cleared by setIcon; if a drawable is applied between setIcon and its
     * posted applyLoadedIcon, the posted icon is skipped.
     */
    private boolean iconApplied = false;

    public SearchResultItemView(Context parent, ResultViewConfig config) {
        super(parent);
        context = parent;
        this.config = config;
        theme = ThemeBuilder.from(parent);

        resources = getResources();
    }

    /**
     * Returns the display label of the item's parent path, or null when the item has no parent or
     * its node cannot be resolved; a NOT_FOUND error is dropped quietly, any other is logged.
     */
    private String buildParentLabel(CatalogItem catalogItem) {

        try {
            BaseNode parent = catalogItem.getFile(context).getParent();
            if (parent == null) {
                return null;
            }
            return parent.getPath().getLabel(context);
        } catch (ArchiveException e) {
            if (e.getErrorType() == ArchiveException.ErrorType.NOT_FOUND) {
                return null;
            }
            Log.w("nextapp.fx", "Error rendering search result: " + catalogItem.getLocation(), e);
            return null;
        }
    }

    private void showActionMenu() {
        // Rebuilt on every selection change; a cell that is not actionable has its overlay
        // removed. The details badge is always added, and the second badge opens a folder in a new
        // window or a file through OPEN_WITH.
        if (!isActionable()) {
            setOverlayView(null);
            return;
        }

        CatalogItem catalogItem = getValue();
        if (catalogItem == null) {
            return;
        }

        ActionBadgeView<CatalogItem> contextMenu = new ActionBadgeView<>(getContext(), catalogItem, ActionBadgeView.BadgePosition.END_BOTTOM, config.zoom);
        // The badge's selection argument is ignored; each handler acts on the item captured here.
        contextMenu.addDetailsBadge((CatalogItem selection) -> openDetails(catalogItem, selection));

        String actionBundleKey;
        ActionListener<CatalogItem> listener;
        if (catalogItem.isDirectory()) {
            actionBundleKey = "action_window_new";
            listener = (CatalogItem selection) -> openInNewWindow(catalogItem, selection);
        } else {
            actionBundleKey = "action_open_with";
            listener = (CatalogItem selection) -> openWith(catalogItem, selection);
        }
        contextMenu.addOpenWithBadge(listener, actionBundleKey);

        setOverlayView(contextMenu);
    }

    /**
     * Runs on the handler's thread after setIcon; the equality check against the current item's
     * node stops an icon loaded for an earlier binding from landing on a recycled cell.
     */
    private void applyLoadedIcon(BaseNode node, Drawable drawable, boolean fill) {
        if (iconApplied) {
            return;
        }

        CatalogItem value = getValue();
        if (value == null) {
            return;
        }

        try {
            if (ObjectUtils.objectsEqual(value.getFile(context), node)) {
                setDrawable(drawable, fill);
            }
        } catch (ArchiveException e) {
            Log.d("nextapp.fx", "Failed to retrieve node from SearchResult.");
        }
    }

    private void openDetails(CatalogItem catalogItem, CatalogItem selection) {
        config.actionListener.handleAction(ActionHandler.Action.DETAILS, catalogItem);
    }

    private void openInNewWindow(CatalogItem catalogItem, CatalogItem selection) {
        config.actionListener.handleAction(ActionHandler.Action.OPEN_IN_NEW_WINDOW, catalogItem);
    }

    private void openWith(CatalogItem catalogItem, CatalogItem selection) {
        config.actionListener.handleAction(ActionHandler.Action.OPEN_WITH, catalogItem);
    }

    @Override
    public void setSource(PreviewLoader loader) {
        // Queues the loader on the shared RenderWorker with this cell as its target; reset removes
        // the cell from that worker again.
        config.viewFactory.enqueue(loader, this);
    }

    @Override
    public void setDrawable(Drawable drawable, boolean fill) {
        // Before the first setValue there is no card, so the drawable is dropped and iconApplied
        // stays unchanged.
        if (itemView == null) {
            return;
        }
        iconApplied = true;
        // fill selects setIconFill over setIcon; cache hits pass their isScaled flag here.
        if (fill) {
            itemView.setIconFill(drawable);
        } else {
            itemView.setIcon(drawable);
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void reset() {
        config.viewFactory.removeView(this);
    }

    @Override
    public void setIcon(BaseNode file, Drawable drawable, boolean fill) {
        // Caching by path lets a later bind of the same node reuse the icon without loading it
        // again.
        this.config.iconCache.putEntry(file.getPath(), drawable, fill);
        iconApplied = false;

        config.handler.post(() ->
                applyLoadedIcon(file, drawable, fill));
    }

    public void fillIconBounds(Rect out) {
        // Leaves out untouched when no card exists yet.
        if (itemView == null) {
            return;
        }
        itemView.getIconBounds(out);
    }

    @Override
    public void setSelected(boolean selected, boolean enableActions) {
        super.setSelected(selected, enableActions);
        showActionMenu();
    }

    @Override
    protected void setState(CellState state) {
        // Pressed state is cleared on every state change before the card is restyled as selected
        // or not.
        setPressed(false);
        if (itemView == null) {
            return;
        }
        theme.styleCard(itemView, ThemeBuilder.Surface.CONTENT, state == CellState.SELECTED);
    }

    @Override
    public void setValue(CatalogItem value) {
        super.setValue(value);

        // The card is created once per cell and reused across bindings; only zoom-dependent sizes
        // and content are reapplied each time.
        if (itemView == null) {
            itemView = theme.createCard(ThemeBuilder.Surface.CONTENT);
            itemView.setDuplicateParentStateEnabled(true);

            itemView.setIconPositionHorizontal(IconView.IconPosition.CENTER);
            itemView.setIconBackgroundColor(resources.getColor(config.lightTheme
                    ? ColorIds.card_icon_background_light : ColorIds.card_icon_background_dark));
            // Gives the icon area a 4:3 shape.
            itemView.setIconAspect(1.33333F);

            itemView.setTitleColor(config.titleColor);
            itemView.setLine1Color(config.textColor);
            itemView.setLine2Color(config.textColor);

            setContentView(itemView);
        }
        itemView.setTitleSize(config.zoom.interpolate(15f, 21f));

        float smallerSize = config.zoom.interpolate(12f, 16f);
        itemView.setLine1Size(smallerSize);
        itemView.setLine2Size(smallerSize);

        int iconSize = config.zoom.interpolateInt(40, 64);
        // The icon size stays in sp for the thumbnail request and is converted to pixels for the
        // card layout.
        int iconSizePx = ViewUtil.spToPx(context, iconSize);

        int spacingSize = config.zoom.interpolateInt(theme.baseSize / 4, theme.baseSize / 2);
        itemView.setLayoutSizes(iconSizePx, 0, spacingSize);

        // A null item clears every text line and the icon, after the sizes have been applied.
        if (value == null) {
            itemView.setTitle(null);
            itemView.setIcon(null);
            itemView.setLine1Text(null);
            itemView.setLine2Text(null);
            return;
        }

        boolean directory = value.isDirectory();
        itemView.setTitle(value.getName(this.context));
        CharSequence line1 = null;
        if (config.folderDataAvailable) {
            // Lower zoom levels drop lines: the parent line needs a level above -750 and the
            // date/size line one above -500, so at -600 only the parent line remains.
            if (config.zoom.getLevel() > -750) {
                line1 = buildParentLabel(value);
            }
        }
        itemView.setLine1Text(line1);

        CharSequence line2 = null;
        if (config.zoom.getLevel() > -500) {
            StringBuilder sb = new StringBuilder();
            long modified = value.getModified();
            // Long.MIN_VALUE marks an unknown modification time and -1 an unknown size, and each
            // is then left out. With both present the line reads date or time, a comma, then size;
            // time is shown when details are enabled, which the grid does for date sorting.
            if (modified != Long.MIN_VALUE) {
                sb.append(config.detailsEnabled ? TextFormat.formatTime(context, modified) : TextFormat.formatDate(context, modified));
            }
            if (!directory && value.getSize() != -1L) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(TextFormat.formatSize(value.getSize(), true));
            }
            line2 = sb;
        }
        itemView.setLine2Text(line2);

        try {
            BaseNode node = value.getFile(context);
            ThumbnailCache.CacheEntry entry = config.iconCache.getEntry(node.getPath());
            boolean iconLoaded = false;
            // A cache hit is applied at once and marks the icon as applied, so no thumbnail
            // request is made.
            if (entry != null) {
                setDrawable(entry.drawable, entry.isScaled);
                iconLoaded = true;
            }

            if (!iconLoaded) {
                // On a cache miss, the result arrives later through setIcon.
                ItemThumbnailDispatcher.populate(context, node, iconSize, this, null, theme.contentLight);
            }
        } catch (ArchiveException e) {
            Log.w("nextapp.fx", "Unable to retrieve node for search result:" + value.getLocation(), e);
            // When the node cannot be resolved, a generic folder or file icon at the pixel size
            // replaces the thumbnail.
            String genericIconId = directory ? "folder" : "file_generic";
            itemView.setIcon(ItemIcons.getIconWithFlags(getResources(), genericIconId, iconSizePx));
        }
    }
}
