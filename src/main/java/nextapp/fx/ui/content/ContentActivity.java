package nextapp.fx.ui.content;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.clipboard.Clipboard;
import app.clipboard.ClipboardManager;
import app.launch.ActivityLauncher;
import app.res.Strings;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import app.error.FilePath;

import java.util.Collection;
import java.util.Collections;

import nextapp.fx.ui.activitysupport.BaseActivity;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.res.Theme;

import slide.SlidePosition;

/**
 * Base activity hosting window-managed content. Keeps a WindowModelList holding
 * one window model per window.
 */
@SuppressLint({ "ClickableViewAccessibility", "RtlHardcoded" })
public abstract class ContentActivity extends BaseActivity {

    /**
     * Receives module configuration updates and marks the activity for refresh.
     */
    private final BroadcastReceiver moduleConfigReceiver = new BroadcastReceiver() {

        // Only sets a flag; the controller is rebuilt on the next onResume rather than while the
        // activity may be paused.
        @Override
        public void onReceive(Context context, Intent intent) {
            needsRefresh = true;
        }

    };

    // Null until setCallbacks is called; every dispatch site checks for null, so the activity runs
    // without callbacks.
    private ContentActivityCallbacks callbacks;

    /**
     * The handler attached to the activity thread.
     */
    protected Handler handler;

    // Set by replaceWindow and read back through getContentOptions; null until the first window
    // change.
    private SlidePosition contentOptions;

    /**
     * The window models, one per window.
     */
    private WindowModelList contentModel;

    // Created in onCreate; getContentManagerFactory throws until then.
    private ContentManagerRegistry contentManagerFactory;

    // Created in onCreate, restored from the saved state when there is one.
    private ClipboardManager clipboardManager;

    /**
     * The controller managing window state.
     */
    private WindowController contentController;

    // Raw pixel width, refreshed in onCreate and onConfigurationChanged, unlike isWideScreen,
    // which converts to dip.
    private int screenWidth;

    /**
     * Receives wallpaper changes. The wallpaper is refreshed at once while the activity
     * is resumed, otherwise on the next resume.
     */
    private final BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {

        private void refreshWallpaper() {
            contentController.refreshToolbar();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // While resumed the refresh is posted to the handler; otherwise the flag defers it to
            // the next plain onResume.
            if (resumed) {
                handler.post(this::refreshWallpaper);
            } else {
                // Read only in the else branch of onResume, so a first start or a refresh rebuild
                // leaves it set until a later plain resume.
                wallpaperChanged = true;
            }
        }
    };

    /**
     * Refreshes the window controller when the clipboard changes.
     */
    private final BroadcastReceiver clipboardReceiver = new BroadcastReceiver() {

        private void refreshWindows() {
            // Copied to a local because the posted task may run after the controller has been
            // replaced or before it exists.
            WindowController wc = contentController;
            if(wc != null) {
                wc.suspendContent();
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Posted so the refresh runs on the activity thread that owns the handler.
            handler.post(this::refreshWindows);
        }

    };

    // True only between the end of onResume and the start of onPause; the wallpaper receiver reads
    // it.
    private boolean resumed = false;

    // Uptime of the last unconfirmed back press; 0 means none is pending.
    private long lastBackPressTime = 0;

    private boolean needsRefresh = false;

    // Cleared after the first onResume builds the controller, so onInitialResume runs once per
    // instance.
    private boolean firstStart = true;

    private boolean wallpaperChanged = false;

    // Registration is conditional in onCreate, so onDestroy must unregister only when this is set.
    private boolean wallpaperReceiverRegistered = false;

    // Intent waiting for the next onResume; onNewIntent replaces it unless a callback consumed the
    // new intent.
    private Intent pendingIntent;

    // Window index to show once a controller exists; -1 means none. Set by navigateToItem when no
    // controller exists yet.
    private int pendingWindowIndex = -1;

    private final WindowModelList.WindowModelListener modelListener = new WindowModelList.WindowModelListener() {

        @Override
        public void onWindowModelAdded(WindowModel windowModel) {
        }

        @Override
        public void onWindowModelRemoved(WindowModel windowModel) {
            // Models can be removed before the first controller is built; there is then no window
            // to close.
            if (contentController == null) {
                return;
            }
            contentController.pager.removeItem(windowModel);
            // With fewer than two models left, split mode is switched off and saved.
            if(contentModel.getCount() < 2) {
                settings.setSplitWindowEnabled(false);
                contentController.pager.updateWindows(false, false);
            }
        }

    };

    // Back behavior 0 and any unknown value never exit, 1 always exits, and 2 needs a second press
    // within 5000 ms.
    private boolean confirmBackExit() {
        switch(settings.getHomeBackBehavior()) {
            case 2:
            {
                long now = SystemClock.uptimeMillis();
                if(now - lastBackPressTime < 5000) {
                    // Reset so a third press starts a new confirmation cycle instead of exiting
                    // again.
                    lastBackPressTime = 0;
                    return true;
                } else {
                    // The first press, or a press more than 5 s after the last one, starts the
                    // window and shows the hint. For example, presses at 1000 and 4000 ms exit;
                    // presses at 1000 and 7000 ms show the hint twice.
                    lastBackPressTime = now;
                    ToastUtil.showToastResource(this, Strings.backExitConfirm);
                    return false;
                }
            }

            case 1:
                return true;

            default:
            case 0:
                return false;
        }
    }

    /**
     * Opens a new window, optionally at the location of the current window.
     *
     * @param inheritExclusiveState True to open the new window on the current window's content.
     * @param options The content options to store.
     */
    private void replaceWindow(boolean inheritExclusiveState, SlidePosition options) {
        if (contentController == null) {
            return;
        }

        contentOptions = options;
        // Closes the current window's drawer before another window is shown.
        contentController.pager.isFocusedWindowMenuOpen();

        WindowModel next = null;

        if (inheritExclusiveState) {
            WindowView currentView = contentController.pager.getFocusedWindow();
            if (currentView != null) {
                WindowModel currentModel = currentView.getContentSource();
                if (currentModel != null) {
                    ContentRequest currentContent = currentModel.getCurrentContent();
                    // The new window opens on the current window's item and then takes its valid
                    // location.
                    next = contentModel.obtainWindowModel(currentContent.getItem(), false);
                    next.setLocation(currentModel.getValidLocation());
                }
            }
        }

        // Falls back to an empty window when inheritance was not asked for or there is no current
        // view or model.
        if (next == null) {
            next = contentModel.obtainWindowModel(null, false);
        }
        contentController.pager.showItem(next, MediaLauncher.WINDOW_NEW);

        // Announces the window change through the same broadcast object that onCreate uses to
        // register receivers.
        Intent updateIntent = new Intent("nextapp.fx.intent.action.ACTION_WINDOW_UPDATE");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(updateIntent);
    }

    /**
     * Processes the result of a back button press resulting in navigation back to the
     * home screen.
     */
    private void navigateHome() {
        ToastUtil.cancelToast();
        // With exactly one window the activity finishes; otherwise it tries to send the task to
        // the home screen and finishes only if that launch fails.
        if (contentModel.getCount() != 1) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (ActivityLauncher.launchWithFlags(this, homeIntent, ActivityLauncher.FLAG_QUIET)) {
                return;
            }
        }
        finish();
    }

    /**
     * Updates the content view, if needed.
     */
    private void updateContentView() {
        // The controller is itself the FrameLayout holding all windows.
        FrameLayout layout = contentController;
        if (layout == null) {
            return;
        }

        View criticalErrorRootView = criticalErrorView;
        // Detached first because it may still be attached to the previous root from an earlier
        // call.
        ViewUtil.removeFromParent(layout);

        // With no error view the controller fills the screen; otherwise it takes the weighted
        // space above the error strip.
        if (criticalErrorRootView == null) {
            layout.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
            setContentView(layout);
        } else {
            ViewUtil.removeFromParent(criticalErrorView);
            LinearLayout rootLayout = new LinearLayout(this);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));

            FrameLayout lowerLayout = new FrameLayout(this);
            lowerLayout.setBackgroundColor(lifecycle.windowBackgroundColor());
            lowerLayout.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
            lowerLayout.addView(criticalErrorRootView);
            rootLayout.addView(layout);
            rootLayout.addView(lowerLayout);
            // The lower strip takes the bottom inset as padding, so the content above does not pad
            // for it again.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> applyWindowInsets(lowerLayout, v, insets));
            setContentView(rootLayout);
        }
    }

    /**
     * Reports whether or not the current screen has sufficient width to display
     * content in the wide (split) layout.
     *
     * @return True if the user screen is sufficiently wide to enter
     * the wide layout mode.
     */
    private boolean isWideScreen() {
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Pixels converted to dip. For example, 1600 px at density 2.0 gives 800 dip, which counts
        // as wide.
        int widthDip = (int) (dm.widthPixels / dm.density);
        return widthDip >= 800;
    }

    /**
     * Pads the lower layout by the bottom inset and passes on the insets without it.
     */
    private static WindowInsetsCompat applyWindowInsets(FrameLayout lowerLayout, View v, WindowInsetsCompat insets) {
        lowerLayout.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());

        WindowInsetsCompat.Builder updatedInsetsBuilder = new WindowInsetsCompat.Builder(insets);
        // Keeps the left, top and right insets and zeroes the bottom inset, which the lower layout
        // has already used.
        updatedInsetsBuilder.setSystemWindowInsets(Insets.of(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0));

        return updatedInsetsBuilder.build();
    }

    /**
     * Reinitializes the activity.
     */
    public void reload() {
        // Same steps as the refresh path in onResume, without notifying the callbacks.
        initLifecycle();
        applyStyle();
        updateTaskDescription();
        initializeController();
    }

    /**
     * Reset the activity's intent to the default value.
     */
    protected void resetIntent() {
        setIntent(new Intent(this, getClass()));
    }

    protected final void clearWindows() {
        if (contentController != null) {
            contentController.pager.isFocusedWindowMenuOpen();
        }
    }

    void updateWindowState() {
        if (contentController != null) {
            contentController.setSidePanelVisible(false);
        }
    }

    /**
     * Initialize (or reinitialize) the activity controller.
     */
    protected void initializeController() {
        ItemIcons.updateTheme(this);

        // The old controller is released before it is replaced, so only one controller holds the
        // window model list.
        if (contentController != null) {
            contentController.hideHeader();
        }
        contentController = new DefaultContentController();

        // Must run after the new controller is assigned, since it installs that controller as the
        // content view.
        updateContentView();
        // Replays a navigation request that arrived while no controller existed; the index is
        // cleared before use so it is applied once.
        if (pendingWindowIndex != -1) {
            WindowModel pendingWindow = contentModel.getWindowModel(pendingWindowIndex);
            pendingWindowIndex = -1;
            if (pendingWindow != null) {
                contentController.pager.showItem(pendingWindow, MediaLauncher.NAVIGATE_FORWARD);
            }
        }

        // The new controller takes over the content view of whatever window is now current.
        WindowView currentWindowView = contentController.pager.getFocusedWindow();
        if (currentWindowView != null) {
            AbstractContentView currentContent = currentWindowView.getCurrentContent();
            contentController.setContent(currentContent);
        }
    }

    /**
     * Callback executed during this activity's first onResume().
     */
    protected abstract void onInitialResume();

    protected void closeAllWindows() {
        // Window state is cleared before the models are removed; each removal then reaches the
        // model listener.
        settings.setSplitWindowEnabled(false);
        if (contentController != null) {
            contentController.pager.updateWindows(false, false);
        }

        // Removes while iterating the returned collection; this assumes getWindowModels does not
        // return the list's live backing collection.
        for (WindowModel windowModel : contentModel.getWindowModels()) {
            contentModel.removeWindowModel(windowModel);
        }
    }

    boolean hasActiveWindow() {
        return contentController != null && contentController.pager.isFocusedWindowVisible();
    }

    WindowModel getCurrentWindowModel() {
        return contentController == null ? null : contentController.pager.getFocusedItem();
    }

    protected ContentController.ControllerFactory createNavigationHelper() {
        return null;
    }

    FrameLayout getContentLayout() {
        return contentController;
    }

    /**
     * Retrieves the ContentManagerFactory managing this activity instance.
     *
     * @return A ContentManagerFactory instance.
     */
    public ContentManagerRegistry getContentManagerFactory() {
        if (contentManagerFactory == null) {
            throw new IllegalStateException("Request ContentManagerFactory before initialization.");
        }
        return contentManagerFactory;
    }

    int getScreenWidth() {
        return this.screenWidth;
    }

    Collection<WindowModel> getWindowModels() {
        return contentController == null ? Collections.emptySet() : contentController.pager.getItems();
    }

    WindowModelList getContentModel() {
        if (contentModel == null) {
            throw new IllegalStateException("ContentModel requested before initialization.");
        }
        return contentModel;
    }

    SlidePosition getContentOptions() {
        return contentOptions;
    }

    boolean isContentReady() {
        // True only for a controller in wide (docked drawer) layout.
        return contentController != null && contentController.compactMode;
    }

    protected boolean isWindowingEnabled() {
        return true;
    }

    boolean hasVisibleWindow() {
        return contentController != null && contentController.isPanelShowing();
    }

    boolean isStopped() {
        return contentController != null && contentController.headerEnabled;
    }

    /**
     * Reports whether the window manager can navigate back.
     *
     * @return True if a previous window is available.
     */
    public boolean canGoBack() {
        return contentController != null && contentController.pager.isDualWindow();
    }

    /**
     * Adds a content view to the window manager and sets it as the controller's content.
     *
     * @param contentView The content view that should be opened.
     */
    public void openContent(AbstractContentView contentView) {
        if (contentController == null) {
            return;
        }

        contentController.pager.refreshWindowsFor(contentView);
        contentController.setContent(contentView);
    }

    /**
     * Process an activity result after it has failed to be handled by the activity
     * callbacks.
     *
     * @param requestCode The integer request code originally supplied
     *                    to startActivityForResult().
     * @param resultCode  The integer result code returned by the child
     *                    activity through its setResult().
     * @param data        An Intent which can return result data to the caller.
     */
    protected void onActivityResultUnhandled(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Passes an intent to the window manager.
     *
     * @param intent The Intent received by the activity.
     */
    protected void handleIntent(Intent intent) {
        if (contentController != null) {
            contentController.pager.dispatchIntent(intent);
        }
    }

    protected void suspendWindows() {
        if (contentController != null)
            contentController.pager.stopWindows();
    }

    protected abstract void onContentCreate();

    /**
     * Override the default Android back handling behavior, managing windows.
     */
    @Override
    public boolean onBackKey(int keyCode, KeyEvent event) {
        // The controller and then the current content view each get the chance to consume back
        // before the exit logic.
        if (contentController != null) {
            if (contentController.handleBackPressed()) {
                return true;
            }

            WindowView windowView = contentController.pager.getFocusedWindow();
            if (windowView != null) {
                AbstractContentView contentView = windowView.getCurrentContent();
                if (contentView != null && contentView.onBack()) {
                    return true;
                }
            }
        }

        // Exit is considered only when no window is active; otherwise back is consumed with no
        // effect.
        if (!hasActiveWindow()) {
            if (confirmBackExit()) {
                navigateHome();
            }
        }

        // Always true, so the platform's default back handling never runs.
        return true;
    }

    protected void hideWindows() {
        if (contentController != null) {
            contentController.hidePanel();
        }
    }

    /**
     * On menu key release, closes the focused window's drawer if it is open, else opens it.
     */
    @Override
    public void onMenuKeyUp(int keyCode, KeyEvent event) {
        if (contentController == null) {
            return;
        }

        if (!contentController.pager.isFocusedWindowMenuOpen()) {
            contentController.pager.stopFocusedWindow();
        }
    }

    /**
     * Navigates the window model of a content view to the given path.
     *
     * @param source          The content view whose window model is navigated.
     * @param navigationAtHit The navigation target.
     */
    final void addWindowItem(AbstractContentView source, FilePath navigationAtHit) {
        WindowModel windowModel = source.getWindowModel();
        if (windowModel == null) {
            return;
        }

        windowModel.navigateTo(navigationAtHit);
    }

    protected abstract void onActiveContentChanged();

    public void navigateToItem(FilePath navigationTarget, int intentFlags) {
        // Bit 2 clear asks for a new window; bit 1 clear opens it with the open transition. For
        // example, flags 0 give a new window with the open transition, and flags 3 reuse a window
        // with none.
        boolean newWindow = ((intentFlags & 2) == 0);
        boolean open = ((intentFlags & 1) == 0);

        WindowModel model = contentModel.obtainWindowModel(navigationTarget, !newWindow);
        if (contentController == null) {
            // With no controller yet, the index is stored and initializeController shows it.
            pendingWindowIndex = contentModel.indexOf(model);
        } else {
            contentController.pager.showItem(model, open ? MediaLauncher.WINDOW_OPEN : MediaLauncher.NONE);
        }
    }

    /**
     * Offers an intent to the registered callbacks.
     *
     * @param message The intent to dispatch.
     *
     * @return True if a callback handled the intent.
     */
    protected boolean dispatchIntent(Intent message) {
        return callbacks != null && callbacks.dispatchIntent(this, message);
    }

    protected void setCallbacks(ContentActivityCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    protected void markNeedsRefresh() {
        needsRefresh = true;
    }

    protected void flushWindows() {
        if (contentController != null) {
            contentController.pager.refreshFocusedActionBar();
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Callbacks are offered the result first, and the first callback that handles it stops the
        // dispatch.
        if (callbacks != null && callbacks.dispatchActivityResult(this, requestCode, resultCode, data)) {
            return;
        }
        onActivityResultUnhandled(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the controller when the wide layout state no longer matches the screen,
     * otherwise refreshes the current layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        if (contentController != null) {
            // The controller is rebuilt only when split layout is enabled and the wide state no
            // longer matches the screen width.
            boolean promote = settings.isLayoutTablet() && contentController.compactMode != isWideScreen();
            if (promote) {
                initializeController();
            } else {
                contentController.pager.onLayoutChanged();
                contentController.setSidePanelVisible(true);
                contentController.updateLayoutWidths();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        handler = new Handler();
        // Held until onResume so that it is dispatched after the controller exists.
        pendingIntent = getIntent();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);

        Window window = getWindow();
        Drawable windowBackground = new ColorDrawable(0);
        window.setBackgroundDrawable(windowBackground);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;

        contentManagerFactory = new ContentManagerRegistry();
        if (callbacks != null) {
            callbacks.dispatchCreate(this);
        }
        // A restored model list takes precedence; a new list starts with one empty window.
        if (savedState != null) {
            contentModel = savedState.getParcelable("instanceModel");
        }
        clipboardManager = new ClipboardManager(this, savedState == null ? null : (Clipboard<?>) savedState.getParcelable("clipboard"));
        if (contentModel == null) {
            settings.setSplitWindowEnabled(false);
            contentModel = new WindowModelList();
            contentModel.obtainWindowModel(null, false);
        }
        // The listener is set after restoring or creating the list, so it reaches removals in
        // either case.
        contentModel.setListener(modelListener);

        IntentFilter clipboardFilter = new IntentFilter();
        clipboardFilter.addAction("nextapp.fx.intent.action.ACTION_CLIPBOARD_UPDATE");
        manager.registerReceiver(clipboardReceiver, clipboardFilter);

        IntentFilter moduleFilter = new IntentFilter();
        moduleFilter.addAction("nextapp.fx.intent.action.MODULE_CONFIGURATION_UPDATE");
        manager.registerReceiver(moduleConfigReceiver, moduleFilter);

        // The wallpaper receiver is needed only for translucent themes with the wallpaper enabled.
        if(lifecycle.palette.getFlag(Theme.ThemeFlag.translucent)
                && settings.isWallpaperUseSystem()) {
            IntentFilter wallpaperFilter = new IntentFilter();
            wallpaperFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
            registerReceiver(wallpaperReceiver, wallpaperFilter);
            wallpaperReceiverRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is released before callbacks and receivers are torn down.
        if (contentController != null) {
            contentController.hideHeader();
        }

        if (callbacks != null) {
            callbacks.dispatchDestroy(this);
        }

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(clipboardReceiver);
        manager.unregisterReceiver(moduleConfigReceiver);

        if(wallpaperReceiverRegistered) {
            unregisterReceiver(wallpaperReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        if (callbacks != null && callbacks.dispatchNewIntent(this, newIntent)) {
            return;
        }

        this.pendingIntent = newIntent;
    }

    @Override
    protected void onPause() {
        if (contentController != null) {
            contentController.suspendContent();
            contentController.pager.pauseWindows();
        }
        resumed = false;

        if(callbacks != null) {
            callbacks.dispatchPause(this);
        }
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if(callbacks != null) {
            callbacks.dispatchResume(this);
        }

        // First start builds the controller, a pending refresh rebuilds it, and otherwise the
        // existing one is resumed.
        if (firstStart) {
            initLifecycle();
            initializeController();
            firstStart = false;
            onInitialResume();
        } else if (needsRefresh) {
            initLifecycle();
            notifyCallbacksRefresh();
            applyStyle();
            initializeController();
            needsRefresh = false;
        } else {
            if (contentController != null) {
                if(wallpaperChanged) {
                    contentController.refreshToolbar();
                    wallpaperChanged = false;
                }
                contentController.resumeHeader();
            }
        }

        Intent activityIntent = pendingIntent;
        // Cleared before dispatch so that an intent is handled only once.
        pendingIntent = null;
        if (activityIntent != null) {
            // The activity intent is reset to a plain one for this class; the saved intent is then
            // offered to the callbacks.
            resetIntent();
            dispatchIntent(activityIntent);
        }

        if (contentController != null) {
            contentController.pager.resumeWindows();
        }

        // Set last, so wallpaper broadcasts during onResume are deferred rather than posted.
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Restored in onCreate under the same key.
        out.putParcelable("instanceModel", contentModel);
        if (clipboardManager != null) {
            out.putParcelable("clipboard", clipboardManager.get());
        }
    }

    @Override
    public boolean onSearchRequested() {
        if(contentController == null) {
            return false;
        }

        WindowView windowView = contentController.pager.getFocusedWindow();
        if(windowView != null) {
            windowView.triggerSearch();
        }

        return true;
    }

    protected void notifyCallbacksRefresh() {
        if (callbacks != null) {
            callbacks.dispatchRefresh(this);
        }
    }

    /**
     * Replace the content in the current window.
     *
     * @param newContent The new window content.
     */
    public void replaceWindowContent(AbstractContentView newContent) {
        if (contentController != null) {
            contentController.pager.updateContentFor(newContent);
            contentController.setContent(newContent);
        }
    }

    /**
     * The clipboard shared by this activity's windows.
     */
    public ClipboardManager getClipboardManager() {
        return clipboardManager;
    }

    /**
     * Shows the running operations, which the side panel lists.
     */
    protected void showOperationList() {
        if (contentController != null) {
            contentController.hidePanel();
        }
    }

    /**
     * Builds the windows and their content again, keeping the window models.
     */
    protected void recreateContent() {
        initializeController();
    }

    /**
     * Brings the menus and system bars up to date with the focused window's current content.
     */
    protected void onContentChangedRefresh() {
        if (contentController != null) {
            WindowView focusedWindow = contentController.pager.getFocusedWindow();
            contentController.setContent(focusedWindow == null ? null : focusedWindow.getCurrentContent());
        }
    }

    /**
     * Called by the split layout after windows were added, removed or reconfigured.
     */
    void onWindowLayoutChanged() {
        onContentChangedRefresh();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("nextapp.fx.intent.action.ACTION_WINDOW_UPDATE"));
    }

    /**
     * Called by a window once it has loaded its content; the system bars follow the new content.
     */
    void finishLoading() {
        if (contentController != null) {
            contentController.updateStatusBars();
        }
    }

    /**
     * Window controller bound to this activity.
     */
    private class DefaultContentController extends WindowController {

        private DefaultContentController() {
            super(ContentActivity.this, contentModel);
        }

        @Override
        void onAddRequested() {
            ContentActivity.this.finish();
        }

        @Override
        void onDismissRequested() {
            ContentActivity.this.onContentCreate();
        }

        @Override
        void onActionSelected(boolean inherit, SlidePosition options) {
            ContentActivity.this.replaceWindow(inherit, options);
        }

        @Override
        void onEmptyContent() {
            ContentActivity.this.onActiveContentChanged();
        }

        @Override
        int getSplitWidth() {
            return ContentActivity.this.screenWidth;
        }

        @Override
        boolean isTabletLayout() {
            return ContentActivity.this.isWideScreen();
        }

        @Override
        boolean isHelpAvailable() {
            return ContentActivity.this.isWindowingEnabled();
        }
    }

    /**
     * Replace the current critical error view.
     *
     * @param criticalErrorView The new critical error view.
     */
    public void setCriticalErrorView(View criticalErrorView) {
        // Setting the same view again does not rebuild the layout.
        if(this.criticalErrorView == criticalErrorView) {
            return;
        }
        this.criticalErrorView = criticalErrorView;
        updateContentView();
    }

    /**
     * A holder for any view that should appear at the bottom of the window, below
     * all windows.
     */
    private View criticalErrorView;
}
