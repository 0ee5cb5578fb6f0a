/*
 * Hosts one content window: a bar of menu rows stacked over a drawer layout that holds the page
 * views and an optional side panel. setContent attaches a WindowModel and registers a navigation
 * listener, so each navigation runs loadContent. loadContent finds a ContentInfo for the current
 * request and either lets the visible view reuse it or builds a new view. It hands that view to
 * the drawer, which configures it and animates it in over the old one, then refreshes the menu,
 * insets and header colours and sends a local broadcast. The action bar, action-mode bar and page
 * views share the current page view, the action mode, the model and the system insets. The
 * constructor must finish building every child view before reconfigure(true) lays them out.
 */
package nextapp.fx.ui.content;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.clipboard.Clipboard;
import app.text.ClipboardHelper;
import app.core.CatalogIds;
import items.BasicItem;
import items.ClickableItem;
import items.PopupMenuView;
import items.Section;
import nextapp.fx.ui.animation.OpenAnimationSupport;
import nextapp.fx.ui.animation.ViewAnimations;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;
import nextapp.fx.ui.widget.PathBar;
import drawer.InsetDrawerLayout;
import app.error.ArchiveDescriptor;
import app.error.FilePath;
import path.PathEntry;
import app.popup.PopupMenuFactory;
import app.res.ColorIds;
import app.res.Strings;
import app.core2.Preferences;
import slide.Direction;
import slide.SlidePosition;
import slide.SlideStyle;
import app.ui.layout.ThemeBuilder;
import app.ui.util.IdSequence;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

/**
 * Ties the path bar, the content menu, the action-mode menu, the side drawer and the page views to
 * one WindowModel, and tells an optional WindowChangeListener after each navigation.
 */
class WindowView extends FrameLayout {

    /**
     * Notified after the attached model navigates and the new content has loaded.
     */
    interface WindowChangeListener {
        void onChanged(WindowView windowView);
    }

    /**
     * Taken from a shared sequence when the view is built; it is used only to tell instances apart
     * in toString.
     */
    private final int instanceId = IdSequence.nextId();

    private final ContentActivity activity;
    private final ContentResolver resolver;
    private final Resources resources;
    private final Preferences preferences;
    private final ThemeBuilder theme;
    private final ActionMenuBuilder menuBuilder;

    private final ContentDrawer drawer;
    private final FrameLayout actionBarContainer;
    private final PopupMenuView contentView;
    private final PopupMenuView actionModeView;
    private final FrameLayout contentWrapper;
    private final LinearLayout headerRow;
    private final PathBar pathBar;
    private final ClipboardItemView overflowButton;
    /**
     * Stays null when the activity supplies no navigation helper factory; every use checks for
     * null first.
     */
    private final ContentController keyHandler;

    /**
     * Holds the last activity.canGoBack() result, so reconfigure can rebuild only when that state
     * flips.
     */
    private boolean compact;
    /**
     * The action mode currently shown, or null while the normal content menu is up; setActionMode
     * is its only writer.
     */
    private ContentViewLoader actionMode;
    private WindowModel content;
    /**
     * Stays null until setSystemInsets is called; until then no inset margins or paddings are
     * applied.
     */
    private ContentSplitLayout.WindowConfiguration systemInsets;
    /**
     * Runs when the attached model navigates: it loads the new content without forcing a fresh
     * view, rebuilds the menu, then tells the change listener.
     */
    private final WindowModel.NavigationListener contentListener = new WindowModel.NavigationListener() {

        @Override
        public void onNavigate(ContentRequest contentRequest, MediaLauncher intent) {
            loadContent(false, intent);
            updateMenu();
            if (listener != null) {
                listener.onChanged(WindowView.this);
            }
        }
    };
    private WindowChangeListener listener;

    /**
     * Maps path bar items to what the bar shows. Strings and objects with no registered manager
     * are returned as they are; any other object is wrapped in a PathEntry built from its manager.
     */
    private final PathBar.Renderer itemRenderer = new PathBar.Renderer() {

        @Override
        public Object render(Object object, int index) {
            if (object instanceof String) {
                return object;
            }
            ContentInfo contentInfo = activity.getContentManagerFactory().getManager(object);
            if (contentInfo == null) {
                return object;
            }
            final ContentInfo info = contentInfo;
            final Object item = object;
            return new PathEntry() {

                @Override
                public String getIconName() {
                    // Returns the manager's title for the item, not an icon resource name.
                    return info.getTitle(activity, item);
                }

                @Override
                public String getId() {
                    // No id is given, so the bar cannot tell entries apart by id.
                    return null;
                }

                @Override
                public boolean isFlat() {
                    // Reports whether the item's own manager accepts it.
                    return info.accepts(item);
                }

                @Override
                public String toString() {
                    // The bar shows the entry's text through toString, so the manager's display
                    // name is used here.
                    return info.getDisplayName(activity, item);
                }
            };
        }
    };

    /**
     * Drives the cross-fade between the content menu and the action-mode bar; the drawer keeps its
     * own controller for page transitions.
     */
    private final ViewAnimations.AnimationController animator = ViewAnimations.createController();

    @SuppressLint("RtlHardcoded")
    private class ContentDrawer extends InsetDrawerLayout {

        private final FrameLayout contentFrame;

        private final FrameLayout drawerPanel;
        private View drawerView;

        /**
         * The page view most recently passed to showContent; the outer class reads it through
         * getCurrentContent.
         */
        private AbstractContentView currentContent;

        private final ViewAnimations.AnimationController animator = ViewAnimations.createController();

        private ContentDrawer(Context context) {
            super(context);
            contentFrame = new FrameLayout(context);
            addView(contentFrame);

            // The drawer starts in lock mode 1; toggleDrawerPanel switches to mode 0 only while
            // the panel is open, and the listener below sets mode 1 again once it closes.
            setDrawerLockMode(1);
            setDrawerListener(new InsetDrawerLayout.DrawerListener() {

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // A slide offset of exactly zero means the panel has fully closed, so the lock
                    // mode goes back to 1 even if no close callback comes.
                    if (slideOffset == 0) {
                        setDrawerLockMode(1);
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    setDrawerLockMode(1);
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });

            drawerPanel = new FrameLayout(context);
            // The panel sits on the left edge when activity.isStopped() is true and on the right
            // otherwise; updateDrawerLayout uses the same test for the drawer view's gravity.
            InsetDrawerLayout.LayoutParams params = new InsetDrawerLayout.LayoutParams(
                    InsetDrawerLayout.LayoutParams.MATCH_PARENT,
                    InsetDrawerLayout.LayoutParams.MATCH_PARENT,
                    activity.isStopped() ? Gravity.LEFT : Gravity.RIGHT);
            drawerPanel.setLayoutParams(params);
            addView(drawerPanel);
        }

        /**
         * Returns true only when the panel was open and has now been closed, so callers such as
         * the back handling can tell whether the call used up the event.
         */
        private boolean hideIfOpen() {
            if (drawerPanel != null && isDrawerOpen(drawerPanel)) {
                closeDrawers();
                setDrawerLockMode(1);
                return true;
            } else {
                return false;
            }
        }

        private AbstractContentView getCurrentContent() {
            return currentContent;
        }

        /**
         * Ends a transition with no animation: it shows the new view and takes the old one out of
         * the content frame.
         */
        private void finishTransition (AbstractContentView toRemain, AbstractContentView toDestroy) {
            toRemain.setVisibility(View.VISIBLE);
            contentFrame.removeView(toDestroy);
        }

        private void cancelAnimation() {
            animator.cancelCurrent();
        }

        /**
         * Does nothing until a drawer view is set. Before opening, the drawer layout is
         * recomputed, so width and margins match the current screen and insets.
         */
        private void toggleDrawerPanel() {
            if (drawerView == null) {
                return;
            }
            int lockMode;
            if (isDrawerOpen(drawerPanel)) {
                closeDrawer(drawerPanel);
                lockMode = 1;
            } else {
                updateDrawerLayout();
                openDrawer(drawerPanel);
                lockMode = 0;
            }
            setDrawerLockMode(lockMode);
        }

        /**
         * Swaps the panel's single child; passing null just removes the old view.
         */
        private void setDrawerView(View drawerView) {
            View oldDrawerView = this.drawerView;
            this.drawerView = drawerView;

            if (oldDrawerView != null) {
                drawerPanel.removeView(oldDrawerView);
            }
            if (drawerView != null) {
                drawerPanel.addView(drawerView);
            }
        }

        /**
         * Makes the view current. The old view goes INACTIVE before the new one is configured and
         * made ACTIVE. The first view is added directly; later ones go through animateTransition,
         * which adds them to the frame. Nothing happens when no model is attached.
         */
        private void showContent(MediaLauncher launchType, final AbstractContentView view, ContentRequest contentRequest) {
            if (content == null) {
                return;
            }
            final AbstractContentView previousView = currentContent;

            currentContent = view;
            if (previousView != null) {
                previousView.setState(AbstractContentView.ContentState.INACTIVE);
            }

            view.configure(content, contentRequest);
            view.setState(AbstractContentView.ContentState.ACTIVE);

            if (previousView != null) {
                animateTransition(launchType, previousView, view);
            } else {
                contentFrame.addView(view);
            }
        }

        private void animateTransition(MediaLauncher launchType, final AbstractContentView previousView, final AbstractContentView view) {
            // Chooses the page transition from the launch type. The open animations also need the
            // home animation preference to be non-zero and a view that supplies an open animation
            // target.
            int transitionStyle = preferences.getAnimationHomeType();
            boolean animation = isAnimationEnabled();

            boolean animationValid;

            ViewAnimations.AnimationController animator = this.animator;

            if (!animation) {
                animationValid = false;
            } else {
                animationValid = true;
                OpenAnimationSupport activityForAnimation;
                switch (launchType) {
                case FADE:
                    ViewAnimations.fadeIn(500, animator, contentFrame, previousView, view);
                    break;

                case FLIP:
                    ViewAnimations.flipTransition(500, animator, Direction.SHORT, contentFrame, previousView, view);
                    break;

                case NAVIGATE_BACK:
                    // Going back, the incoming view supplies the open animation target; going
                    // forward, the outgoing view does.
                    if (CatalogIds.permissionsApi23 && view instanceof OpenAnimationSupport) {
                        activityForAnimation = (OpenAnimationSupport) view;
                    } else {
                        activityForAnimation = null;
                    }
                    // Transition style 0, or no usable target, falls back to a plain slide.
                    // Otherwise style 2 gives a burst factor of 3 and any other style gives 1; for
                    // example, style 1 runs the open animation with factor 1.
                    if (transitionStyle == 0 || activityForAnimation == null || activityForAnimation.getOpenAnimationTarget() == null) {
                        ViewAnimations.slideTransition(275, animator, SlideStyle.LEFT, contentFrame, previousView, view);
                    } else {
                        float burstFactor = transitionStyle == 2 ? 3f : 1f;
                        ViewAnimations.startOpenAnimation(275, animator, contentFrame, previousView, view, activityForAnimation, burstFactor);
                    }
                    break;

                case NAVIGATE_FORWARD:
                    if (CatalogIds.permissionsApi23 && previousView instanceof OpenAnimationSupport) {
                        activityForAnimation = (OpenAnimationSupport) previousView;
                    } else {
                        activityForAnimation = null;
                    }
                    // Forward navigation uses the reveal variant, which runs for 412 ms against
                    // the 275 ms of the back animation.
                    if (transitionStyle == 0 || activityForAnimation == null || activityForAnimation.getOpenAnimationTarget() == null) {
                        ViewAnimations.slideTransition(275, animator, SlideStyle.RIGHT, contentFrame, previousView, view);
                    } else {
                        float burstFactor = transitionStyle == 2 ? 3f : 1f;
                        ViewAnimations.startOpenRevealAnimation(412, animator, contentFrame, previousView, view, activityForAnimation, burstFactor);
                    }
                    break;

                case WINDOW_CHANGE:
                    ViewAnimations.slideWithRotation(275, animator, true, contentFrame, previousView, view);
                    break;

                case WINDOW_DOWN:
                    ViewAnimations.slideTransition(275, animator, SlideStyle.DOWN, contentFrame, previousView, view);
                    break;

                case WINDOW_NEW:
                    // The icon transition needs both slide position options and a container layout
                    // from the activity; without either, the overlay slide from the right is used.
                    SlidePosition slidePosition = activity.getContentOptions();
                    if (slidePosition == null || !CatalogIds.permissionsApi23) {
                        ViewAnimations.slideTransition(275, animator, SlideStyle.OVERLAY_RIGHT, contentFrame, previousView, view);
                    } else {
                        FrameLayout containerLayout = activity.getContentLayout();
                        // Without a container layout, the plain overlay slide is used instead.
                        if (containerLayout == null) {
                            ViewAnimations.slideTransition(275, animator, SlideStyle.OVERLAY_RIGHT, contentFrame, previousView, view);
                        } else {
                            ViewAnimations.startIconTransition(500, animator, contentFrame, previousView, view, containerLayout, slidePosition);
                        }
                    }
                    break;

                case WINDOW_OPEN:
                    ViewAnimations.slideTransition(275, animator, SlideStyle.OVERLAY_RIGHT, contentFrame, previousView, view);
                    break;

                case WINDOW_REMOVE:
                    ViewAnimations.slideTransition(275, animator, SlideStyle.OVERLAY_LEFT, contentFrame, previousView, view);
                    break;

                case WINDOW_UP:
                    ViewAnimations.slideTransition(275, animator, SlideStyle.UP, contentFrame, previousView, view);
                    break;

                // Launch types with no case here, like disabled animation, fall through to the
                // plain swap below.
                default:
                    animationValid = false;
                }
                // Marks the new view as animating only when one of the animated cases above has
                // started.
                if (animationValid) {
                    view.setAnimating();
                }
            }

            // Plain swap: the new view is added invisible, and 75 ms later finishTransition shows
            // it and removes the old view.
            if (!animationValid) {
                view.setVisibility(View.INVISIBLE);
                contentFrame.addView(view);
                postDelayed(new Runnable() {

                    public void run() {
                        finishTransition(view, previousView);
                    }
                }, 75);
            }
        }

        /**
         * Sizes and places the drawer view. The target width is 24 base sizes, capped at the
         * screen width minus 2 base sizes and never below 12 base sizes. For example, with a base
         * size of 10 and a 200 px screen: min(240, 180) = 180, then max(120, 180) = 180.
         */
        private void updateDrawerLayout() {
            if (drawerView == null) {
                return;
            }
            FrameLayout.LayoutParams params = ViewUtil.frameLayoutParams(false, true);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int targetWidth = 24 * theme.baseSize;
            targetWidth = Math.min(targetWidth, screenWidth - (2 * theme.baseSize));
            targetWidth = Math.max(12 * theme.baseSize, targetWidth);
            drawerView.setMinimumWidth(targetWidth);

            // With insets known, the drawer sits below the measured header. It clears the bottom
            // inset only when the window touches the bottom edge, and pads for the right inset
            // only when it touches the right edge.
            if (systemInsets != null) {
                params.topMargin = getHeaderHeight();
                params.bottomMargin = systemInsets.isBottomEdge() ? systemInsets.systemInsets.bottom : 0;
                drawerView.setPadding(0, 0, systemInsets.isRightEdge() ? systemInsets.systemInsets.right : 0,  0);
            }

            params.gravity = activity.isStopped() ? Gravity.LEFT : Gravity.RIGHT;
            drawerView.setLayoutParams(params);
        }
    }

    /**
     * Builds every child before the layout pass. This covers the action menu callbacks, the
     * content and action-mode menus, the header row with the path bar and optional overflow
     * button, the drawer, and the optional navigation panel. It ends with reconfigure(true), which
     * adds the drawer and the action bar container to this view.
     */
    WindowView(ContentActivity activity) {
        super(activity);
        this.activity = activity;
        this.resolver = activity.getContentResolver();
        this.resources = activity.getResources();
        this.preferences = Preferences.getInstance(activity);
        theme = activity.get();

        setClipChildren(false);

        PopupMenuFactory popupMenuFactory = new PopupMenuFactory(activity, theme);

        ActionMenuBuilder.ActionMenuCallback menuBuilderCallbacks = new ActionMenuBuilder.ActionMenuCallback() {

            @Override
            public void onSelectionChanged() {
                contentView.isMenuActive();
            }

            @Override
            public void onMenuUpdated() {
                // When the activity has a visible window, only the window state is refreshed;
                // otherwise the selection handling runs and the windows are hidden.
                if (activity.hasVisibleWindow()) {
                    activity.updateWindowState();
                } else {
                    onSelectionChanged();
                    activity.hideWindows();
                }
            }
        };
        this.menuBuilder = new ActionMenuBuilder(activity, menuBuilderCallbacks);

        actionBarContainer = new FrameLayout(activity);
        actionBarContainer.setLayoutParams(ViewUtil.frameLayoutParams(true, false));

        contentView = popupMenuFactory.createMenu(PopupMenuFactory.PopupStyle.CONTENT_VIEW, this);
        popupMenuFactory.applyCompactStyle(contentView);
        actionBarContainer.addView(contentView);

        // The action-mode menu shares the action bar container with the content menu but starts
        // GONE; setActionMode switches between the two.
        actionModeView = popupMenuFactory.createMenu(PopupMenuFactory.PopupStyle.CONTENT_VIEW_ACTION_MODE, this);
        actionModeView.setVisibility(View.GONE);
        actionBarContainer.addView(actionModeView);

        contentWrapper = new FrameLayout(activity);
        contentWrapper.setClipChildren(false);
        contentWrapper.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));

        headerRow = new LinearLayout(activity);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
        contentWrapper.addView(headerRow);

        pathBar = new PathBar(activity);
        pathBar.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        pathBar.setLowContrastIcons(theme.palette.getFlag(Theme.ThemeFlag.headerLowContrastIcons));
        pathBar.setBackgroundLight(theme.palette.getFlag(Theme.ThemeFlag.headerBackgroundLight));
        if (theme.roundedCorners) {
            pathBar.setTextSize(16);
            int pad = theme.spacing / 3;
            pathBar.setPadding(0, pad, 0, pad);
        }
        pathBar.setRenderer(itemRenderer);
        pathBar.setOnSelectListener(this::onPathSelected);
        pathBar.setOnItemContextListener(this::onItemContextMenu);
        headerRow.addView(pathBar);

        // No overflow button is created when activity.isStopped() is true, so code that uses it
        // checks for null.
        if (activity.isStopped()) {
            overflowButton = null;
        } else {
            overflowButton = new ClipboardItemView(activity);
            overflowButton.setMinimumWidth(2 * theme.spacing);
            overflowButton.setMinimumHeight(2 * theme.spacing);
            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer field is assigned later in the constructor; this listener reads
                    // it only on a click, after construction has finished.
                    drawer.toggleDrawerPanel();
                }
            });
            LinearLayout.LayoutParams overflowLayoutParams = ViewUtil.linearLayoutParams(false, true);
            overflowLayoutParams.topMargin = overflowLayoutParams.bottomMargin = theme.spacing / 3;
            overflowButton.setLayoutParams(overflowLayoutParams);
            headerRow.addView(overflowButton);
        }

        drawer = new ContentDrawer(activity);
        drawer.setLayoutParams(ViewUtil.frameLayoutParams(true, true));

        ContentController.ControllerFactory navHelperInfo = activity.createNavigationHelper();
        if (navHelperInfo == null) {
            keyHandler = null;
        } else {
            keyHandler = navHelperInfo.createController();
            // The navigation panel's callbacks close the drawer. A dismiss request also resets the
            // controller, while the canDismiss check hands the current page view to the
            // controller's action handling.
            View navView = keyHandler.createView(activity, new ContentController.PanelCallback() {

                @Override
                public void dismiss() {
                    drawer.closeDrawers();
                    keyHandler.reset();
                }

                @Override
                public boolean canDismiss() {
                    // The panel is closed before the check; the result depends only on whether a
                    // current view exists and the controller handles the action.
                    drawer.hideIfOpen();
                    AbstractContentView currentView = getCurrentContent();
                    return currentView != null && keyHandler.handleAction(currentView);
                }
            });
            setDrawerView(navView);
        }

        reconfigure(true);
    }

    /**
     * Animations need the app preference on and a global animator duration scale other than zero.
     * If the setting cannot be found, animations count as enabled.
     */
    private boolean isAnimationEnabled() {
        if (!preferences.isAnimationExplore()) {
            return false;
        }
        try {
            boolean effectiveFlag = Settings.Global.getInt(resolver, "animator_duration_scale") != 0;
            return effectiveFlag;
        } catch (Settings.SettingNotFoundException ex) {
            return true;
        }
    }

    /**
     * Counts as narrow below 40 base sizes. In landscape, when the activity can go back, only half
     * the screen width counts. For example, a 1000 px landscape screen gives 500 px; with a base
     * size of 16 the limit is 640, so the window is narrow.
     */
    private boolean isNarrow() {
        int screenWidth = activity.getScreenWidth();
        Configuration configuration = getResources().getConfiguration();
        int layoutWidth = screenWidth;
        if (activity.canGoBack() && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutWidth = (screenWidth / 2);
        }
        return layoutWidth < 40 * theme.baseSize;
    }

    /**
     * Clears the model's location, then redraws the path bar with the request item and the model's
     * current valid location.
     */
    private void onExpandMenuItem(ActionBarDialog dialog, ContentRequest contentRequest, ClickableItem item) {
        dialog.dismiss();
        content.setLocation(null);
        pathBar.setPathWithMapper(contentRequest.getItem(), content.getValidLocation());
    }

    private void onCopyPathMenuItem(ActionBarDialog dialog, PathTextSource pathContentView, FilePath filePath, ClickableItem item) {
        dialog.dismiss();
        ClipboardHelper clipboard = new ClipboardHelper(activity);
        // Content views that implement PathTextSource give their own path text; otherwise the
        // request item's label is copied.
        String pathString = pathContentView == null ? filePath.getLabel(activity) : pathContentView.getPathText();
        clipboard.setText(pathString);
        ToastUtil.showToastResource(activity, Strings.PATH_COPIED);
    }

    /**
     * Only menu activation is acted on: the drawer closes and the activity refreshes its window
     * state; deactivation is ignored.
     */
    private void onMenuActiveChanged(boolean active) {
        if (active) {
            closeDrawer();
            activity.updateWindowState();
        }
    }

    /**
     * Windows are cleared before navigating; the model's navigation listener then reloads the
     * content.
     */
    private void onPathSelected(FilePath filePath) {
        activity.clearWindows();
        if (content != null) {
            content.navigateTo(filePath);
        }
    }

    private void onItemContextMenu(Object item) {
        showHeaderMenu();
    }

    /**
     * Switches the action bar between the content menu and the action-mode bar. It does nothing
     * while the activity is stopped, or when no action mode is wanted and none is showing.
     */
    private void setActionMode(ContentViewLoader actionMode) {
        if (activity.isStopped()) {
            return;
        }

        boolean retainedMode = this.actionMode == actionMode;
        if (retainedMode && actionMode == null) {
            return;
        }

        // Set when the same non-null action mode comes in again; the model is then rebuilt but no
        // switch animation runs.
        boolean crossView = retainedMode;
        ActionLocation actionLocation = isNarrow() ? ActionLocation.ACTION_BAR_COMPACT : ActionLocation.ACTION_BAR;
        this.actionMode = actionMode;

        ViewAnimations.AnimationController animator;
        List<View> from;
        Collection<View> to;
        boolean toActionMode;

        // Leaving action mode hides the action-mode bar and shows the menu and header again, at
        // once when animations are off or through a 300 ms cross-fade otherwise.
        if (actionMode == null) {
            if (!isAnimationEnabled()) {
                actionModeView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                headerRow.setVisibility(View.VISIBLE);
                return;
            }
            animator = this.animator;
            from = Collections.singletonList(actionModeView);
            to = Arrays.asList(contentView, headerRow);
            toActionMode = false;
        } else {
            AbstractContentView currentView = getCurrentContent();
            ThemeBuilder.TextTone textTone = currentView == null || activity.isStopped() ? ThemeBuilder.TextTone.DEFAULT : currentView.getHeaderBackgroundStyle();
            Section menuModel = buildActionModel(actionMode, actionLocation, textTone);
            actionModeView.setModel(menuModel);
            // The new model is always applied. The fade runs only when the bar was not already
            // visible, so repeated updates refresh the items without flicker.
            if (crossView || actionModeView.getVisibility() == View.VISIBLE) {
                return;
            }
            if (!isAnimationEnabled()) {
                actionModeView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.INVISIBLE);
                headerRow.setVisibility(View.INVISIBLE);
                return;
            }
            animator = this.animator;
            from = Arrays.asList(contentView, headerRow);
            to = Collections.singleton(actionModeView);
            toActionMode = true;
        }

        ViewAnimations.crossFade(300, animator, from, to, toActionMode);
    }

    /**
     * Gives the page view the content rect's sides and bottom, but replaces its top with the
     * measured header height so content starts below the action bar.
     */
    private void applySystemInsets(AbstractContentView contentView) {
        if (systemInsets == null) {
            return;
        }
        Rect rect = systemInsets.getContentRect();
        int contentTopInset = getHeaderHeight();
        contentView.setSystemInsets(new Rect(rect.left, contentTopInset, rect.right, rect.bottom));
    }

    private void updateHeaderTheme() {
        AbstractContentView currentContent = getCurrentContent();
        // With no current view the default tone is used; the tone then decides whether the action
        // bar background counts as light.
        ThemeBuilder.TextTone popupTone = currentContent == null ? ThemeBuilder.TextTone.DEFAULT : currentContent.getHeaderBackgroundStyle();
        boolean backgroundLight = popupTone.resolve(theme.palette.getFlag(Theme.ThemeFlag.actionBarBackgroundLight));
        if (overflowButton != null) {
            LinearLayout.LayoutParams overflowButtonParams = ViewUtil.linearLayoutParams(false, true);
            overflowButtonParams.topMargin = overflowButtonParams.bottomMargin = theme.spacing / 3;
            overflowButton.setLayoutParams(overflowButtonParams);
        }

        contentView.setButtonSelectionBackgroundDrawable(new ColorDrawable(theme.overlayColorFor(backgroundLight)));

        pathBar.setTextColor(resources.getColor(backgroundLight ? ColorIds.ACTION_TEXT_LIGHT : ColorIds.ACTION_TEXT_DARK));
        // Clears the path bar's own background colour; lightness is passed separately below.
        pathBar.setBackgroundColor(0);
        pathBar.setBackgroundLight(backgroundLight);
        pathBar.refresh();
    }

    /**
     * Each rebuild asks the action mode for a new view for the given location and wraps it in a
     * menu model.
     */
    private Section buildActionModel(ContentViewLoader actionMode, ActionLocation context, ThemeBuilder.TextTone textTone) {
        View actionModeView = actionMode.createView(context);
        return menuBuilder.buildActionModeModel(actionMode, actionModeView, context, textTone);
    }

    /**
     * Clears this view's children, detaches contentWrapper from any parent, refreshes the menu,
     * header and insets, then adds the drawer and after it the action bar container. Children
     * added later in a FrameLayout draw above earlier ones, so the action bar overlays the pages.
     */
    private void rebuildLayout() {
        compact = activity.canGoBack();
        removeAllViews();

        if (contentWrapper.getParent() != null) {
            ((ViewGroup) contentWrapper.getParent()).removeView(contentWrapper);
        }

        if (overflowButton != null) {
            overflowButton.setCompact(true);
        }
        contentWrapper.setLayoutParams(ViewUtil.frameLayoutParams(true, true));

        updateMenu();
        updateHeaderTheme();
        updateLayoutInsets();

        addView(drawer);
        addView(actionBarContainer);
    }

    /**
     * Builds the header menu for the current page view: an expand item only when the model has a
     * valid location, and a copy-path item every time. It returns without showing anything when no
     * page view exists.
     */
    private void showHeaderMenu() {
        ActionBarDialog dialog = new ActionBarDialog(activity, ActionBarDialog.DialogType.MENU);
        boolean backgroundLight = dialog.isBackgroundLight();

        AbstractContentView contentView = getCurrentContent();
        if (contentView == null) {
            return;
        }

        PathTextSource pathContentView = contentView instanceof PathTextSource ? (PathTextSource) contentView : null;
        final ContentRequest contentRequest = contentView.getContentModel();
        final FilePath filePath = contentRequest.getItem();

        dialog.setHeader(Strings.MENU_TITLE);
        Section menuModel = new Section();
        menuModel.setSelectedIndex(3);

        WindowModel content = this.content;
        if (content != null && content.getValidLocation() != null) {
            BasicItem expandMenuItem = new BasicItem(resources.getString(Strings.EXPAND),
                    ActionIcons.getIconAlt(resources, "action_expand", backgroundLight), (final ClickableItem updatedItem) -> onExpandMenuItem(dialog, contentRequest, updatedItem));
            menuModel.addItem(expandMenuItem);
        }

        BasicItem copyMenuItem = new BasicItem(resources.getString(Strings.COPY_PATH),
                ActionIcons.getIconAlt(resources, "action_copy", backgroundLight),
                (final ClickableItem updatedItem) -> onCopyPathMenuItem(dialog, pathContentView, filePath, updatedItem));
        menuModel.addItem(copyMenuItem);

        dialog.setMenuModel(menuModel);
        dialog.show();
    }

    boolean hasActionMode() {
        return actionMode != null;
    }

    /**
     * With intitialize true a new view is always built. Otherwise the current view first gets
     * fresh insets and may accept the request itself. If no manager is found, an error message
     * names the item and the class of its last ArchiveDescriptor, or null when none exists. Menu,
     * insets and header theme are refreshed in every case once a model is attached.
     */
    void loadContent(boolean intitialize, MediaLauncher launchType) {
        if (content == null) {
            return;
        }

        ContentRequest contentRequest = content.getCurrentContent();
        ContentManagerRegistry factory = activity.getContentManagerFactory();
        ContentInfo contentInfo = factory.findManagerForRequest(content, contentRequest);

        // The path bar is updated before the handler lookup result is checked, so it shows the
        // requested item even when no handler exists.
        pathBar.setPathWithMapper(contentRequest.getItem(), content.getValidLocation());

        if (contentInfo == null) {
            ArchiveDescriptor descriptor = contentRequest.getItem().findLastOfType(ArchiveDescriptor.class);
            String archiveClassName = descriptor == null ? null : descriptor.getClass().getName();
            String message = activity.getString(Strings.NO_CONTENT_HANDLER) + contentRequest.getItem() +
                    " (" + archiveClassName + ")";

            MessageUtil.showErrorText(activity, message);
        } else {
            boolean reuseCurrentContent = false;
            if (!intitialize) {
                AbstractContentView currentContentView = drawer.getCurrentContent();
                if (currentContentView != null) {
                    applySystemInsets(currentContentView);
                    reuseCurrentContent = currentContentView.requestOpenContent(contentRequest);
                }
            }
            if (!reuseCurrentContent) {
                AbstractContentView currentContentView;
                try {
                    currentContentView = contentInfo.createView(activity);
                    applySystemInsets(currentContentView);
                    drawer.showContent(launchType, currentContentView, contentRequest);
                } catch (ContentInfo.ContentException ex) {
                    currentContentView = new ErrorContentView(activity);
                    drawer.showContent(launchType, currentContentView, contentRequest);
                }
            }

            activity.finishLoading();
        }

        updateMenu();
        updateLayoutInsets();
        updateHeaderTheme();
        // After forward navigation, the path bar focuses its last crumb.
        if (launchType == MediaLauncher.NAVIGATE_FORWARD) {
            pathBar.focusItem(-1);
        }

        // Sent after each load so other parts of the app can react to the window change.
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(new Intent("nextapp.fx.intent.action.ACTION_WINDOW_UPDATE"));
    }

    /**
     * An active action mode from the page view takes over the bar, and the normal menu is not
     * rebuilt. Otherwise the action mode is cleared and the menu model is rebuilt from the view's
     * contributions and tone.
     */
    public void updateMenu() {
        boolean narrow = isNarrow();
        boolean contentLoaded = activity.isContentReady();
        boolean overflowOpen = overflowButton != null && overflowButton.hasCount();

        AbstractContentView currentView = getCurrentContent();
        ContentViewLoader actionMode = currentView == null ? null : currentView.getActionMode();
        if (actionMode != null) {
            setActionMode(actionMode);
            return;
        }
        setActionMode(null);

        MenuContributions contributions = currentView == null || activity.isStopped() ? null : currentView.getMenuContributions();
        ThemeBuilder.TextTone contentTone = currentView == null || activity.isStopped() ? ThemeBuilder.TextTone.DEFAULT : currentView.getHeaderBackgroundStyle();
        // Packs the state into flag bits: narrow is 1, content ready is 4, and an overflow button
        // holding a count is 8. For example, a narrow window with loaded content gives 1 | 4 = 5.
        int flags = (narrow ? 1 : 0) |
                (contentLoaded ? 4 : 0) |
                (overflowOpen ? 8 : 0);

        Section menuModel = menuBuilder.buildMenuModel(contributions, contentWrapper, contentTone, flags);
        contentView.setModel(menuModel);
        contentView.setOnMenuActiveListener(WindowView.this::onMenuActiveChanged);
    };

    /**
     * Pushes the clipboard manager's current value to the overflow button and the navigation
     * controller, whichever of them exist.
     */
    void refreshSelectedValue() {
        Clipboard<?> pathValue = activity.getClipboardManager().get();
        if (overflowButton != null) {
            overflowButton.setValue(pathValue);
        }
        if (keyHandler != null) {
            keyHandler.setItem(pathValue);
        }
    }

    /**
     * Same update as refreshSelectedValue, followed by a menu rebuild so menu entries can reflect
     * the new value.
     */
    void refreshValueAndMenu() {
        Clipboard<?> pathValue = activity.getClipboardManager().get();
        if (overflowButton != null) {
            overflowButton.setValue(pathValue);
        }
        if (keyHandler != null) {
            keyHandler.setItem(pathValue);
        }
        updateMenu();
    }

    void onOperationCompleted(Intent data) {
        AbstractContentView contentView = getCurrentContent();
        if (contentView != null) {
            contentView.onOperationCompleted(data);
        }
    }

    /**
     * Closes the drawer and clears the value held by the overflow button and the navigation
     * controller.
     */
    void clearSelection() {
        drawer.hideIfOpen();
        if (overflowButton != null) {
            overflowButton.setValue(null);
        }
        if (keyHandler != null) {
            keyHandler.setItem(null);
        }
    }

    /**
     * A running page transition is cancelled before the current view goes to STANDBY.
     */
    void onStandby() {
        drawer.cancelAnimation();
        AbstractContentView view = getCurrentContent();
        if (view != null) {
            view.setState(AbstractContentView.ContentState.STANDBY);
        }
    }

    void onActivate() {
        AbstractContentView view = getCurrentContent();
        if (view != null) {
            view.setState(AbstractContentView.ContentState.ACTIVE);
        }
    }

    void onStorageChange() {
        AbstractContentView view = getCurrentContent();
        if (view != null) {
            view.onStorageChange();
        }
    }

    void toggleDrawer() {
        drawer.toggleDrawerPanel();
    }

    void refreshActionBar() {
        contentView.rebuildItems();
    }

    void setDrawerView(View drawerView) {
        drawer.setDrawerView(drawerView);
    }

    void setChangeListener (WindowChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Stores new insets and re-applies layout only when they differ from the stored ones by
     * equals, or when none were stored yet.
     */
    void setSystemInsets(ContentSplitLayout.WindowConfiguration systemInsets) {
        if (this.systemInsets == null || !this.systemInsets.equals(systemInsets)) {
            this.systemInsets = systemInsets;
            updateLayoutInsets();
        }
    }

    /**
     * Removes the listener from the previous model so its navigation no longer reloads this
     * window, attaches the new one, and loads with intitialize true so a new page view is always
     * built.
     */
    void setContent(WindowModel content, MediaLauncher launch) {
        if (this.content != null) {
            this.content.setNavigationListener(null);
        }
        this.content = content;
        if (content != null) {
            content.setNavigationListener(contentListener);
        }

        loadContent(true, launch);
    }

    /**
     * Rebuilds the layout when forced, or when activity.canGoBack() has changed since the last
     * rebuild.
     */
    void reconfigure(boolean rebuild) {
        boolean newCompactState = activity.canGoBack();

        boolean layoutChanged = (newCompactState != compact);
        if (rebuild || layoutChanged) {
            rebuildLayout();
        }
    }

    /**
     * Rebuilds the action-mode bar's model in place with the same tone and location rules as
     * setActionMode, but never changes visibility; with no action mode the model is cleared.
     */
    void refreshActionModeModel () {
        if (actionMode == null) {
            actionModeView.setModel(null);
        } else {
            AbstractContentView currentView = getCurrentContent();
            ThemeBuilder.TextTone textTone = currentView == null || activity.isStopped() ? ThemeBuilder.TextTone.DEFAULT : currentView.getHeaderBackgroundStyle();
            ActionLocation actionLocation = isNarrow() ? ActionLocation.ACTION_BAR_COMPACT : ActionLocation.ACTION_BAR;
            Section menuModel = buildActionModel(actionMode, actionLocation, textTone);
            actionModeView.setModel(menuModel);
        }
    }

    /**
     * Without insets an empty rect is used, so all margins are zero. Both menus get the content
     * rect's left, top and right as action bar margins with a zero bottom, plus the full rect,
     * before the page view's insets are refreshed.
     */
    void updateLayoutInsets() {
        Rect rect;
        if (systemInsets == null) {
            rect = new Rect();
        } else {
            rect = systemInsets.getContentRect();
        }

        Rect actionBarInsets = new Rect(rect.left, rect.top, rect.right, 0);
        contentView.setCellMargins(actionBarInsets, rect);
        actionModeView.setCellMargins(actionBarInsets, rect);

        AbstractContentView abstractContentView = getCurrentContent();
        if (abstractContentView != null) {
            applySystemInsets(abstractContentView);
        }
    }

    /**
     * True only while an action mode is set and its bar reports an active menu.
     */
    boolean isActionModeActive() {
        return actionMode != null && actionModeView.isMenuActive();
    }

    boolean isContentMenuActive() {
        return contentView.isMenuActive();
    }

    @Override
    public String toString() {
        return "WindowView/" + instanceId;
    }

    boolean closeDrawer() {
        return drawer.hideIfOpen();
    }

    /**
     * Returns the result of asking the path bar to navigate up.
     */
    boolean hasPathSelection() {
        return pathBar.navigateUp();
    }

    /**
     * Only page views that implement SearchHandler receive the search request; other views ignore
     * it.
     */
    void triggerSearch () {
        AbstractContentView currentView = getCurrentContent();
        if (currentView instanceof SearchHandler) {
            ((SearchHandler) currentView).doSearch();
        }
    }

    AbstractContentView getCurrentContent() {
        return drawer.getCurrentContent();
    }

    /**
     * Measures the action bar container with unspecified width and height, so the result is its
     * natural height whatever its current layout bounds.
     */
    int getHeaderHeight() {
        actionBarContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = actionBarContainer.getMeasuredHeight();
        return height;
    }

    WindowModel getContentSource() {
        return content;
    }
}
