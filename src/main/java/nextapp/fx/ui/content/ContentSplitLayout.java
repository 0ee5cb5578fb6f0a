/*
 * A split pane holds one or two ContentWindow children, and each one displays a WindowModel taken
 * from a shared WindowModelList. updateWindows sets single or dual mode and adds or removes
 * windows to match, filling new windows first with models that no window shows yet. One window at
 * a time is focused: a focus change toggles the active state, notifies the WindowListener and
 * broadcasts a window-update intent. Splitter gestures from SplitterController come back through
 * splitListener to collapse, resize or flip, and splitter orientation follows the device
 * configuration. lastWindowItem remembers the path of the most recently replaced content so that a
 * flip can return to it.
 */
package nextapp.fx.ui.content;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core2.Preferences;
import app.error.FilePath;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.SplitPane;
import app.res.DrawableIds;
import app.ui.util.ViewUtil;

/**
 * Two-window split layout panel for the content browser.
 */
class ContentSplitLayout extends SplitPane {
    private final Resources resources;
    /**
     * Used only to detect a TV device, which forces a top/bottom split.
     */
    private final Preferences deviceProfile;
    private final ContentActivity host;
    /**
     * Current split orientation, recomputed from the configuration on each updateSplitter call.
     */
    private SplitOrientation splitLayout;
    /**
     * 10 sp in pixels; this sets the splitter thickness and, multiplied by twelve, the minimum
     * window height.
     */
    private final int splitterSize;
    private final int minWindowHeight;

    private final WindowModelList contentModel;

    private final SplitterController splitterHandler;

    /**
     * The single window in active state; it is null when there are no windows.
     */
    private ContentWindow focusedWindow;

    private final SplitterController.SplitListener splitListener = new SplitterController.SplitListener() {
        @Override
        public void closeFirst() {
            // Closing the first window focuses the second, then collapses to single mode, so only
            // the second window remains.
            focusSecondWindow();
        }

        @Override
        public void setSplitPosition(int position) {
            onSplitPosition(position);
        }

        @Override
        public void closeSecond() {
            focusFirstWindow();
        }

        @Override
        public void flip() {
            swapWindows();
        }

        @Override
        public void onGestureStart() {
        }
    };

    private boolean dualWindow;

    /**
     * Latest system insets; the same Rect object is passed into every WindowConfiguration rather
     * than copied.
     */
    private Rect systemInsets = new Rect();

    private WindowListener windowListener;

    /**
     * Content changes reach the listener only from the focused window, so the listener always
     * tracks the focused content.
     */
    private final WindowView.WindowChangeListener windowChangeListener =
    new WindowView.WindowChangeListener() {
        @Override
        public void onChanged(WindowView window) {
            if (focusedWindow == window) {
                if (windowListener != null) {
                    windowListener.onWindowSelected(window);
                }
            }
        }
    };

    private final SplitterOverlay splitterOverlay = new SplitterOverlay();

    /**
     * Path of the last content that was replaced or removed; swapWindows uses it as its preferred
     * flip target.
     */
    private FilePath lastWindowItem = null;

    interface WindowListener {
        void onWindowSelected(WindowView window);

        void onWindowsReordered();
    }

    enum SplitOrientation {
        TOP_BOTTOM, LEFT_RIGHT
    }

    ContentSplitLayout(ContentActivity host, WindowModelList contentModel) {
        super(host);
        this.resources = host.getResources();
        this.deviceProfile = Preferences.getInstance(host);
        this.host = host;
        // The splitter controller must exist before updateSplitter and touch handling run, because
        // both use it.
        this.splitterHandler = new SplitterController(host, this, this, splitListener);
        this.splitLayout = computeLayout();
        this.splitterSize = ViewUtil.spToPx(host, 10);
        this.minWindowHeight = splitterSize * 12;
        // contentModel must be set before adjustWindowCount, because addWindow reads models from
        // it; with dualWindow false, exactly one window is created and focused.
        this.contentModel = contentModel;

        updateSplitter();
        adjustWindowCount(false);
    }

    /**
     * Matches by identity, so only the exact model instance a window displays is found.
     */
    private ContentWindow findWindowByItem(WindowModel item) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v instanceof ContentWindow) {
                ContentWindow window = (ContentWindow) v;
                if (window.getContentSource() == item) {
                    return window;
                }
            }
        }
        return null;
    }

    /**
     * Casts every child, so every child must be a ContentWindow. The returned list is a snapshot,
     * which lets callers remove views while they iterate over it.
     */
    private List<ContentWindow> getWindows() {
        int childCount = getChildCount();
        List<ContentWindow> windows = new ArrayList<ContentWindow>(childCount);
        for (int i = 0; i < childCount; i++) {
            windows.add((ContentWindow) getChildAt(i));
        }
        return windows;
    }

    /**
     * A TV always splits top/bottom; otherwise landscape gives left/right and portrait gives
     * top/bottom.
     */
    private SplitOrientation computeLayout() {
        if (deviceProfile.isDeveloperTV()) {
            return SplitOrientation.TOP_BOTTOM;
        }
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            ? SplitOrientation.LEFT_RIGHT : SplitOrientation.TOP_BOTTOM;
    }

    /**
     * Reuses the first model not shown in any window and creates a new model only when none is
     * free. A preview window is inserted at index 0 and any other window is appended.
     */
    private void addWindow(boolean selectNewWindow, boolean preview) {
        WindowModel item = findUnassignedItem();
        if (item == null) {
            item = contentModel.obtainWindowModel(null, false);
        }
        ContentWindow window = new ContentWindow(host);
        window.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        window.setContent(item, MediaLauncher.NONE);
        if (preview) {
            addView(window, 0);
        } else {
            addView(window);
        }
        // The new window takes focus when asked to, or when no window holds focus, which keeps
        // focus non-null while windows exist.
        if (selectNewWindow || focusedWindow == null) {
            setFocusedWindow(window);
        }
        updateWindowConfigs();
    }

    private void removeWindow(ContentWindow window) {
        WindowModel item = window.getContentSource();
        if (item != null) {
            lastWindowItem = item.getPath();
        }
        // Before removal the path is recorded so that a later flip can bring this content back; if
        // the focused window is removed, focus falls to the first remaining window.
        removeView(window);
        if (focusedWindow == window) {
            List<ContentWindow> windows = getWindows();
            setFocusedWindow(windows.size() == 0 ? null : windows.get(0));
        }
        updateWindowConfigs();
    }

    private void setFocusedWindow(ContentWindow w) {
        // Setting the same window again does nothing. Otherwise the old window is deactivated and
        // the new one activated, and the broadcast is sent even when focus is cleared to null.
        if (w == focusedWindow) {
            return;
        }
        if (focusedWindow != null) {
            focusedWindow.setActiveState(false);
        }
        focusedWindow = w;
        if (focusedWindow != null) {
            focusedWindow.setActiveState(true);
            if (windowListener != null) {
                windowListener.onWindowSelected(focusedWindow);
            }
        }

        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("nextapp.fx.intent.action.ACTION_WINDOW_UPDATE"));
    }

    private void deactivateWindows() {
        List<ContentWindow> windows = getWindows();

        for (WindowView windowView : windows) {
            windowView.reconfigure(false);
        }
    }

    /**
     * Every window except the focused one is removed. The recorded path belongs to the last window
     * removed.
     */
    private void removeExtraWindows() {
        for (ContentWindow w : getWindows()) {
            if (w != focusedWindow) {
                WindowModel item = w.getContentSource();
                if (item != null) {
                    lastWindowItem = item.getPath();
                }
                removeView(w);
            }
        }
        updateWindowConfigs();
    }

    private void focusSecondWindow() {
        List<ContentWindow> windows = getWindows();
        // This only acts when there are exactly two windows; focusing the second and then
        // switching to single mode leaves only the second window.
        if (windows.size() != 2) return;
        setFocusedWindow(windows.get(1));
        updateWindows(false, false);
        if (windowListener != null) {
            windowListener.onWindowsReordered();
        }
    }

    private void focusFirstWindow() {
        List<ContentWindow> windows = getWindows();
        if (windows.size() != 2) return;
        setFocusedWindow(windows.get(0));
        updateWindows(false, false);
        if (windowListener != null) {
            windowListener.onWindowsReordered();
        }
    }

    /**
     * For example, with dualWindow true and one child, addWindow runs once with selection on, so
     * the new window takes focus. In single mode with two children, the unfocused window is
     * removed.
     */
    private void adjustWindowCount(boolean preview) {
        int targetWindowCount = dualWindow ? 2 : 1;

        if (getChildCount() > targetWindowCount) {
            removeExtraWindows();
        } else {
            while (getChildCount() < targetWindowCount) {
                addWindow(true, preview);
            }
        }
    }

    private WindowModel findUnassignedItem() {
        // The list is copied so that removing the shown models leaves the shared model list
        // unchanged; the first model left over is returned, or null if every model is on screen.
        List<WindowModel> items = new ArrayList<WindowModel>(contentModel.getWindowModels());
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof ContentWindow) {
                ContentWindow w = (ContentWindow) v;
                items.remove(w.getContentSource());
            }
        }
        return items.size() > 0 ? items.get(0) : null;
    }

    int getWindowCount() {
        return getChildCount();
    }

    /**
     * Retrieves the active window for overlay purposes.
     *
     * @return In dual window mode, the second window if there are bottom or right system insets, the first window
     *   if there are only left system insets, otherwise the focused window.  In single window mode this method
     *   returns the focused window.
     */
    WindowView getActiveWindow() {
        if (getChildCount() < 2) {
            return getFocusedWindow();
        }

        WindowView activeWindow;
        int position;

        // Pick the window adjacent to the system insets
        if (systemInsets.bottom > 0 || systemInsets.right > 0) {
            position = 1;
        } else if (systemInsets.left > 0) {
            position = 0;
        } else {
            return getFocusedWindow();
        }

        activeWindow = (WindowView) getChildAt(position);

        return activeWindow;
    }

    WindowView getFirstWindow() {
        return getChildCount() < 2 ? getFocusedWindow() : (WindowView) getChildAt(0);
    }

    protected boolean isDualWindow() {
        return dualWindow;
    }

    boolean hasNoFocusedContent() {
        // True when no window is focused or the focused window has no action mode.
        return focusedWindow == null || !focusedWindow.hasActionMode();
    }

    void refreshWindowsFor(AbstractContentView content) {
        List<ContentWindow> windows = getWindows();
        for (WindowView windowView : windows) {
            if (windowView.getCurrentContent() == content) {
                windowView.updateMenu();
            }
        }
    }

    void pauseFocusedWindow() {
        WindowView w = getFocusedWindow();
        if (w == null) {
            return;
        }
        w.refreshValueAndMenu();
    }

    void onLayoutChanged() {
        updateSplitter();
    }

    public void dispatchIntent(Intent intent) {
        List<ContentWindow> windows = getWindows();
        for (ContentWindow window : windows) {
            window.onOperationCompleted(intent);
        }
    }

    void resumeWindows() {
        List<ContentWindow> windows = getWindows();
        for (ContentWindow window : windows) {
            window.onActivate();
        }
    }

    void pauseWindows() {
        List<ContentWindow> windows = getWindows();
        for (ContentWindow window : windows) {
            window.onStandby();
        }
    }

    void stopWindows() {
        List<ContentWindow> windows = getWindows();
        for (WindowView window : windows) {
            window.onStorageChange();
        }
    }

    void stopFocusedWindow() {
        WindowView window = getFocusedWindow();
        if (window == null) {
            return;
        }
        window.toggleDrawer();
    }

    void refreshFocusedActionBar() {
        if (focusedWindow != null) {
            focusedWindow.refreshActionBar();
        }
    }

    /**
     * While a splitter gesture runs, events go to the controller. A down event inside the target's
     * header band starts a gesture from the current splitter position in dual mode, or from 0 in
     * single mode. It still returns false, so the window also receives the down event.
     */
    boolean handleSplitterTouch(MotionEvent event, WindowView target) {
        if (target == null) {
            return false;
        }
        if (splitterHandler.hasGesture()) {
            return splitterHandler.onInterceptTouch(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int windowTop = target.getTop();
            int headerHeight = target.getHeaderHeight();
            float y = event.getY();
            if (y > windowTop && y < windowTop + headerHeight) {
                if (getWindowCount() >= 2) {
                    splitterHandler.startGesture(event, 0, getSplitterPosition(), headerHeight);
                } else {
                    splitterHandler.startGesture(event, 0, 0, headerHeight);
                }
                return false;
            }
        }

        return false;
    }

    void removeItem(WindowModel item) {
        ContentWindow window = findWindowByItem(item);
        if (window == null) {
            return;
        }
        // The window switches to another free model when one exists; otherwise the window is
        // removed and the layout collapses to single mode.
        WindowModel otherWindowModel = findUnassignedItem();
        if (otherWindowModel != null) {
            window.setContent(otherWindowModel, MediaLauncher.WINDOW_REMOVE);
        } else {
            // There are no other windows to display - remove this window.
            removeWindow(window);
            updateWindows(false, false);
        }
    }

    void showItem(WindowModel item, MediaLauncher launcher) {
        // If the model is already on screen, that window is simply focused. Otherwise the focused
        // window's content is replaced and its previous path recorded; with no focused window,
        // nothing happens.
        ContentWindow window = findWindowByItem(item);
        if (window != null) {
            setFocusedWindow(window);
        } else {
            if (focusedWindow == null) {
                return;
            }
            WindowModel currentModel = focusedWindow.getContentSource();
            if (currentModel != null) {
                lastWindowItem = currentModel.getPath();
            }
            focusedWindow.setContent(item, launcher);
            if (windowListener != null) {
                windowListener.onWindowSelected(focusedWindow);
            }
        }
    }

    void setWindowListener(WindowListener windowListener) {
        this.windowListener = windowListener;
    }

    /**
     * Order matters: the flag drives adjustWindowCount, the windows are then reconfigured, and the
     * host is told last, once the final window set exists.
     */
    void updateWindows(boolean dualWindow, boolean preview) {
        this.dualWindow = dualWindow;
        adjustWindowCount(preview);
        deactivateWindows();
        host.onWindowLayoutChanged();
    }

    void setSystemInsets(Rect insets) {
        systemInsets = insets;
        // Every window gets a new configuration with the new insets.
        updateWindowConfigs();
    }

    @Override
    protected void onSplitterDrag(int position, boolean dragging) {
        // The release threshold is the smaller of a quarter of the height and minWindowHeight; for
        // example, height 1600 and splitterSize 30 give min(400, 360) = 360. Releasing below it
        // closes the first window, and releasing past size minus 360 closes the second.
        boolean isLayoutHorizontal = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int asplitterSize = getSplitterMaxSize();
        int size = isLayoutHorizontal ? getWidth() : getHeight();
        if (!dragging) {
            splitterOverlay.visible = false;
            // Drag ended, now apply the result.
            if (position < asplitterSize) {
                focusSecondWindow();
            } else if (position > (size - asplitterSize)) {
                focusFirstWindow();
            }
        } else {
            // The overlay is shown only in landscape, and it shades the side that would close if
            // the drag were released at that point.
            if (isLayoutHorizontal) {
                splitterOverlay.bounds.top = 0;
                splitterOverlay.bounds.bottom = getHeight();
                if (position < asplitterSize) {
                    splitterOverlay.visible = true;
                    splitterOverlay.bounds.left = 0;
                    // The shaded area stops half a splitter width short of the splitter's
                    // position, so the splitter itself stays uncovered.
                    splitterOverlay.bounds.right = getSplitterPosition() - (getSplitterSize() / 2);
                } else if (position > (size - asplitterSize)) {
                    splitterOverlay.visible = true;
                    splitterOverlay.bounds.left = getSplitterPosition() + (getSplitterSize() / 2);
                    splitterOverlay.bounds.right = getWidth();
                } else {
                    splitterOverlay.visible = false;
                }
                invalidate();
            }
        }
    }

    void updateContentFor(AbstractContentView content) {
        List<ContentWindow> windows = getWindows();
        for (WindowView windowView : windows) {
            if (windowView.getCurrentContent() == content) {
                windowView.refreshActionModeModel();
            }
        }
    }

    public void updateSplitter() {
        splitLayout = computeLayout();
        int actionModeBackgroundColor = host.get().palette.getColor(resources, Theme.ThemeColor.actionModeBackground);
        // Left/right uses a grip layered over the color, a movable splitter and double thickness.
        // Top/bottom uses a plain color, a fixed splitter and a quarter thickness; splitterSize 30
        // gives 60 px or 7 px.
        setSplitterDrawable(splitLayout == SplitOrientation.LEFT_RIGHT
                ? new LayerDrawable(new Drawable[]{
                    new ColorDrawable(actionModeBackgroundColor),
                    resources.getDrawable(DrawableIds.splitterGrip)
                })
                : new ColorDrawable(actionModeBackgroundColor));
        setOrientation(splitLayout == SplitOrientation.LEFT_RIGHT ? 0 : 1);
        setSplitterMovable(splitLayout == SplitOrientation.LEFT_RIGHT);
        setSplitterSize(splitLayout == SplitOrientation.LEFT_RIGHT ? splitterSize * 2 : splitterSize / 4);
        deactivateWindows();
    }

    void updateWindowConfigs() {
        List<ContentWindow> windows = getWindows();
        int position = 0;
        for (ContentWindow window : windows) {
            // Each window gets its index and the total window count, which decide the screen edges
            // it touches and so the insets it must pad.
            WindowConfiguration windowConfig = new WindowConfiguration(systemInsets, splitLayout, position, windows.size());
            window.setSystemInsets(windowConfig);
            position++;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay and the splitter gesture are drawn after the children, so they appear on top
        // of the windows.
        super.dispatchDraw(canvas);
        splitterOverlay.draw(canvas);
        splitterHandler.draw(canvas);
    }

    boolean anyWindowModified() {
        boolean result = false;
        List<ContentWindow> windows = getWindows();
        for (ContentWindow window : windows) {
            // Uses non-short-circuit OR, so every window is queried even after one returns true.
            result |= window.isActionModeActive();
        }
        return result;
    }

    boolean anyWindowPending() {
        boolean result = false;
        List<ContentWindow> windows = getWindows();
        for (ContentWindow window : windows) {
            result |= window.isContentMenuActive();
        }
        return result;
    }

    boolean isFocusedWindowMenuOpen() {
        WindowView window = getFocusedWindow();
        return window != null && window.closeDrawer();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A single window starts splitter drags from its own header, and top/bottom dual mode uses
        // the second window's header. Left/right dual mode never checks for splitter touches here.
        int childCount = getChildCount();
        if (childCount == 1) {
            if (handleSplitterTouch(event, ((ContentWindow) getChildAt(0)))) {
                return true;
            }
        } else if (splitLayout == SplitOrientation.TOP_BOTTOM && childCount >= 2) {
            // In top/bottom layout, only the lower window's header starts a splitter drag.
            if (handleSplitterTouch(event, ((ContentWindow) getChildAt(1)))) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The splitter controller handles the event first; the pane's own handling runs only when
        // the controller declines it.
        return splitterHandler.onTouchEvent(event) || super.onTouchEvent(event);
    }

    void swapWindows() {
        invalidate();
        WindowView window = getFocusedWindow();
        if (window == null) return;
        WindowModel currentItem = window.getContentSource();
        if (currentItem == null) return;
        WindowModel targetItem;
        FilePath currentPath = currentItem.getPath();
        // The target is the model at the remembered path, else the first free model, else a new
        // model, skipping any choice equal to the current content. For example, with A shown and B
        // remembered, B is shown and A becomes the remembered path, so the next flip returns to A.
        if (lastWindowItem != null) {
            targetItem = contentModel.findWindowModel(lastWindowItem);
        } else {
            targetItem = null;
        }
        if (targetItem == null || targetItem == window.getContentSource()) {
            targetItem = findUnassignedItem();
        }
        if (targetItem == null || targetItem == window.getContentSource()) {
            targetItem = contentModel.obtainWindowModel(null, false);
        }
        lastWindowItem = currentPath;
        showItem(targetItem, MediaLauncher.FLIP);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("nextapp.fx.intent.action.ACTION_WINDOW_UPDATE"));
    }

    boolean isFocusedWindowVisible() {
        WindowView window = getFocusedWindow();
        return window != null && window.hasPathSelection();
    }

    void onSplitPosition(int position) {
        // In left/right mode the dragged position is ignored and the split is always even.
        // Switching to dual mode with preview on puts any new window at index 0.
        if (splitLayout == SplitOrientation.LEFT_RIGHT) {
            // Left/right layout always splits evenly.
            setSplitterPositionPercent(0.5f);
        } else {
            setSplitterPosition(position);
        }
        updateWindows(true, true);
    }

    WindowView getFocusedWindow() {
        return focusedWindow;
    }

    WindowModel getFocusedItem() {
        return focusedWindow == null ? null : focusedWindow.getContentSource();
    }

    Collection<WindowModel> getItems() {
        int childCount = getChildCount();
        List<WindowModel> items = new ArrayList<WindowModel>(childCount);
        for(int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof ContentWindow) {
                ContentWindow w = (ContentWindow) v;
                items.add(w.getContentSource());
            }
        }
        return items;
    }

    int getFocusedWindowHeight() {
        WindowView window = getFocusedWindow();
        if (window == null) {
            return 0;
        }
        return window.getHeaderHeight();
    }

    WindowModelList getContentModel() {
        return contentModel;
    }

    int getSplitterMaxSize() {
        // The drag threshold is capped so that on short screens it stays at a quarter of the
        // height.
        return Math.min(getHeight() / 4, minWindowHeight);
    }

    private class ContentWindow extends WindowView {

        private ContentWindow(ContentActivity host) {
            super(host);
            // Refreshes the configurations of the windows already present; this window gets its
            // own when addWindow calls updateWindowConfigs after adding it.
            ContentSplitLayout.this.setSystemInsets(systemInsets);
            setChangeListener(windowChangeListener);
        }

        private void setActiveState(boolean activeState) {
            if (activeState) {
                refreshSelectedValue();
            } else {
                clearSelection();
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Any key except Home or Back focuses this window before the key is dispatched.
            switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                if (focusedWindow == null || focusedWindow != this) {
                    setFocusedWindow(this);
                }
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Any touch that passes through this window focuses it, before the children see the
            // event.
            if (focusedWindow == null || focusedWindow != this) {
                setFocusedWindow(this);
            }
            return super.onInterceptTouchEvent(event);
        }
    }

    /**
     * A window's place in the split decides which system insets it must pad: it pads an inset only
     * on the sides that touch the screen edge.
     */
    static class WindowConfiguration {
        final Rect systemInsets;
        final SplitOrientation layout;
        final int count;
        final int position;

        private WindowConfiguration(Rect systemInsets, SplitOrientation layout, int position, int count) {
            this.systemInsets = systemInsets;
            this.layout = layout;
            this.position = position;
            this.count = count;
        }

        /**
         * For example, TOP_BOTTOM with count 2 and position 0 keeps the left, top and right insets
         * and uses 0 for the bottom.
         */
        Rect getContentRect() {
            //@formatter:off
            return new Rect(
                isLeftEdge() ? systemInsets.left : 0,
                isTopEdge() ? systemInsets.top : 0,
                isRightEdge() ? systemInsets.right : 0,
                isBottomEdge() ? systemInsets.bottom : 0
            );
            //@formatter:on
        }

        boolean isBottomEdge() {
            // Only TOP_BOTTOM is handled here; any other layout falls through to the left/right
            // rule below. The three other edge methods follow the same pattern.
            switch(layout) {
            case TOP_BOTTOM:
                return position == (count - 1);
            }
            return true;
        }

        boolean isLeftEdge() {
            switch(layout) {
            case TOP_BOTTOM:
                return true;
            }
            return position == 0;
        }

        boolean isRightEdge() {
            switch(layout) {
            case TOP_BOTTOM:
                return true;
            }
            return position == (count - 1);
        }

        boolean isTopEdge() {
            switch(layout) {
            case TOP_BOTTOM:
                return position == 0;
            }
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WindowConfiguration)) return false;
            WindowConfiguration that = (WindowConfiguration) o;
            //@formatter:off
            return
                systemInsets.equals(that.systemInsets) &&
                layout == that.layout &&
                position == that.position &&
                count == that.count;
            //@formatter:on
        }

        @Override
        public String toString() {
            return "WindowConfiguration: " +
                    "systemInsets=" + systemInsets +
                    " layout=" + layout +
                    " position=" + position +
                    " count=" + count;
        }
    }
}
