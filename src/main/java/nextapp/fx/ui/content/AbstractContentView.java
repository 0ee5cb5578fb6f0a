/*
 * Base view for content panes built on a zoom slider, run through three states by setState, which
 * calls the onInit, onResume, onPause and onDispose hooks that subclasses override. It fills a
 * solid content or temporary animation background behind its children. It can add a ShadowView
 * overlay whose colors come from the header background fields, and it pads a chosen view by the
 * system insets. The zoom level comes from preferences and, on first activation, from the
 * WindowModel, and it is saved to both on zoom. Runnables posted within about a second of
 * setAnimating are held until onAnimationComplete posts them; touch input reaches children only
 * while ACTIVE.
 */
package nextapp.fx.ui.content;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import app.error.FilePath;
import app.error.PathOptions;

import java.util.ArrayList;
import java.util.List;

import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.ZoomSlider;

import app.core2.Preferences;

import app.ui.layout.ShadowView;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;

import slide.AnimationListener;
import slide.TemporaryBackground;

public abstract class AbstractContentView extends ZoomSlider implements AnimationListener, TemporaryBackground {

    /**
     * INACTIVE is uninitialized or disposed, STANDBY is initialized but paused, and ACTIVE is
     * resumed and takes touch input; setState moves between them.
     */
    enum ContentState {
        ACTIVE,
        INACTIVE,
        STANDBY
    }

    public interface UiUpdateListener {

    }
    private ContentViewLoader actionMode;
    /**
     * Holds runnables deferred by postAfterAnimation; every access synchronizes on the list
     * itself.
     */
    private final List<Runnable> postAnimationRunnables = new ArrayList<>();
    /**
     * Wall-clock millis at which the current animation is taken to be over; 0 means no animation
     * window is open.
     */
    private long animationClearTime;
    protected final ContentActivity activity;
    private final Paint paint = new Paint();
    private View mainView = null;
    private final ShadowView contentOverlay;
    private WindowModel windowModel;
    private ContentRequest contentModel;
    private ContentState state = ContentState.INACTIVE;
    /**
     * Last measured width; render() reruns only when this changes.
     */
    private int renderWidth;
    /**
     * Null until setSystemInsets is called; getSystemInsets substitutes an empty Rect.
     */
    private Rect systemInsets;
    private View systemInsetsView;

    protected final UiUpdateListener uiUpdateHandler = new UiUpdateListener() {};

    protected final ThemeBuilder ui;
    private final Handler uiHandler;
    protected final Zoom viewZoom;
    protected final Preferences settings;
    private ThemeBuilder.TextTone headerBackgroundStyle = ThemeBuilder.TextTone.DEFAULT;
    private int headerBackground = 0;
    private int contentBackground = 0;
    /**
     * Only drawn while contentBackground is 0, so an explicit content background always wins.
     */
    private int animationTemporaryBackgroundColor = 0;
    private Preferences.ZoomSetting zoomSetting;

    protected AbstractContentView(ContentActivity context) {
        super(context);
        activity = context;
        ui = activity.get();
        uiHandler = new Handler();
        viewZoom = new Zoom();
        settings = Preferences.getInstance(activity);
        // This overridable method runs before any subclass constructor, so an override must not
        // depend on subclass fields.
        if (isContentOverlayEnabled()) {
            contentOverlay = new ShadowView(activity, new ShadowView.ShadowHost() {

                @Override
                public int getPrimaryColor() {
                    // DEFAULT style uses the theme's action bar color; any other style uses the
                    // explicit headerBackground value.
                    return headerBackgroundStyle == ThemeBuilder.TextTone.DEFAULT ?
                            ui.palette.getColor(getResources(), Theme.ThemeColor.actionBarBackground) :
                            headerBackground;
                }

                @Override
                public int getTintColor() {
                    return contentBackground;
                }

                @Override
                public Rect getHostBounds() {
                    return getSystemInsets();
                }

                @Override
                public boolean isShadowVisible() {
                    // Under a non-default style the shadow shows only once a nonzero header color
                    // has been set.
                    return headerBackgroundStyle == ThemeBuilder.TextTone.DEFAULT || headerBackground != 0;
                }
            });
            addView(contentOverlay);
        } else {
            contentOverlay = null;
        }
    }

    /**
     * Runs once, on the first INACTIVE to ACTIVE transition. A per-window zoom saved by onZoom
     * overrides the level loaded by setZoomPersistence, and MIN_VALUE marks a missing key.
     * viewZoom is then synced with the slider's zoom either way.
     */
    private void loadWindowStateValues() {
        if (zoomSetting != null) {
            WindowModel windowModel = getWindowModel();
            if (windowModel != null) {
                int zoomLevel = windowModel.getInt(zoomSetting.zoomKey, Integer.MIN_VALUE, false);
                if (zoomLevel != Integer.MIN_VALUE) {
                    setZoom(zoomLevel);
                }
            }
        }
        viewZoom.setLevel(getZoom());
    }

    protected void applySystemInsets(Rect insets) {
        if (systemInsetsView != null) {
            systemInsetsView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
        // The overlay's gradient depends on getHostBounds, which returns these insets, so it must
        // be redrawn whenever they change.
        if (contentOverlay != null) {
            contentOverlay.updateGradient();
        }
    }

    /**
     * Only removes the window model from the activity's content model; this view's state is not
     * changed here.
     */
    public final void close() {
        activity.getContentModel().removeWindowModel(windowModel);
    }

    final void configure(WindowModel windowModel, ContentRequest contentModel) {
        this.windowModel = windowModel;
        setContentModel(contentModel);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Fills the whole view before children draw; when both colors are 0 nothing is filled and
        // whatever lies behind shows through.
        if (contentBackground != 0) {
            paint.setColor(contentBackground);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        } else if (animationTemporaryBackgroundColor != 0) {
            paint.setColor(animationTemporaryBackgroundColor);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        super.dispatchDraw(canvas);
    }

    public final ContentViewLoader getActionMode() {
        return actionMode;
    }

    protected final ContentActivity getActivity() {
        return activity;
    }

    final int getContentBackground() {
        return contentBackground;
    }

    public final ContentRequest getContentModel() {
        // contentModel is set by configure or setContentModel; loadFocusId and storeFocusId read
        // the field directly so they tolerate its absence.
        if (contentModel == null) {
            throw new IllegalStateException("ContentModel requested before initialization.");
        }
        return contentModel;
    }

    public final int getHeaderBackground() {
        return headerBackground;
    }

    public final ThemeBuilder.TextTone getHeaderBackgroundStyle() {
        return headerBackgroundStyle;
    }

    protected MenuContributions getMenuContributions() {
        return null;
    }

    protected final Rect getSystemInsets() {
        return systemInsets == null ? new Rect() : systemInsets;
    }

    public final WindowModel getWindowModel() {
        return windowModel;
    }

    protected boolean isContentOverlayEnabled() {
        return true;
    }

    /**
     * Returns -1 without a content model, otherwise the selection that storeFocusId saved as a
     * focused view id.
     */
    protected int loadFocusId() {
        if (contentModel == null) {
            return -1;
        }
        return contentModel.consumeSelection();
    }

    /**
     * Clearing the time first makes later postAfterAnimation calls post at once. Queued runnables
     * are posted in the order added and the list is emptied under the same lock, so none added
     * meanwhile is lost.
     */
    @Override
    public final void onAnimationComplete() {
        animationClearTime = 0;
        synchronized (postAnimationRunnables) {
            for (Runnable r : postAnimationRunnables) {
                uiHandler.post(r);
            }
            postAnimationRunnables.clear();
        }
    }

    /**
     * Request that the content view take action for the back event.
     *
     * @return whether the event was consumed.
     */
    protected boolean onBack() {
        return false;
    }

    protected void onDispose() {
    }

    protected void onDrawerSlide(float slideOffset) {
    }

    protected void onInit() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A non-active view intercepts every event so children never see it; onTouchEvent then
        // returns false, leaving the event unconsumed.
        if (state != ContentState.ACTIVE) {
            return true;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the spec's size whatever its mode; e.g. a first measure at width 1080 (renderWidth
        // starts at 0) calls render(), while a height-only change does not.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (renderWidth != width) {
            renderWidth = width;
            render();
        }
    }

    protected void onOperationCompleted(Intent intent) {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onStorageChange() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state != ContentState.ACTIVE) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onZoom(int zoomLevel) {
        // viewZoom always follows the new level; persistence happens only after setZoomPersistence
        // was given a setting, both globally in preferences and per window so
        // loadWindowStateValues can restore it.
        viewZoom.setLevel(zoomLevel);
        if (zoomSetting != null) {
            settings.setZoomLevel(zoomSetting, zoomLevel);
            WindowModel windowModel = getWindowModel();
            if (windowModel != null) {
                windowModel.putInt(zoomSetting.zoomKey, zoomLevel);
            }
        }
    }

    public final void openPath(FilePath fileLocation) {
        activity.addWindowItem(this, fileLocation);
    }

    /**
     * Unlike the one-argument variant, this does nothing at all when no window model is
     * configured.
     */
    public final void openPath(FilePath fileLocation, PathOptions pathOptions) {
        if (windowModel == null) {
            return;
        }
        windowModel.setLocation(pathOptions);

        activity.addWindowItem(this, fileLocation);
    }

    /**
     * Defers r only inside the open interval (animationClearTime - 1000, animationClearTime). E.g.
     * setAnimating at t=5000 sets 6000; a call at 5400 queues r, but one at 6000 or later posts at
     * once, even if onAnimationComplete never ran.
     */
    protected final void postAfterAnimation(Runnable r) {
        if (animationClearTime != 0) {
            long t = System.currentTimeMillis();
            if (t > animationClearTime - 1000 && t < animationClearTime) {
                synchronized (postAnimationRunnables) {
                    postAnimationRunnables.add(r);
                }
                return;
            }
        }
        uiHandler.post(r);
    }

    protected void render() {
    }

    /**
     * Direct request for this view to open the specified content.
     *
     * @param contentModel The new content to open.
     * @return <code>false</code> by default.
     */
    public boolean requestOpenContent(ContentRequest contentModel) {
        return false;
    }

    public final void setActionMode(ContentViewLoader loader) {
        actionMode = loader;
        // Stores the loader before asking the activity to open this view, so the activity can read
        // it back through getActionMode.
        activity.openContent(this);
    }

    final void setAnimating() {
        // Ensure any waiting post-after-animation runnables are executed.
        onAnimationComplete();

        animationClearTime = System.currentTimeMillis() + 1000;
    }

    @Override
    public void setAnimationTemporaryBackgroundEnabled(boolean enabled) {
        // Don't set temporary background color when content is intentionally transparent.
        if (ui.contentTransparent) {
            return;
        }

        // While enabled the theme content color is used and dispatchDraw fills it when no content
        // background is set; disabling resets it to 0.
        animationTemporaryBackgroundColor = enabled ? ui.contentBackgroundColor() : 0;
        invalidate();
    }

    public final void setContentBackground(int contentBackground) {
        this.contentBackground = contentBackground;
        invalidate();
    }

    protected final void setContentModel(ContentRequest contentModel) {
        this.contentModel = contentModel;
    }

    protected void setHeaderBackground(int headerBackground) {
        this.headerBackground = headerBackground;
    }

    protected void setHeaderBackgroundStyle(ThemeBuilder.TextTone textTone) {
        this.headerBackgroundStyle = textTone;
    }

    /**
     * Inserted at index 0 so it sits beneath the overlay added in the constructor; a previous main
     * view is removed first, and null just removes it.
     */
    protected void setMainView(View view) {
        if (mainView != null) {
            removeView(mainView);
        }
        mainView = view;
        if (mainView != null) {
            addView(mainView, 0);
        }
    }

    final void setState(ContentState targetState) {
        if (targetState == state) {
            return;
        }

        // Same-state requests returned above, so each branch handles one real transition.
        switch (targetState) {
            case INACTIVE:
                switch (state) {
                    // ACTIVE to INACTIVE pauses first, then breaks out to the shared dispose step,
                    // so onPause always precedes onDispose.
                    case ACTIVE:
                        state = ContentState.STANDBY;
                        onPause();
                        break;
                    default:
                        return;
                    // STANDBY falls straight through to the dispose step with no onPause.
                    case STANDBY:
                }
                state = ContentState.INACTIVE;
                onDispose();
                break;
            case STANDBY:
                switch (state) {
                    case ACTIVE:
                        state = ContentState.STANDBY;
                        onPause();
                        break;
                    // Only an ACTIVE view can be paused; INACTIVE to STANDBY is ignored and does
                    // not initialize.
                    default:
                        return;
                }
                break;
            case ACTIVE:
                switch (state) {
                    // From INACTIVE the view passes through STANDBY, loading window zoom and
                    // calling onInit, then falls into the STANDBY case so onResume runs after
                    // onInit.
                    case INACTIVE:
                        state = ContentState.STANDBY;
                        loadWindowStateValues();
                        onInit();
                    case STANDBY:
                        break;
                    default:
                        return;
                }
                state = ContentState.ACTIVE;
                onResume();
                break;
        }
    }

    final void setSystemInsets(Rect insets) {
        // Stored so setSystemInsetsView can apply them later; with this, the two calls may happen
        // in either order.
        this.systemInsets = insets;
        applySystemInsets(insets);
    }

    protected final void setSystemInsetsView(View view) {
        systemInsetsView = view;
        if (systemInsets != null) {
            applySystemInsets(systemInsets);
        }
    }

    /**
     * Loads the saved preference level into both zoom holders; call before activation so a
     * per-window level can still override it in loadWindowStateValues.
     */
    protected final void setZoomPersistence(Preferences.ZoomSetting zoomSetting) {
        this.zoomSetting = zoomSetting;
        if (zoomSetting != null) {
            int zoomLevel = settings.getZoomLevel(zoomSetting);
            viewZoom.setLevel(zoomLevel);
            setZoom(zoomLevel);
        }
    }

    protected void storeFocusId() {
        if (contentModel == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        // The activity's focused view id, or -1 when nothing has focus, saved for loadFocusId to
        // restore.
        int viewId = focused == null ? -1 : focused.getId();
        contentModel.setSelection(viewId);
    }

    public final void updateActionMode() {
        activity.replaceWindowContent(this);
    }
}
