package app.fileitem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import app.action.ActionOverlay;
import app.action.NodeActionHandler;
import app.core3.ObjectUtils;
import app.preview.IconCache;
import app.preview.IconLoader;
import app.preview.PreviewLoader;
import app.preview.PreviewTarget;
import app.render.RenderWorker;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import nextapp.maui.ui.dataview.CellView;

/**
 * Base cell for one BaseNode that routes icon loading through a shared RenderWorker and IconCache,
 * and builds the action overlay from NodeDeps.
 */
abstract class ItemNode extends CellView<BaseNode> implements PreviewTarget {

    /**
     * Shared collaborators for every node of one view. iconListener, iconCache and actionHandler
     * may be null, and each use checks for that.
     */
    static class NodeDeps {
        final ThemeBuilder.Surface environment;
        final Zoom layout;

        private final RenderWorker<PreviewLoader, ItemNode> iconListener;
        private final NodeActionHandler<BaseNode> actionHandler;
        private final IconCache iconCache;
        private final Handler handler;

        NodeDeps(ThemeBuilder.Surface environment, Zoom layout,
                 RenderWorker<PreviewLoader, ItemNode> iconListener, IconCache iconCache, NodeActionHandler<BaseNode> actionHandler) {
            this.environment = environment;
            this.layout = layout;
            this.iconListener = iconListener;
            this.iconCache = iconCache;
            this.actionHandler = actionHandler;
            // Created on the constructing thread, so posted icon updates run on that thread's
            // looper.
            this.handler = new Handler();
        }
    }

    /**
     * volatile does not make ++counter atomic, so ids are only unique while nodes are constructed
     * on one thread.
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
        // Each node's id is used only in toString to tell nodes apart.
        nodeId = ++counter;
    }

    @Override
    public void setValue(BaseNode value) {
        super.setValue(value);

        // super.setValue still runs for an identical value; only the currentValue update is
        // skipped.
        if (currentValue == value) {
            return;
        }
        currentValue = value;
    }

    abstract void applyIcon(Drawable icon, boolean fill);

    @Override
    public void attachLoader(PreviewLoader renderer) {
        if (deps.iconListener != null) {
            deps.iconListener.bind(renderer, this);
        }
    }

    @Override
    public final void setIconImmediate(Drawable icon, boolean fill) {
        // The flag makes any icon load result still in flight be ignored when it arrives.
        iconSet = true;
        setIconView(icon, fill);
    }

    @Override
    public void detachLoader() {
        if (deps.iconListener != null) {
            deps.iconListener.unbind(this);
        }
    }

    void setItemSelected(boolean selected) {
        this.selected = selected;
    }

    boolean isItemSelected() {
        return selected;
    }

    /**
     * This may be called off the UI thread. The cache is filled at once, but the view is only
     * touched through the handler.
     */
    @Override
    public void onIconLoaded(BaseNode node, Drawable icon, boolean fill) {
        if (deps.iconCache != null) {
            deps.iconCache.put(node.getPath(), icon, fill);
        }
        // Clearing the flag here lets the posted apply run, unless setIconImmediate sets it again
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
        // Cells are recycled, so the icon is applied only if the cell still shows the node it was
        // loaded for.
        if (ObjectUtils.objectsEqual(view, node)) {
            applyIcon(drawable, fill);
        }
    }

    abstract int getIconSize();

    boolean usesIconCorners() {
        return false;
    }

    @Override
    public void onDisplayStateChanged(boolean animate, boolean next) {
        super.onDisplayStateChanged(animate, next);
        updateOverlay();
    }

    private void updateOverlay() {
        if (deps.actionHandler == null) {
            return;
        }
        // An overlay left from an earlier state is removed when overlays are disabled.
        if (!isOverlayEnabled()) {
            setOverlayView(null);
            return;
        }
        // The local is captured by the action lambdas so each action targets the node the overlay
        // was built for.
        final BaseNode baseNode = currentValue;
        if (baseNode == null) {
            return;
        }
        ActionOverlay.Position position = usesIconCorners() ? ActionOverlay.Position.ICON_CORNERS : ActionOverlay.Position.END_TOP;
        ActionOverlay<BaseNode> overlay = new ActionOverlay<>(getContext(), baseNode, position, deps.layout);
        overlay.setDetailsAction(value -> showDetails(baseNode, value));
        if (baseNode instanceof ContainerNode) {
            overlay.addAction(value -> openInNewWindow(baseNode, value), "action_window_new");
        } else if (baseNode instanceof FileNode) {
            overlay.addAction(value -> openWith(baseNode, value), "action_open_with");
        }
        setOverlayView(overlay);
    }

    private void showDetails(BaseNode baseNode, BaseNode value) {
        deps.actionHandler.onAction(NodeActionHandler.Action.DETAILS, baseNode);
    }

    private void openInNewWindow(BaseNode baseNode, BaseNode value) {
        deps.actionHandler.onAction(NodeActionHandler.Action.OPEN_IN_NEW_WINDOW, baseNode);
    }

    private void openWith(BaseNode baseNode, BaseNode value) {
        deps.actionHandler.onAction(NodeActionHandler.Action.OPEN_WITH, baseNode);
    }

    @Override
    public String toString() {
        BaseNode value = getValue();
        return "(" + nodeId + ") " + getClass().getName() + " Node: " +
            (value == null ? "null" : value.getPath());
    }

    /**
     * A cached entry is shown synchronously and skips the loader. On a miss the result arrives
     * later through onIconLoaded.
     */
    void loadIcon(BaseNode node) {
        if (deps.iconCache != null) {
            IconCache.Entry cachedIcon = deps.iconCache.get(node.getPath());
            if (cachedIcon != null) {
                setIconImmediate(cachedIcon.drawable, cachedIcon.fill);
                return;
            }
        }
        IconLoader.load(getContext(), node, getIconSize(), this, deps.iconCache, selected);
    }

    abstract void setIconView(Drawable d, boolean fill);
}
