/*
 * Keeps the node a cell shows, sends preview work to a shared RenderWorker, and takes icons by two
 * paths. setDrawable applies an icon at once. setIcon caches it and posts it to the handler, and
 * the post applies it only if no direct icon came first and the cell still shows that node. The
 * iconSet flag links the two paths. Each setSelected rebuilds the action overlay, whose badges
 * depend on the node kind. Subclasses supply the icon view, the icon size and how icons are
 * applied.
 */
package app.fileitem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import app.core3.ObjectUtils;
import app.preview.ItemThumbnailDispatcher;
import app.preview.PreviewLoader;
import app.preview.PreviewTarget;
import app.preview.ThumbnailCache;
import app.render.RenderWorker;
import app.ui.action.ActionBadgeView;
import app.ui.action.ActionHandler;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import nextapp.maui.ui.dataview.CellView;

/**
 * Base cell for one BaseNode that routes icon loading through a shared RenderWorker and ThumbnailCache,
 * and builds the action overlay from NodeDeps.
 */
abstract class ItemNode extends CellView<BaseNode> implements PreviewTarget {

    /**
     * Shared by the cells it is given to. The no-argument Handler binds to the Looper of the
     * thread that builds this object, so posted icons run on that thread.
     */
    static class NodeDeps {
        final ThemeBuilder.Surface environment;
        final Zoom layout;

        private final RenderWorker<PreviewLoader, ItemNode> iconListener;
        private final ActionHandler<BaseNode> actionHandler;
        private final ThumbnailCache iconCache;
        private final Handler handler;

        NodeDeps(ThemeBuilder.Surface environment, Zoom layout,
                 RenderWorker<PreviewLoader, ItemNode> iconListener, ThumbnailCache iconCache, ActionHandler<BaseNode> actionHandler) {
            this.environment = environment;
            this.layout = layout;
            this.iconListener = iconListener;
            this.iconCache = iconCache;
            this.actionHandler = actionHandler;
            this.handler = new Handler();
        }
    }

    /**
     * Source of the per-instance ids shown by toString.
     */
    private static volatile long counter;

    private final long nodeId;
    private boolean selected;
    private boolean iconSet = false;
    final NodeDeps deps;

    BaseNode currentValue;

    ItemNode(Context context, NodeDeps deps) {
        super(context);
        this.deps = deps;
        nodeId = ++counter;
    }

    @Override
    public void setValue(BaseNode value) {
        super.setValue(value);

        if (currentValue == value) {
            return;
        }
        currentValue = value;
    }

    abstract void applyIcon(Drawable icon, boolean fill);

    @Override
    public void setSource(PreviewLoader renderer) {
        // Without a worker, preview requests are silently dropped; otherwise this cell is queued
        // as the target.
        if (deps.iconListener != null) {
            deps.iconListener.enqueue(renderer, this);
        }
    }

    @Override
    public final void setDrawable(Drawable icon, boolean fill) {
        iconSet = true;
        setIconView(icon, fill);
    }

    @Override
    public void reset() {
        // Removes this cell's pending work from the worker when the cell is reset.
        if (deps.iconListener != null) {
            deps.iconListener.removeView(this);
        }
    }

    void setItemSelected(boolean selected) {
        this.selected = selected;
    }

    boolean isItemSelected() {
        return selected;
    }

    @Override
    public void setIcon(BaseNode node, Drawable icon, boolean fill) {
        if (deps.iconCache != null) {
            // Cached under the node's path even if the cell has moved on, so a later loadIcon of
            // that path finds it.
            deps.iconCache.putEntry(node.getPath(), icon, fill);
        }
        // Clearing the flag here lets the posted apply run, unless setDrawable sets it again
        // before the post executes.
        iconSet = false;
        deps.handler.post(() -> applyIconIfCurrent(node, icon, fill));
    }

    private void applyIconIfCurrent(BaseNode node, Drawable drawable, boolean fill) {
        // An icon set directly in the meantime takes precedence.
        if (iconSet) {
            return;
        }
        BaseNode view = getValue();
        // Drops the icon when a recycled cell now shows another node.
        if (ObjectUtils.objectsEqual(view, node)) {
            applyIcon(drawable, fill);
        }
    }

    abstract int getIconSize();

    /**
     * Subclasses returning true move the action badges to the icon corners; the default places
     * them at the end top.
     */
    boolean usesIconCorners() {
        return false;
    }

    /**
     * The cell is displayed on screen while it holds a value.
     */
    @Override
    public boolean isActive() {
        return currentValue != null && isAttachedToWindow();
    }

    @Override
    public void setSelected(boolean selected, boolean enableActions) {
        super.setSelected(selected, enableActions);
        updateOverlay();
    }

    /**
     * With no action handler, or no current value, the existing overlay is left in place; a cell
     * that is not actionable loses its overlay.
     */
    private void updateOverlay() {
        if (deps.actionHandler == null) {
            return;
        }
        if (!isActionable()) {
            setOverlayView(null);
            return;
        }
        final BaseNode baseNode = currentValue;
        if (baseNode == null) {
            return;
        }
        ActionBadgeView.BadgePosition position = usesIconCorners() ? ActionBadgeView.BadgePosition.ICON_CORNERS : ActionBadgeView.BadgePosition.END_TOP;
        ActionBadgeView<BaseNode> overlay = new ActionBadgeView<>(getContext(), baseNode, position, deps.layout);
        // Each callback captures the node shown when the overlay was built and ignores the value
        // it receives.
        overlay.addDetailsBadge(value -> showDetails(baseNode, value));
        if (baseNode instanceof ContainerNode) {
            overlay.addOpenWithBadge(value -> openInNewWindow(baseNode, value), "action_window_new");
        } else if (baseNode instanceof FileNode) {
            overlay.addOpenWithBadge(value -> openWith(baseNode, value), "action_open_with");
        }
        setOverlayView(overlay);
    }

    private void showDetails(BaseNode baseNode, BaseNode value) {
        deps.actionHandler.handleAction(ActionHandler.Action.DETAILS, baseNode);
    }

    private void openInNewWindow(BaseNode baseNode, BaseNode value) {
        deps.actionHandler.handleAction(ActionHandler.Action.OPEN_IN_NEW_WINDOW, baseNode);
    }

    private void openWith(BaseNode baseNode, BaseNode value) {
        deps.actionHandler.handleAction(ActionHandler.Action.OPEN_WITH, baseNode);
    }

    @Override
    public String toString() {
        BaseNode value = getValue();
        return "(" + nodeId + ") " + getClass().getName() + " Node: " +
            (value == null ? "null" : value.getPath());
    }

    void loadIcon(BaseNode node) {
        if (deps.iconCache != null) {
            ThumbnailCache.CacheEntry cachedIcon = deps.iconCache.getEntry(node.getPath());
            if (cachedIcon != null) {
                // A cache hit is applied at once through setDrawable, with the entry's isScaled
                // flag as fill, and skips the dispatcher.
                setDrawable(cachedIcon.drawable, cachedIcon.isScaled);
                return;
            }
        }
        // On a miss the dispatcher gets the subclass's icon size, the cache and the selection
        // state, with this cell as the preview target.
        ItemThumbnailDispatcher.populate(getContext(), node, getIconSize(), this, deps.iconCache, selected);
    }

    abstract void setIconView(Drawable d, boolean fill);
}
