/*
 * Shows a folder listing inside a swipe-refresh container. The container's content switches
 * between the DirectoryView list, a MessageCard for empty, error or warning states, and a delayed
 * progress placeholder. Actions, selections and context menus from the list become OperationType
 * events for the single OperationListener. lastSelected and previousSelected track the two most
 * recent distinct selections so a range can be reported as SELECT_BETWEEN. schedulePlaceholder
 * posts placeholderRunnable after 300 ms, and showing a listing or message removes it first, so a
 * fast load never shows the placeholder.
 */
package app.ui.dialog2;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import app.card.RefreshContainer;
import app.core.DebugFlags;
import app.error.ArchiveException;
import app.error.FilePath;
import app.core2.ViewMode;
import app.fileitem.DirectoryView;
import app.fileitem.SelectionCountListener;
import app.res.Strings;
import app.ui.action.ActionHandler;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;
import app.ui.util.ViewUtil;
import node.BaseNode;
import node.NodeSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import nextapp.fx.ui.animation.ViewAnimations;
import nextapp.fx.ui.widget.DelayedProgressView;
import nextapp.fx.ui.widget.MessageCard;

/**
 * A component for viewing file listings.  Handles default
 * content messages for empty, unsupported, and inaccessible
 * directories.
 */
public class DirectoryViewer extends FrameLayout {
    /**
     * Remembered so refresh can show the same empty message again.
     */
    private ContentState contentState = ContentState.NO_ITEMS;
    public enum ContentState {
        NO_ITEMS,
        NO_ITEMS_EXCEPT_HIDDEN,
        NO_SUPPORTED_ITEMS,
    }

    public interface OperationListener {
        void onOperation(OperationType operationType, Collection<BaseNode> fileCollection);
        void onItemSelected(BaseNode file, boolean selected);
    }
    public enum OperationType {
        DEFAULT,
        REFRESH_ALL,
        SELECT,
        SELECT_BETWEEN,
        DETAILS,
        OPEN_WITH,
        OPEN_IN_NEW_WINDOW,
    }

    private BaseNode lastSelected;
    private BaseNode previousSelected;
    private FilePath currentFolder;
    /**
     * Null after an error or warning; an empty array after setContentEmpty.
     */
    private BaseNode[] items;
    private Rect actionItemIconBounds;
    private final RefreshContainer swipeRefresh;
    private OperationListener listener;
    private final DirectoryView listView;
    private final ThemeBuilder environment;
    /**
     * A pending scroll position that the next setContent applies.
     */
    private int listScrollPosition;
    private boolean animated = false;
    private ThemeBuilder.Surface container = ThemeBuilder.Surface.ACTIVITY;
    private final Handler handler = new Handler();
    private DelayedProgressView placeholderView;
    private boolean translucent = false;
    /**
     * Stays -1 until setFocusId is called; setContent passes it to the list.
     */
    private int focusId = -1;

    /**
     * We track the current {@link NodeSorter.SortOrder} so that when the contents
     * are updated asynchronously, the sort order can be applied.
     */
    private NodeSorter.SortOrder sortState = NodeSorter.SortOrder.defaultOrder;

    public DirectoryViewer(Context context) {
        super(context);

        environment = ThemeBuilder.from(context);
        swipeRefresh = environment.createSwipeRefresh();
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
        addView(swipeRefresh);

        // The list is not attached here; showListing places it in swipeRefresh when content
        // arrives.
        listView = new DirectoryView(context);
        listView.setOnActionListener((value) -> onItemAction(value));
        listView.setOnSelectionContextListener((selection, value) -> onSelectionContext(selection, value));
        listView.setOnSelectListener((value, wasSelected) -> onSelectChanged(value, wasSelected));
        listView.setOnContextActionListener((action, value) -> onContextAction(action, value));
    }

    private void clearSelectionRange() {
        lastSelected = null;
        previousSelected = null;
    }

    /**
     * Synchronized with setOnOperationListener, so swapping the listener cannot interleave with a
     * notification.
     */
    private synchronized void notifyOperation(OperationType operationType, Collection<BaseNode> fileCollection) {
        if (listener != null) {
            listener.onOperation(operationType, fileCollection);
        }
    }

    private synchronized void notifySelection(BaseNode value, boolean wasSelected) {
        if (listener != null) {
            listener.onItemSelected(value, wasSelected);
        }
    }

    /**
     * The spinner stops at once; the refresh itself is left to the listener.
     */
    private void onRefresh() {
        notifyOperation(OperationType.REFRESH_ALL, null);
        swipeRefresh.setRefreshing(false);
    }

    private void onItemAction(BaseNode value) {
        if (value == null) {
            return;
        }
        // Captured before notifying, so the listener can read getActionItemIconBounds during the
        // callback.
        this.actionItemIconBounds = listView.getValueBounds(value);
        notifyOperation(OperationType.DEFAULT, Collections.singleton(value));
        setLastSelected(value);
    }

    /**
     * When more than one item is selected, the event becomes a range between the two most recent
     * distinct selections, sent as [lastSelected, previousSelected]; if either is missing, nothing
     * is sent. With one item or none, the list's selection is sent as a plain SELECT.
     */
    private void onSelectionContext(Collection selection, BaseNode value) {
        setLastSelected(value);
        Collection<BaseNode> notificationSelection;
        OperationType operationType;
        if (getSelectionSize() > 1) {
            if (lastSelected == null || previousSelected == null) {
                // Invalid selection state to support selection range.
                // Do nothing.
                return;
            }
            notificationSelection = new ArrayList<BaseNode>();
            notificationSelection.add(lastSelected);
            notificationSelection.add(previousSelected);
            operationType = OperationType.SELECT_BETWEEN;
        } else {
            notificationSelection = selection;
            operationType = OperationType.SELECT;
        }
        notifyOperation(operationType, notificationSelection);
    }

    /**
     * Deselecting any item clears both range anchors, so the next range needs two fresh
     * selections.
     */
    private void onSelectChanged(BaseNode value, boolean wasSelected) {
        if (wasSelected) {
            setLastSelected(value);
        } else {
            clearSelectionRange();
        }
        notifySelection(value, wasSelected);
    }

    /**
     * Only the three mapped actions are forwarded; any other action is ignored.
     */
    private void onContextAction(ActionHandler.Action action, BaseNode value) {
        OperationType operationType;
        switch (action) {
            case DETAILS:
                operationType = OperationType.DETAILS;
                break;

            case OPEN_WITH:
                operationType = OperationType.OPEN_WITH;
                break;

            case OPEN_IN_NEW_WINDOW:
                operationType = OperationType.OPEN_IN_NEW_WINDOW;
                break;

            default:
                return;
        }
        notifyOperation(operationType, Collections.singleton(value));
    }

    private void showMessage(int messageId,
                             String imageType,
                             boolean error) {
        String s = getResources().getString(messageId);
        showMessageView(s, imageType, error);
    }

    private void showMessageView(String message,
                                 String imageType,
                                 boolean error) {
        // Cancels a pending placeholder so it cannot replace this message.
        handler.removeCallbacks(placeholderRunnable);
        MessageCard c = MessageCard.create(getContext(),
                error ? MessageCard.MessageType.ERROR : MessageCard.MessageType.DEFAULT,
                message,
                imageType,
                environment.isLightSurface(container));
        swipeRefresh.setView(c);
        if (animated) {
            ViewAnimations.bounceIn(250L, null, c);
        }

        // Clear the list's content.
        listView.setFolder(null, new BaseNode[] {} );
    }

    /**
     * Shifts the pair only for a different item; e.g. selecting A then B gives previous A and last
     * B, and touching B again keeps that pair instead of making both B.
     */
    private void setLastSelected(BaseNode value) {
        if (lastSelected == null || !lastSelected.equals(value)) {
            previousSelected = lastSelected;
            lastSelected = value;
        }
    }

    /**
     * Sorts with the mode from the current sortState, so items delivered asynchronously follow the
     * latest order.
     */
    private void showListing(FilePath folder, BaseNode[] items) {
        handler.removeCallbacks(placeholderRunnable);
        listView.setFolderSorted(folder, items, sortState.sortMode);
        listView.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
        swipeRefresh.setView(listView);
    }

    /**
     * Shows the stored state again. The empty branch is reached only after setContent was given an
     * empty array, because setContentEmpty and the error paths clear currentFolder.
     */
    public void refresh() {
        if (currentFolder == null || items == null) {
            return;
        }
        if (items.length == 0) {
            setContentEmpty(contentState);
            return;
        }
        showListing(currentFolder, items);
    }

    public void stopScrolling() {
        listView.refreshZoom();
    }

    /**
     * Clears both range anchors along with the list's selection.
     */
    public void clearSelection() {
        lastSelected = null;
        previousSelected = null;
        listView.setSelection(null);
    }

    public Rect getActionItemIconBounds() {
        return actionItemIconBounds;
    }

    public int getListScrollPosition() {
        return listView.getScrollPosition();
    }

    public Rect getScreenBoundsUnencumbered() {
        return listView.getScreenBoundsUnencumbered();
    }

    public Collection<BaseNode> getSelection() {
        return listView.getSelection();
    }

    public int getSelectionSize() {
        return listView.getSelectionSize();
    }

    public void finishSelectionMode() {
        listView.clearCache();
    }

    public boolean isItemSelected(BaseNode file) {
        return listView.isValueSelected(file);
    }

    /**
     * Drops the listing and range state, so refresh does nothing until new content is set.
     */
    public synchronized void showActionWarning() {
        items = null;
        currentFolder = null;
        previousSelected = null;
        lastSelected = null;
        showMessage(Strings.unsupported_action_warning,  "action_warning", true);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
        listView.setAnimated(animated);
    }

    public void setContainer(ThemeBuilder.Surface container) {
        this.container = container;
        listView.setContainer(container);
    }

    /**
     * Stores the state for refresh and maps it to a message; NO_ITEMS and any other value get the
     * generic empty message.
     */
    public synchronized void setContentEmpty(ContentState contentState) {
        this.currentFolder = null;
        this.items = new BaseNode[0];
        this.lastSelected = null;
        this.previousSelected = null;
        this.contentState = contentState;

        int message;
        switch (contentState) {
            case NO_ITEMS_EXCEPT_HIDDEN:
                message = Strings.folder_message_empty_visible;
                break;

            case NO_SUPPORTED_ITEMS:
                message = Strings.folder_message_empty_supported;
                break;

            case NO_ITEMS:
            default:
                message = Strings.folder_message_empty;
                break;
        }
        showMessage(message, "action_no_items", false);
    }

    /**
     * A null exception gets a generic message; otherwise the exception's own description is shown.
     */
    public synchronized void setContentError(ArchiveException e) {
        if (DebugFlags.ENABLED) {
            Log.d("nextapp.fx", "DirectoryViewer error.", e);
        }
        currentFolder = null;
        items = null;
        lastSelected = null;
        previousSelected = null;

        if (e == null) {
            showMessage(Strings.unknown_directory_access_error, "action_warning", true);
        } else {
            showMessageView(e.describe(getContext()), "action_warning", true);
        }
    }

    public void setFocusId(int id) {
        this.focusId = id;
    }

    public void setHeaderContent(View headerView) {
        listView.setHeaderContent(headerView);
    }

    public void setListScrollPosition(int listScrollPosition) {
        this.listScrollPosition = listScrollPosition;
    }

    public synchronized void setOnOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    public void setSelection(Collection<BaseNode> files) {
        listView.setSelection(files);
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        listView.setSelectionEnabled(selectionEnabled);
    }

    public void setSortState(NodeSorter.SortOrder sortState) {
        this.sortState = sortState;
    }

    public void setSwipeRefreshEnabled(boolean swipeRefreshEnabled) {
        swipeRefresh.setEnabled(swipeRefreshEnabled);
    }

    public void setSystemInsets(Rect systemInsets) {
        listView.setSystemInsets(systemInsets);
    }

    /**
     * A placeholder created later gets the flag in showPlaceholder.
     */
    public void setTranslucent(boolean translucent) {
        this.translucent = translucent;
        if (placeholderView != null) {
            placeholderView.setTranslucent(translucent);
        }
    }

    public void setViewMode(ViewMode viewMode) {
        listView.setViewMode(viewMode);
    }

    public void setViewZoom(Zoom thumbnailZoom) {
        listView.setViewZoom(thumbnailZoom);
    }

    /**
     * Always resets the range anchors. With retainSelection, items still present stay selected and
     * the rest are deselected; e.g. a selection of {A, B} with new items [A, C] leaves only A
     * selected. The stored scroll position and focus id are then applied to the list.
     */
    public synchronized void setContent(FilePath path, BaseNode[] items, boolean retainSelection) {
        this.currentFolder = path;
        this.items = items;
        this.previousSelected = null;
        this.lastSelected = null;

        if (retainSelection) {
            // Copied into a new HashSet, so the removals below work on that copy.
            Collection<BaseNode> selectedFiles = new HashSet<>(getSelection());
            for (BaseNode file : items) {
                selectedFiles.remove(file);

            }
            for (BaseNode file : selectedFiles) {
                setItemSelected(file, false);
            }
        } else {
            clearSelection();
        }

        showListing(path, items);
        listView.setScrollPosition(listScrollPosition);
        listView.setFocusId(focusId);
    }

    public void applyFilter(String filterPattern, SelectionCountListener selectionCountListener) {
        listView.setFilter(filterPattern, selectionCountListener);
    }

    public void setItemSelected(BaseNode file, boolean selected) {
        listView.setValueSelected(file, selected);
    }

    /**
     * Creates the placeholder once and reuses it, resetting its status text on each call. The
     * placeholder is installed and the list cleared only when it is not already attached.
     */
    void showPlaceholder() {
        handler.removeCallbacks(placeholderRunnable);
        if (placeholderView == null) {
            placeholderView = new DelayedProgressView(getContext());
            placeholderView.setTranslucent(translucent);
        }
        placeholderView.setStatusText(null, null);
        if (placeholderView.getParent() == null) {
            // Show the placeholder and clear the list's content.
            swipeRefresh.setView(placeholderView);
            listView.setFolder(null, new BaseNode[] { } );
        }
    }

    /**
     * Restarts the 300 ms delay on each call; showing a listing or message before it runs out
     * cancels it.
     */
    public void schedulePlaceholder() {
        handler.removeCallbacks(placeholderRunnable);
        handler.postDelayed(placeholderRunnable, 300L);
    }


    /**
     * A {@link Runnable} that can be referenced and canceled
     * by the containing view if it becomes unnecessary.
     */
    private final Runnable placeholderRunnable = () -> showPlaceholder();

    /**
     * Ignored until showPlaceholder has created the placeholder.
     */
    public void setPlaceholderText(CharSequence title, CharSequence detail) {
        if (placeholderView != null) {
            placeholderView.setStatusText(title, detail);
        }
    }
}
