/*
 * Assembles the main window view. A ContentFrame holds the split content pager as its primary view
 * and a NavigationDrawerView as its drawer. A background image is refreshed through
 * WallpaperRenderer, a floating add button appears while the drawer opens, and a
 * SplitterController draws on top and gets the first look at touches. Listeners built in the
 * constructor route events from the pager, the drawer view and the splitter into this class or
 * into abstract hooks that subclasses implement. Whenever the focused content changes, setContent
 * rebuilds the drawer's menu model with ActionMenuBuilder and recomputes light or dark status and
 * navigation bars.
 */
package nextapp.fx.ui.content;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.drawable.ColorUtil;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import drawer.InsetDrawerLayout;

import app.core3.IntPair;

import nextapp.fx.ui.res.ActionIcons;

import app.core2.Preferences;

import slide.SlidePosition;

import app.ui.layout.ThemeBuilder;

import app.ui.util.SystemUiUtil;

import app.ui.util.ViewUtil;

import app.card.CircleProgressView;

abstract class WindowController extends FrameLayout {
    private final SplitterController.SplitListener scrollListener;
    private final ContentSplitLayout.WindowListener panelListener;
    private final NavigationDrawerView.NavigationListener actionListener;
    private final WindowModelList pageModel;
    /**
     * True when the developer TV preference is set, or when the tablet preference is on and the
     * subclass's isTabletLayout agrees; it narrows the drawer width and activates actionBar at
     * construction.
     */
    final boolean compactMode;
    /**
     * Comes only from the developer TV preference; while false, updateContentMenu does nothing.
     */
    final boolean headerEnabled;
    private final CircleProgressView fab;
    private final FrameLayout fabContainer;
    private final Preferences preferences;
    private final ThemeBuilder settings;
    final ContentSplitLayout pager;
    private final ContentFrame splitLayout;
    private final WallpaperRenderer toolbarController;
    private final ContentActivity activity;
    private final NavigationDrawerView actionBar;
    private final SplitterController touchOverlay;
    /**
     * Latest system window insets, replaced by a new Rect on each dispatch and shared with pager
     * and actionBar.
     */
    private Rect systemInsets;

    /**
     * Reacts only to the drawer view it was created with. opened makes sure the open and close
     * steps run once per transition, however many slide events arrive.
     */
    private class SlideListener implements InsetDrawerLayout.DrawerListener {
        private boolean opened;
        private final FrameLayout slideView;

        private SlideListener(FrameLayout slideView) {
            this.opened = false;
            this.slideView = slideView;
        }

        /**
         * Places the fab below the status bar, the focused window's height and one baseSize.
         * Example: baseSize 48, window height 100 and status bar 24 give topMargin 172.
         */
        private synchronized void openAddPanel() {
            if (this.opened) {
                return;
            }
            this.opened = true;
            WindowController.this.fabContainer.setVisibility(View.VISIBLE);
            WindowController.this.actionBar.activate();
            int headerHeight = pager.getFocusedWindowHeight();
            FrameLayout.LayoutParams params = ViewUtil.frameLayoutParams(false, false);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.topMargin = settings.baseSize + headerHeight;
            params.topMargin += SystemUiUtil.getStatusBarHeight(getResources());
            fab.setLayoutParams(params);
            actionBar.setHeaderHeight(headerHeight);
        }

        /**
         * Reverses openAddPanel by unregistering actionBar receivers and hiding the fab container.
         */
        private synchronized void closeAddPanel() {
            if (!this.opened) {
                return;
            }
            actionBar.unregisterReceivers();
            fabContainer.setVisibility(View.GONE);
            this.opened = false;
        }

        /**
         * The slide offset is used directly as alpha and as both scales, so at offset 0 the fab is
         * invisible and has no size.
         */
        private void applyFabScale(float scale) {
            fab.setAlpha(scale);
            fab.setScaleX(scale);
            fab.setScaleY(scale);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (drawerView != slideView) {
                return;
            }
            // The panel opens on the first non-zero offset and closes only when the offset returns
            // to exactly 0.
            if (slideOffset == 0.0F && opened) {
                closeAddPanel();
            } else if (slideOffset != 0.0F && !opened) {
                openAddPanel();
            }
            applyFabScale(slideOffset);
            // The same offset is passed on to the focused window's current content, when there is
            // one, and to actionBar's animation.
            WindowView window = pager.getFocusedWindow();
            if (window != null) {
                AbstractContentView content = window.getCurrentContent();
                if (content != null) {
                    content.onDrawerSlide(slideOffset);
                }
            }
            actionBar.applyAnimationState(slideOffset);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            if (drawerView != slideView) {
                return;
            }

            // Closes the panel on the drawer's closed event as well, even if no slide event
            // reported an offset of 0.
            closeAddPanel();
        }
    }

    /**
     * Order matters here. The listeners are created first because pager and touchOverlay receive
     * them, preferences are read before compactMode is computed for ContentFrame, and
     * updateLayoutWidths runs only after fabContainer exists because it replaces fabContainer's
     * layout params.
     */
    WindowController(final ContentActivity activity, final WindowModelList pageModel) {
        super(activity);
        this.panelListener = new ContentSplitLayout.WindowListener() {
            @Override
            public void onWindowSelected(WindowView window) {
                setContent(window.getCurrentContent());
            }

            // Reordering turns the split-window preference off and refreshes menu and bars for the
            // now-focused window, which may be null.
            @Override
            public void onWindowsReordered() {
                WindowController.this.preferences.setSplitWindowEnabled(false);
                WindowView window = WindowController.this.pager.getFocusedWindow();
                setContent(window == null ? null : window.getCurrentContent());
            }
        };
        // Several callbacks only forward to abstract hooks: onHelp to onDismissRequested,
        // onCloseAll to onAddRequested, onSettings to onEmptyContent.
        this.actionListener = new NavigationDrawerView.NavigationListener() {
            @Override
            public void onWindowOpen(boolean animate, SlidePosition position) {
                WindowController.this.onActionSelected(animate, position);
            }

            @Override
            public void onHelp() {
                WindowController.this.onDismissRequested();
            }

            // Stores the preference, rebuilds the windows for the new mode, and puts the splitter
            // back at the midpoint.
            @Override
            public void setSplitEnabled(boolean enabled) {
                splitLayout.resetDrawer();
                pager.anyWindowPending();
                preferences.setSplitWindowEnabled(enabled);
                pager.updateWindows(enabled, false);
                pager.setSplitterPositionPercent(0.5f);
            }

            @Override
            public void onCloseAll() {
                WindowController.this.onAddRequested();
            }

            @Override
            public void onContentOpen(WindowModel model, MediaLauncher launcher) {
                splitLayout.resetDrawer();
                pager.anyWindowPending();
                pager.showItem(model, launcher);
            }

            @Override
            public void onContentClose(WindowModel model) {
                pageModel.removeWindowModel(model);
                // Dropping below two window models turns split mode off. Example: closing one of 2
                // windows leaves 1, so both the preference and the pager switch to a single
                // window.
                if (pageModel.getCount() < 2) {
                    preferences.setSplitWindowEnabled(false);
                    pager.updateWindows(false, false);
                }
                WindowView window = pager.getFocusedWindow();
                setContent(window == null ? null : window.getCurrentContent());
            }

            @Override
            public void onAccountSelected() {
                pager.stopFocusedWindow();
            }

            @Override
            public void onSettings() {
                WindowController.this.onEmptyContent();
            }
        };
        // closeFirst and closeSecond are empty; a gesture start asks the activity to clear
        // windows, and flips swap the pager's windows.
        this.scrollListener = new SplitterController.SplitListener() {
            @Override
            public void setSplitPosition(int offset) {
                pager.onSplitPosition(offset);
            }

            @Override
            public void closeFirst() {
            }

            @Override
            public void closeSecond() {
            }

            @Override
            public void flip() {
                pager.swapWindows();
            }

            @Override
            public void onGestureStart() {
                activity.clearWindows();
            }
        };
        this.systemInsets = new Rect();
        final Resources res = getResources();

        this.activity = activity;
        this.pageModel = pageModel;

        this.pager = new ContentSplitLayout(activity, pageModel);
        this.pager.setWindowListener(this.panelListener);
        this.touchOverlay = new SplitterController(activity, this, pager, this.scrollListener);

        this.preferences = Preferences.getInstance(activity);
        this.settings = ThemeBuilder.from(activity);
        boolean tabletLayout = this.preferences.isLayoutTablet();
        boolean tv = this.preferences.isDeveloperTV();
        compactMode = tv || (tabletLayout && isTabletLayout());
        headerEnabled = tv;

        // Added first so it sits beneath every later child; it starts hidden, and
        // WallpaperRenderer receives it to update.
        ImageView background = new ImageView(activity);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setVisibility(View.GONE);
        addView(background);

        this.splitLayout = new ContentFrame(activity, this.settings, compactMode);
        this.splitLayout.root.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
        addView(splitLayout.root);
        FrameLayout pagerContainer = new FrameLayout(activity);
        this.toolbarController = new WallpaperRenderer(activity, this.settings, this, background);
        this.toolbarController.update();

        splitLayout.setPrimaryView(pagerContainer);

        pager.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        pagerContainer.addView(pager);

        FrameLayout actionBarContainer = new FrameLayout(activity);
        splitLayout.setSecondaryView(actionBarContainer);

        this.actionBar = new NavigationDrawerView(activity);
        this.actionBar.setHelpEnabled(isHelpAvailable());
        this.actionBar.setOperationListener(this.actionListener);
        actionBarContainer.addView(actionBar);
        // In compact mode actionBar is active from the start; otherwise SlideListener activates it
        // when the drawer begins to open.
        if (compactMode) {
            this.actionBar.activate();
        }

        fabContainer = new FrameLayout(activity);
        this.fab = this.settings.createFloatingButton();

        FrameLayout.LayoutParams params = ViewUtil.frameLayoutParams(false, false);
        // Initial margin of 5.5 baseSize, with integer division (baseSize 48 gives 264);
        // openAddPanel later replaces these params.
        params.topMargin = this.settings.baseSize * 11 / 2;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        this.fab.setLayoutParams(params);
        this.fab.setIcon(ActionIcons.getIconAlt(res, "action_add", false));
        this.fab.setOnClickListener(view -> onAddClicked(view));
        fab.setOnLongClickListener(view -> onAddLongClicked(view));
        fabContainer.addView(fab);
        fabContainer.setVisibility(View.GONE);
        addView(fabContainer);
        // Tied to actionBarContainer, the drawer's secondary view, so slide events from any other
        // drawer view are ignored.
        splitLayout.setDrawerListener(new SlideListener(actionBarContainer));
        // Lays content out behind the status and navigation bars; the actual bar sizes arrive
        // through applySystemInsets.
        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE);
        updateLayoutWidths();
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, insets) -> applySystemInsets(view, insets));
    }

    /**
     * Acts only with headerEnabled, and only when content belongs to the focused window or nothing
     * is focused, so calls for other windows are dropped. An action mode takes precedence and gets
     * a SIDE action-mode model. Otherwise the content's contributions produce a menu with flags 6,
     * or null without contributions. The builder's callback is empty, so its notifications have no
     * effect.
     */
    private void updateContentMenu(AbstractContentView content) {
        if (this.headerEnabled) {
            WindowView window = this.pager.getFocusedWindow();
            if (window == null || window.getCurrentContent() == content) {

                if (content == null) {
                    this.actionBar.setMenuModel(null);
                } else {
                    ActionMenuBuilder menuBuilder = new ActionMenuBuilder(getContext(), new ActionMenuBuilder.ActionMenuCallback() {
                        @Override
                        public void onSelectionChanged() {
                        }

                        @Override
                        public void onMenuUpdated() {
                        }
                    });

                    ContentViewLoader actionMode = content.getActionMode();
                    if (actionMode == null) {
                        MenuContributions menuContributions = content.getMenuContributions();
                        this.actionBar.setActionMode(null);
                        this.actionBar.setMenuModel(menuContributions != null
                                ? menuBuilder.buildMenuModel(menuContributions, null, content.getHeaderBackgroundStyle(), 6) : null);
                    } else {
                        this.actionBar.setMenuModel(menuBuilder.buildActionModeModel(actionMode, null, ActionLocation.SIDE, ThemeBuilder.TextTone.DEFAULT));
                        this.actionBar.setActionMode(actionMode);
                    }
                }
            }
        }
    }

    private void startAddAction(boolean largePress) {
        IntPair buttonCornerPosition = ViewUtil.getScreenLocation(this.fab);
        IntPair buttonCenter = this.fab.getCenter();
        // The origin is the fab's screen position plus its center offset. Example: position (100,
        // 200) and center (28, 28) give (128, 228).
        SlidePosition origin = new SlidePosition(new IntPair(buttonCornerPosition.first + buttonCenter.first, buttonCornerPosition.second + buttonCenter.second),
                buttonCornerPosition, "action_add", this.settings.trimBaseColor(), ThemeBuilder.shadowStyle);
        // The drawer closes before the hook runs.
        this.splitLayout.closeDrawer();
        onActionSelected(largePress, origin);
    }

    private void onAddClicked(View view) {
        startAddAction(false);
    }

    /**
     * Returns true so the long press counts as handled.
     */
    private boolean onAddLongClicked(View view) {
        startAddAction(true);
        return true;
    }

    /**
     * Returns the insets unchanged, after copying the four system window insets into a new Rect
     * for pager and actionBar.
     */
    private WindowInsetsCompat applySystemInsets(View v, WindowInsetsCompat systemInsets) {
        this.systemInsets = new Rect(systemInsets.getSystemWindowInsetLeft(), systemInsets.getSystemWindowInsetTop(), systemInsets.getSystemWindowInsetRight(), systemInsets.getSystemWindowInsetBottom());

        pager.setSystemInsets(this.systemInsets);
        actionBar.setSystemInsets(this.systemInsets);
        return systemInsets;
    }

    void suspendContent() {
        this.pager.pauseFocusedWindow();
        this.actionBar.updateSummary();
    }

    void showPanel() {
        this.splitLayout.resetDrawer();
    }

    void resumeHeader() {
        this.actionBar.resetScrollState();
    }

    void hidePanel() {
        this.splitLayout.openDrawer();
    }

    void setContent(final AbstractContentView newContent) {
        updateContentMenu(newContent);
        updateStatusBars();
    }

    void refreshToolbar() {
        this.toolbarController.update();
    }

    /**
     * The status bar tone follows the first window's content and the navigation bar tone follows
     * the active window's content. A content background of 0 means the theme's background color is
     * used.
     */
    void updateStatusBars() {
        WindowView firstWindow = this.pager.getFirstWindow();
        if (firstWindow != null) {
            AbstractContentView firstWindowContent = firstWindow.getCurrentContent();
            if (firstWindowContent != null) {
                boolean light;
                // DEFAULT header style uses the theme's actionBarLight directly; other styles
                // resolve against the background brightness, where a value above 127 (for example
                // 200) counts as light.
                if (firstWindowContent.getHeaderBackgroundStyle() == ThemeBuilder.TextTone.DEFAULT) {
                    light = this.settings.actionBarLight;
                } else {
                    int contentBackgroundColor = firstWindowContent.getContentBackground() != 0
                        ? firstWindowContent.getContentBackground() : this.settings.contentBackgroundColor();
                    boolean statusBarLight = ColorUtil.perceivedBrightness(contentBackgroundColor) > 127;
                    light = firstWindowContent.getHeaderBackgroundStyle().resolve(statusBarLight);
                }
                SystemUiUtil.setLightStatusBar(firstWindowContent.activity.getWindow(), light);
            }
        }
        WindowView activeWindow = this.pager.getActiveWindow();
        if (activeWindow != null) {
            AbstractContentView activeContent = activeWindow.getCurrentContent();
            if (activeContent != null) {
                int contentBackgroundColor = activeContent.getContentBackground() != 0
                    ? activeContent.getContentBackground() : this.settings.contentBackgroundColor();
                boolean navigationBarLight = ColorUtil.perceivedBrightness(contentBackgroundColor) > 127;
                SystemUiUtil.setLightNavigationBar(activeContent.activity.getWindow(), navigationBarLight);
            }
        }
    }

    void updateLayoutWidths() {
        // The drawer width is the comfortable width, capped at the split width minus 4 baseSize
        // and floored at 12 baseSize. Example: baseSize 48, not compact, split width 800 gives
        // min(1056, 608) = 608, then max(576, 608) = 608.
        int comfortableWidth = this.settings.baseSize * (this.compactMode ? 20 : 22);
        int actionBarWidth = Math.max(this.settings.baseSize * 12, Math.min(comfortableWidth,
                getSplitWidth() - this.settings.baseSize * 4));

        splitLayout.setSecondaryWidth(actionBarWidth);

        FrameLayout.LayoutParams fabLayoutParams = ViewUtil.frameLayoutParams(false, false);
        // Centers the fab container on the drawer's edge: 608 - 240 = 368 left margin and 480 wide
        // with baseSize 48.
        fabLayoutParams.leftMargin = actionBarWidth - this.settings.baseSize * 5;
        fabLayoutParams.width = this.settings.baseSize * 10;
        fabContainer.setLayoutParams(fabLayoutParams);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay draws after the children so it appears above them.
        super.dispatchDraw(canvas);
        this.touchOverlay.draw(canvas);
    }

    void setSidePanelVisible(boolean showing) {
        if (showing) {
            // Showing resets the drawer rather than opening it; hiding closes it.
            splitLayout.resetDrawer();
        } else {
            splitLayout.closeDrawer();
        }
    }

    void hideHeader() {
        actionBar.unregisterReceivers();
    }

    abstract void onAddRequested();

    abstract void onDismissRequested();

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The splitter gets the event first; only events it declines reach the default handling.
        if (touchOverlay.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    abstract void onActionSelected(boolean largeFab, SlidePosition position);

    abstract void onEmptyContent();

    abstract int getSplitWidth();

    abstract boolean isTabletLayout();

    abstract boolean isHelpAvailable();

    boolean isPanelShowing() {
        return splitLayout.isDrawerOpen();
    }

    /**
     * Checks run in order and the first true one consumes the back press, so later checks are not
     * reached. Only the open-drawer case takes an action here: it closes the drawer.
     */
    boolean handleBackPressed() {
        if (this.pager.anyWindowModified()) {
            return true;
        }
        if (this.pager.anyWindowPending()) {
            return true;
        }
        if (splitLayout.isDrawerOpen()) {
            splitLayout.closeDrawer();
            return true;
        }
        if (this.pager.isFocusedWindowMenuOpen()) {
            return true;
        }
        return false;
    }
}
