/*
 * Activity base that builds a full-screen layout of three stacked layers: a content frame, a
 * shadow view that tracks the insets, and a popup-menu header drawn on top. Window insets arrive
 * through the root layout's listener and are stored. applyInsets then turns them into content
 * insets whose top is the measured header height, and these feed the inset view's padding, the
 * floating button margins, focus scrolling and the shadow gradient. The content frame holds one
 * view at a time, replaced by showView, showProgress or an error card posted through the handler.
 * Back and menu keys first dismiss the header.
 */
package nextapp.fx.ui.activitysupport;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.card.CircleProgressView;
import app.drawable.ColorUtil;
import app.popup.PopupMenuFactory;
import app.res.Strings;
import app.ui.layout.ShadowView;
import app.ui.util.FocusScrollUtil;
import app.ui.util.SystemInsetsListener;
import app.ui.util.SystemUiUtil;
import app.ui.util.ViewUtil;

import items.PopupMenuView;

import nextapp.fx.ui.widget.MessageCard;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class ContentActivity extends BaseActivity {
    public interface RetryAction {
        void run();
    }

    /**
     * Created in onCreate on the main thread; postWarning uses it, so warnings can be posted only
     * after onCreate.
     */
    protected Handler handler;
    protected PopupMenuView mainView;
    protected FrameLayout contentFrame;
    protected ShadowView insetsView;
    /**
     * Overrides the theme's lightness for error cards; onCreate sets it from the window
     * background, and null falls back to lifecycle.light.
     */
    private Boolean lightBackground;
    private FrameLayout rootLayout;
    private View insetView;
    private CircleProgressView floatingButton;

    /**
     * Raw system window insets from the latest inset pass.
     */
    private final Rect windowInsets = new Rect();
    /**
     * Insets handed to subclasses and to the shadow host; the top is the header height, not the
     * status bar inset.
     */
    private final Rect contentInsets = new Rect();

    /**
     * Lets setInsetView apply insets at once after the first pass has happened.
     */
    private boolean insetsApplied = false;

    private WindowInsetsCompat onInsetsChanged(View view, WindowInsetsCompat inWindowInsets) {
        insetsApplied = true;
        windowInsets.set(inWindowInsets.getSystemWindowInsetLeft(), inWindowInsets.getSystemWindowInsetTop(),
                inWindowInsets.getSystemWindowInsetRight(), inWindowInsets.getSystemWindowInsetBottom());
        applyInsets();
        // Returned unconsumed, so the root layout still passes the insets on to its children.
        return inWindowInsets;
    }

    protected PopupMenuFactory.PopupStyle getButtonMode() {
        return PopupMenuFactory.PopupStyle.ACTIVITY;
    }

    protected boolean isCompactLayout() {
        return lifecycle.isLightColorScheme(resources);
    }

    private static void runRetry(RetryAction retryAction, View view) {
        retryAction.run();
    }

    /**
     * Replaces the content frame with an error card; with a retry action the card gets a Retry
     * button whose click runs that action.
     */
    private void showErrorView(RetryAction retryAction, CharSequence errorMessage, String actionIconName) {
        contentFrame.removeAllViews();
        boolean light = lightBackground == null ? lifecycle.light : lightBackground;

        if (retryAction == null) {
            View contentView = MessageCard.create(this, MessageCard.MessageType.ERROR,
                    errorMessage, actionIconName, light);
            contentFrame.addView(contentView);
        } else {
            String buttonText = resources.getString(Strings.retry);
            View contentView = MessageCard.createWithButton(this, MessageCard.MessageType.ERROR,
                    errorMessage, actionIconName, buttonText, "action_refresh", view -> runRetry(retryAction, view), light);
            contentFrame.addView(contentView);
        }
    }

    protected final void showWarningResource(int resourceId) {
        CharSequence warningText = getString(resourceId);
        postWarning(warningText, "action_warning", null);
    }

    protected final void showWarningResourceAction(int resourceId, String actionIconName, RetryAction retryAction) {
        CharSequence warningMessage = getString(resourceId);
        postWarning(warningMessage, actionIconName, retryAction);
    }

    protected final void showWarningMessage(CharSequence warningMessage) {
        postWarning(warningMessage, "action_warning", null);
    }

    /**
     * Posts rather than acting directly, so it can be called from a background thread; the view
     * change runs on the handler's thread after the messages already queued.
     */
    protected void postWarning(CharSequence message, String actionIconName, RetryAction retryAction) {
        handler.post(() -> showErrorView(retryAction, message, actionIconName));
    }

    protected void setLightBackground(Boolean lightBackground) {
        this.lightBackground = lightBackground;
    }

    /**
     * Before the first inset pass the view is only stored, and that pass will pad it.
     */
    protected void setInsetView(View view) {
        this.insetView = view;
        if (insetsApplied) {
            applyInsets();
        }
    }

    @Override
    public boolean onBackKey(int keyCode, KeyEvent event) {
        // Consumes the back press only when dismiss reports that the header had something to
        // close.
        return mainView.dismiss();
    }

    @Override
    public void onMenuKeyUp(int keyCode, KeyEvent event) {
        mainView.dismiss();
    }

    /**
     * The old header is removed from the root layout only when a different view is given; the new
     * view is not added here.
     */
    protected void setMainView(PopupMenuView view) {
        if (mainView != view) {
            rootLayout.removeView(mainView);
        }
        this.mainView = view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mainView.rebuildItems();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after BaseActivity.onCreate, which has created lifecycle and applied the window
        // style.
        lifecycle.applyWindowBackground(this, isAlternateTheme());
        handler = new Handler();

        boolean actionBarLight = isCompactLayout();
        int bg = lifecycle.windowBackgroundColor();
        // An average channel above 127 counts as light: a window background averaging 200 gives a
        // light navigation bar, one averaging 40 a dark one.
        lightBackground = ColorUtil.averageChannel(bg) > 127;
        SystemUiUtil.setLightStatusBar(getWindow(), actionBarLight);
        SystemUiUtil.setLightNavigationBar(getWindow(), lightBackground);

        rootLayout = new FrameLayout(this);
        SystemUiUtil.enableFullscreenLayout(rootLayout);
        setContentView(rootLayout);

        // Add order sets z-order: content at the bottom, the shadow above it, the header menu on
        // top.
        contentFrame = new FrameLayout(this);
        rootLayout.addView(contentFrame);

        insetsView = new ShadowView(this, createInsetsProvider());
        rootLayout.addView(insetsView);

        PopupMenuFactory menuFactory = new PopupMenuFactory(this, get());
        // The header is built in the style from getButtonMode, with whatever extra bottom inset a
        // subclass asks for.
        mainView = menuFactory.buildMenu(getButtonMode(), rootLayout, getExtraBottomInset());
        mainView.setBackgroundColor(0);
        mainView.setLayoutParams(ViewUtil.frameLayoutParams(true, false));
        rootLayout.addView(mainView);

        // Registered last, so the first inset pass finds mainView, insetsView and the frames
        // already in place.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, this::onInsetsChanged);
    }

    /**
     * The base version pads the inset view, places the floating button, scrolls for focus and
     * forwards the insets to the inset view when it implements SystemInsetsListener.
     */
    protected void onInsetsUpdated(Rect insets) {
        if (insetView != null) {
            insetView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
        updateFloatingButtonLayout();
        FocusScrollUtil.scrollForFocus(this, insets);
        View insetView = this.insetView;
        if (insetView instanceof SystemInsetsListener) {
            SystemInsetsListener insetsListener = (SystemInsetsListener) insetView;
            insetsListener.setSystemInsets(insets);
        }
    }

    private void applyInsets() {
        Rect insetsAdjust = new Rect(windowInsets);
        // Header cells take the left, top and right insets but no bottom inset, which belongs to
        // the content below.
        insetsAdjust.bottom = 0;
        mainView.setCellMargins(insetsAdjust, insetsAdjust);
        // Measured with unspecified size so its height reflects the new cell margins before layout
        // runs.
        mainView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int headerHeight = mainView.getMeasuredHeight();
        // For window insets (0, 63, 0, 126) and a header measuring 210, the content insets become
        // (0, 210, 0, 126).
        this.contentInsets.set(windowInsets.left, headerHeight, windowInsets.right, windowInsets.bottom);
        onInsetsUpdated(this.contentInsets);
        // Runs after contentInsets is set, because the shadow host reads its bounds from that
        // rect.
        insetsView.updateGradient();
    }

    protected int getExtraBottomInset() {
        return 0;
    }

    /**
     * The host reads its colors and the contentInsets rect each time it is asked, so later inset
     * passes need no new host.
     */
    protected ShadowView.ShadowHost createInsetsProvider() {
        return new ShadowView.ShadowHost() {
            @Override
            public int getPrimaryColor() {
                return lifecycle.actionBarColor(resources, true);
            }

            @Override
            public int getTintColor() {
                return lifecycle.windowBackgroundColor();
            }

            @Override
            public Rect getHostBounds() {
                return contentInsets;
            }

            @Override
            public boolean isShadowVisible() {
                return true;
            }
        };
    }

    @SuppressLint("RtlHardcoded")
    private void updateFloatingButtonLayout() {
        if (floatingButton == null) return;
        FrameLayout.LayoutParams params = ViewUtil.frameLayoutParams(false, false);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        // The margins keep the button clear of the system bars; with spacing 16 and a right inset
        // of 0, the right margin is 32.
        params.bottomMargin = lifecycle.fabOffset() + contentInsets.bottom;
        params.rightMargin = (lifecycle.spacing * 2) + contentInsets.right;
        floatingButton.setLayoutParams(params);
    }

    @SuppressLint("RtlHardcoded")
    public CircleProgressView getFloatingButton() {
        floatingButton = lifecycle.createFloatingButton();
        updateFloatingButtonLayout();
        return floatingButton;
    }

    protected void showView(View view) {
        contentFrame.removeAllViews();
        contentFrame.addView(view);
    }

    /**
     * Replaces the content with a centered indeterminate spinner.
     */
    protected void showProgress() {
        contentFrame.removeAllViews();
        ProgressBar progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams params = ViewUtil.frameLayoutParams(false, false);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        contentFrame.addView(progressBar);
    }
}
