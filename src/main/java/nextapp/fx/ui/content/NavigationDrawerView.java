/*
 * Builds and maintains a scrolling side drawer for a ContentActivity: a colored animated header,
 * then a column holding an optional summary, action-mode and menu block, a list of the host's
 * windows, running operations, registered shortcuts and fixed actions. activate() rebuilds the
 * dynamic sections and registers three local broadcast receivers, each of which reposts its
 * refresh onto the handler; unregisterReceivers() removes them and stops the progress poller.
 * While operations run, a RefreshThread asks the handler once per second to redraw their progress.
 * Most user actions are handed to a NavigationListener set through setOperationListener, and the
 * handlers that use it do nothing while it is null.
 */
package nextapp.fx.ui.content;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.res.ColorIds;
import app.res.Strings;

import app.popup.PopupMenuFactory;

import app.ui.operation.OperationListDialog;
import app.ui.operation.OperationProgressDialog;

import app.error.PathOptions;

import slide.SlidePosition;

import app.ui.layout.ThemeBuilder;

import app.operation.OperationSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.PendingIntentRegistry;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.ChipTextView;
import nextapp.fx.ui.widget.CircularProgressView;
import nextapp.xf.operation.Operation;
import nextapp.xf.operation.OperationManager;

import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.loader.SummaryValue;

import app.core2.Preferences;

import app.ui.util.Fonts;
import app.ui.util.IdSequence;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import items.ItemGroup;
import items.PopupMenuView;
import items.Section;

import app.drawable.ColorUtil;
import app.drawable.SizedDrawable;

@SuppressLint({"RtlHardcoded", "ViewConstructor"})
public class NavigationDrawerView extends FrameLayout {
    // Window broadcasts can arrive off the view's thread, so the sync is posted to the handler and
    // runs animated, unlike the unanimated sync done in activate().
    private final BroadcastReceiver windowUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(this::refresh);
        }

        private void refresh() {
            contentSync.sync(true);
        }
    };

    // Owning activity; supplies the theme, the window models, the content managers and the context
    // for every child view.
    private final ContentActivity host;
    private final LocalBroadcastManager broadcastManager;
    // Created with no looper argument, so it posts to the thread that built this view; every
    // receiver and the refresh thread route view changes through it.
    private final Handler handler;
    private final Resources resources;
    private final ThemeBuilder theme;
    private final Drawable windowBackground;
    private final Drawable closeIcon;
    // On tablets setHeaderHeight scales the requested height by one and a half.
    private final boolean largeHeader;
    // Theme animation setting; when false, setContentAnimationEnabled never installs a
    // LayoutTransition.
    private final boolean animationsEnabled;
    private final ScrollContainer scrollView;
    private final AnimatedLogoView headerView;
    private final LinearLayout contentContainer;
    private final SummaryView summaryView;
    private final View menuSeparator;
    // Keeps the per-window rows in contentContainer matched to the host's window models; rows are
    // inserted just before the divider it holds as an anchor.
    private final ContentItemSync contentSync;
    private final LinearLayout actionModeContainer;
    private final PopupMenuView menuView;
    private final View menuDivider;
    // Current action-mode view inside actionModeContainer, kept so setActionMode can remove it
    // before adding the next one.
    private View actionModeView;
    private ContentViewLoader actionMode;
    private final LinearLayout operationsContainer;
    // Progress poller; null or stopped means none is running, and access goes through the
    // synchronized start and stop methods.
    private RefreshThread refreshThread;
    // Rows built by the last refreshOperations call; updateOperationItems walks this list, so it
    // is cleared whenever operationsContainer is emptied.
    private final List<OperationItemView> operationItems = new ArrayList<>();
    private final Preferences preferences;
    private final LinearLayout shortcutContainer;
    // Receiver of drawer actions; read into a local in each handler so a concurrent change cannot
    // cause a null dereference between check and call.
    private NavigationListener operationListener;
    private final ActionItemView splitWindowItem;
    private final ActionItemView helpItem;
    // Starts as an empty Rect, so no inset padding is applied until setSystemInsets is called.
    private Rect systemInsets = new Rect();

    NavigationDrawerView(final ContentActivity host) {
        super(host);

        preferences = Preferences.getInstance(host);
        this.host = host;
        broadcastManager = LocalBroadcastManager.getInstance(host);
        this.handler = new Handler();
        this.resources = host.getResources();

        // The activity's ThemeBuilder; read before anything else because every size below is a
        // multiple of theme.baseSize.
        theme = host.get();
        windowBackground = theme.createHighlightDrawable(ThemeBuilder.Surface.WINDOW);
        closeIcon = ActionIcons.getIconAlt(resources, "action_x", theme.light);
        largeHeader = theme.isTablet();
        animationsEnabled = theme.settings.isAnimation();

        scrollView = new ScrollContainer(host);
        scrollView.setFillViewport(true);

        LinearLayout mainContainer = new LinearLayout(host);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mainContainer);

        // Zero is used as "no color chosen" for the fallback chain below.
        int headerPrimaryColor = 0;
        // First choice is the trim color, pulled 70% of the way to black when the dim flag is also
        // set.
        if (theme.palette.getFlag(Theme.ThemeFlag.drawerHeaderBackgroundTrim)) {
            headerPrimaryColor = theme.trimBaseColor();
            if (theme.palette.getFlag(Theme.ThemeFlag.drawerHeaderBackgroundTrimDim)) {
                headerPrimaryColor = ColorUtil.interpolate(headerPrimaryColor, Color.BLACK, 0.7f, false);
            }
        }

        // If the trim flags are off, or the trim color itself is zero, fall back to the palette's
        // drawer header color, then to the action bar color.
        if (headerPrimaryColor == 0) {
            headerPrimaryColor = theme.palette.getColor(resources, Theme.ThemeColor.drawerHeaderBackground);
            if (headerPrimaryColor == 0) {
                headerPrimaryColor = theme.actionBarColor(resources, false);
            }
        }

        headerView = new AnimatedLogoView(host);
        headerView.setColor(headerPrimaryColor);
        LinearLayout.LayoutParams headerLayoutParams = ViewUtil.linearLayoutParams(true, false);
        // Initial height of seven base units; setHeaderHeight replaces these params later.
        headerLayoutParams.height = theme.baseSize * 7;
        headerView.setLayoutParams(headerLayoutParams);
        mainContainer.addView(headerView);

        contentContainer = new LinearLayout(host);
        // Called only after contentContainer is assigned, because the implementation sets the
        // transition on that container.
        setContentAnimationEnabled(true);
        // Weight 1 lets the column stretch to fill the viewport that setFillViewport(true) grants
        // the scroll view.
        contentContainer.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        contentContainer.setBackgroundColor(theme.windowBackgroundColor());
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.addView(contentContainer);

        // When this preference is off, the summary, separator, action-mode container, menu and
        // menu divider fields are all null, and setActionMode, setMenuModel and updateSummary
        // check for that before touching them.
        if (preferences.isDeveloperTV()) {
            summaryView = new SummaryView(host);
            ViewCompat.setElevation(summaryView, theme.spacing / 2f);
            summaryView.setPadding(theme.baseSize, theme.baseSize / 2, theme.baseSize, theme.baseSize / 2);
            LinearLayout.LayoutParams summaryLayoutParams = ViewUtil.linearLayoutParamsMargins(true, 0, 0, 0, theme.baseSize / 2);
            summaryView.setLayoutParams(summaryLayoutParams);
            summaryView.setOnClickListener(this::onAccountClicked);
            contentContainer.addView(summaryView);

            menuSeparator = new View(host);
            LinearLayout.LayoutParams menuSeparatorLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, theme.baseSize / 2);
            menuSeparator.setLayoutParams(menuSeparatorLayoutParams);
            // The separator, menu and its divider start hidden and are shown together by
            // setMenuModel only when a non-empty model is given.
            menuSeparator.setVisibility(GONE);
            contentContainer.addView(menuSeparator);

            actionModeContainer = new LinearLayout(host);
            LinearLayout.LayoutParams actionModeContainerLayoutParams = ViewUtil.linearLayoutParamsMargins(true, 0, 0,
                    theme.baseSize, theme.baseSize / 4);
            actionModeContainer.setLayoutParams(actionModeContainerLayoutParams);

            ImageButton actionButton = createActionButton();
            // The leading X button in the action-mode row cancels whatever loader setActionMode
            // stored.
            actionButton.setOnClickListener(this::onCancelActionMode);
            actionModeContainer.addView(actionButton);

            actionModeContainer.setVisibility(GONE);
            contentContainer.addView(actionModeContainer);

            PopupMenuFactory popupMenuFactory = new PopupMenuFactory(host, theme);
            menuView = popupMenuFactory.createMenu(PopupMenuFactory.PopupStyle.ACTIVITY_SIDE, null);
            LinearLayout.LayoutParams menuLayoutParams = ViewUtil.linearLayoutParamsMargins(true, theme.baseSize * 3, 0, 0, 0);
            menuView.setLayoutParams(menuLayoutParams);
            menuView.setVisibility(GONE);
            contentContainer.addView(menuView);

            menuDivider = createDivider(false);
            menuDivider.setVisibility(GONE);
            contentContainer.addView(menuDivider);
        } else {
            summaryView = null;
            actionModeContainer = null;
            menuView = null;
            menuDivider = null;
            menuSeparator = null;
        }

        TextView windowsLabel = createSectionLabel(resources.getString(Strings.windowsLabel));
        windowsLabel.setTextColor(resources.getColor(theme.light ? ColorIds.headingOnLight : ColorIds.headingOnDark));
        LinearLayout.LayoutParams sectionLayoutParams = ViewUtil.linearLayoutParams(false, false);
        sectionLayoutParams.topMargin = theme.baseSize / 3;
        windowsLabel.setLayoutParams(sectionLayoutParams);
        contentContainer.addView(windowsLabel);

        // The New window row is added only if the host reports its content ready at construction
        // time; it is not added later.
        if(host.isContentReady()) {
            ActionItemView newWindowItem = new ActionItemView(resources.getString(Strings.newWindow),
                    ActionIcons.getIconAlt(resources, "action_window_new", theme.light), null, false);
            newWindowItem.setClickHandler(this::onNewWindowClicked);
            // Long click opens with the newWindow flag true, a plain click with it false; both
            // pass no slide position.
            newWindowItem.setLongClickHandler(this::onNewWindowLongClicked);
            newWindowItem.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
            contentContainer.addView(newWindowItem);
        }

        // This divider anchors the window list: ContentItemSync inserts new window rows at its
        // index, so they stay between the window heading and the divider.
        View contentDivider = createDivider(false);
        contentContainer.addView(contentDivider);
        contentSync = new ContentItemSync(contentDivider);

        // Empty until refreshOperations fills it; it keeps its place in the column because it is
        // added once here.
        operationsContainer = new LinearLayout(host);
        operationsContainer.setOrientation(LinearLayout.VERTICAL);
        operationsContainer.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        contentContainer.addView(operationsContainer);

        shortcutContainer = new LinearLayout(host);
        shortcutContainer.setOrientation(LinearLayout.VERTICAL);
        shortcutContainer.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        contentContainer.addView(shortcutContainer);

        splitWindowItem = new ActionItemView(resources.getString(Strings.splitWindow),
                ActionIcons.getIconAlt(resources, "action_split_window", theme.light), null, false);
        splitWindowItem.setClickHandler(v -> onSplitWindowClicked(host, v));
        // Setting a button listener makes the split row's leading close button visible right away;
        // activate and ContentItemSync later adjust that visibility.
        splitWindowItem.setButtonListener(v -> onSplitWindowLongClicked(host, v));
        LinearLayout.LayoutParams splitWindowItemLayoutParams = ViewUtil.linearLayoutParamsTopMargin(true, theme.baseSize * 2);
        splitWindowItem.setLayoutParams(splitWindowItemLayoutParams);
        contentContainer.addView(splitWindowItem);

        ActionItemView closeAllItem = new ActionItemView(resources.getString(Strings.closeAll),
                ActionIcons.getIconAlt(resources, "action_close_all", theme.light), null, false);
        closeAllItem.setClickHandler(v -> onCloseAllClicked(host, v));
        // A plain click on Close all only shows a toast; the listener's onCloseAll is reached
        // through a long click.
        closeAllItem.setLongClickHandler(this::onCloseAllLongClicked);
        closeAllItem.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        contentContainer.addView(closeAllItem);

        ActionItemView settingsItem = new ActionItemView(resources.getString(Strings.settings),
                ActionIcons.getIconAlt(resources, "action_settings", theme.light), null, false);
        settingsItem.setClickHandler(this::onSettingsClicked);
        settingsItem.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        contentContainer.addView(settingsItem);

        helpItem = new ActionItemView(resources.getString(Strings.help),
                ActionIcons.getIconAlt(resources, "action_help", theme.light), null, false);
        helpItem.setClickHandler(this::onHelpClicked);
        helpItem.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        contentContainer.addView(helpItem);

        // Only the scroll view is a direct child; everything else lives inside its vertical
        // container.
        addView(scrollView);
    }

    // Builds the square close-style button used both by the action-mode row and by ActionItemView
    // rows; its width of three base units matches the left padding it replaces in those rows.
    private ImageButton createActionButton() {
        ImageButton actionButton = new ImageButton(host);
        actionButton.setFocusable(true);
        actionButton.setBackground(theme.createHighlightDrawable(ThemeBuilder.Surface.WINDOW));
        actionButton.setPadding(0, 0, 0, 0);
        actionButton.setImageDrawable(closeIcon);
        LinearLayout.LayoutParams actionButtonLayoutParams = ViewUtil.linearLayoutParams(false, true);
        actionButtonLayoutParams.width = theme.baseSize * 3;
        actionButtonLayoutParams.gravity = Gravity.CENTER;
        actionButton.setLayoutParams(actionButtonLayoutParams);
        return actionButton;
    }

    // Vertical dividers are one pixel wide and full height; horizontal ones are one pixel tall,
    // full width and get a top margin of one base unit.
    private View createDivider(boolean vertical) {
        View view = new View(host);
        view.setBackgroundColor(resources.getColor(theme.light ? ColorIds.dividerOnLight : ColorIds.dividerOnDark));
        LinearLayout.LayoutParams layoutParams;
        if (vertical) {
            layoutParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.topMargin = theme.baseSize;
        }
        view.setLayoutParams(layoutParams);
        return view;
    }

    private TextView createSectionLabel(CharSequence text) {
        TextView textView = new TextView(host);
        textView.setPadding(theme.baseSize * 3, theme.baseSize / 3, theme.baseSize / 3, 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(17.0f);
        textView.setTypeface(Fonts.regular);
        // Text is uppercased with the default locale before display.
        String upper = String.valueOf(text).toUpperCase();
        textView.setText(upper);
        return textView;
    }

    private void onAccountClicked(View v) {
        NavigationListener listener = operationListener;
        if (listener != null) {
            listener.onAccountSelected();
        }
    }

    private void onCancelActionMode(View v) {
        ContentViewLoader loader = actionMode;
        if(loader != null) {
            loader.cancel();
        }
    }

    private void onNewWindowClicked(View v) {
        NavigationListener listener = operationListener;
        if (listener != null) {
            listener.onWindowOpen(false, null);
        }
    }

    // Returning true consumes the long press so no plain click is delivered after it.
    private boolean onNewWindowLongClicked(View v) {
        NavigationListener listener = operationListener;
        if (listener != null) {
            listener.onWindowOpen(true, null);
        }
        return true;
    }

    private void onSplitWindowClicked(final ContentActivity activity, View v) {
        NavigationListener listener = operationListener;
        if (listener != null) {
            // The requested split state depends on how many windows the host shows: one window
            // asks for split on, two ask for it off.
            listener.setSplitEnabled(activity.getWindowModels().size() <= 1);
        }
    }

    // Long click on the split row's close button does the same as a plain click on the row.
    private void onSplitWindowLongClicked(final ContentActivity activity, View v) {
        NavigationListener listener = operationListener;
        if (listener != null) {
            listener.setSplitEnabled(activity.getWindowModels().size() <= 1);
        }
    }
    // Static and independent of the listener, so the toast appears even when no listener is set.
    private static void onCloseAllClicked(ContentActivity activity, View v) {
        ToastUtil.showToastResource(activity, Strings.windowsClosed);

    }

    private boolean onCloseAllLongClicked(View v) {
        NavigationListener listener = this.operationListener;
        if (listener != null) {
            listener.onCloseAll();
        }
        return true;
    }

    private void onSettingsClicked(View v) {
        NavigationListener listener = operationListener;
        if (listener != null) {
            listener.onSettings();
        }
    }

    private void onHelpClicked(View v) {
        NavigationListener listener = operationListener;
        if (listener != null) {
            listener.onHelp();
        }
    }

    // A cancelled PendingIntent is swallowed, so tapping a shortcut whose intent is no longer
    // valid does nothing.
    private static void launchPendingIntent(PendingIntentRegistry.Entry entry, View v) {
        try {
            entry.intent.send();
        } catch (PendingIntent.CanceledException e) {
            // Ignore
        }
    }

    // Registry broadcasts trigger a full rebuild of the shortcuts section on the handler's thread.
    private final BroadcastReceiver serviceRegistryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(this::refresh);
        }

        private void refresh() {
            refreshShortcuts();
        }

    };

    // Operation broadcasts rebuild the operations section, which also starts or stops the progress
    // poller.
    private final BroadcastReceiver operationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(this::refresh);
        }

        private void refresh() {

            refreshOperations();
        }

    };

    // Clears the operation records through OperationManager, then rebuilds at once instead of
    // waiting for a broadcast.
    private void onClearOperationsClicked(View v) {
        OperationManager.clearAll(getContext());
        refreshOperations();
    }

    private void onErrorClicked(View v) {
        OperationListDialog dialog = new OperationListDialog(host, OperationListDialog.ListType.FAIL);
        dialog.show();
    }

    private void onCompleteClicked(View v) {
        OperationListDialog dialog = new OperationListDialog(host, OperationListDialog.ListType.COMPLETE);
        dialog.show();
    }

    // Rebuilds from scratch each time; with an empty registry the section, including its heading
    // and divider, disappears entirely.
    private void refreshShortcuts() {
        shortcutContainer.removeAllViews();

        Collection<PendingIntentRegistry.Entry> entries = PendingIntentRegistry.getEntries();

        if (entries.size() == 0) {
            return;
        }

        TextView shortcutsLabel = createSectionLabel(resources.getString(Strings.shortcutsLabel));
        shortcutsLabel.setTextColor(resources.getColor(theme.light ? ColorIds.headingOnLight : ColorIds.headingOnDark));
        LinearLayout.LayoutParams sectionLayoutParams = ViewUtil.linearLayoutParams(false, false);
        sectionLayoutParams.topMargin = theme.baseSize;
        shortcutsLabel.setLayoutParams(sectionLayoutParams);
        shortcutContainer.addView(shortcutsLabel);

        for (final PendingIntentRegistry.Entry entry : entries) {
            // Icons are looked up by the entry key at two base units and wrapped to that size; a
            // missing icon leaves the row without one.
            Drawable icon = ItemIcons.getIconWithFlags(resources, entry.key, theme.baseSize * 2);
            if (icon != null) {
                icon = new SizedDrawable(icon, theme.baseSize * 2);
            }
            ActionItemView actionItemView = new ActionItemView(entry.title, icon, entry.subtitle, false);
            // Each lambda captures its own entry, so every row launches its own intent.
            actionItemView.setClickHandler(v -> launchPendingIntent(entry, v));
            shortcutContainer.addView(actionItemView);
        }

        shortcutContainer.addView(createDivider(false));
    }

    private void applySystemInsets() {
        // Only the left and bottom insets are applied, and only to the content column; the header
        // is not padded.
        contentContainer.setPadding(systemInsets.left, 0, 0, systemInsets.bottom);
    }

    // Rebuilds the operations section and its row list together, so updateOperationItems never
    // touches views that were removed.
    private void refreshOperations() {
        operationsContainer.removeAllViews();
        operationItems.clear();
        Collection<Operation> operations = OperationManager.getRunningOperations();

        int failedCount = OperationManager.getFailedCount();
        int completedCount = OperationManager.getCompletedCount();

        // The poller runs only while at least one operation is running; failed or completed counts
        // alone do not need live progress.
        if (operations.size() > 0) {
            startRefreshThread();
        } else {
            stopRefreshThread();
        }

        // With nothing running, failed or completed, the section is left empty with no heading or
        // divider.
        if (operations.size() == 0 && failedCount == 0 && completedCount == 0) {
            return;
        }

        TextView operationsLabel = createSectionLabel(resources.getString(Strings.operationsLabel));
        operationsLabel.setTextColor(resources.getColor(theme.light ? ColorIds.headingOnLight : ColorIds.headingOnDark));
        LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
        layoutParams.topMargin = theme.baseSize;
        operationsLabel.setLayoutParams(layoutParams);
        operationsContainer.addView(operationsLabel);

        for (Operation operation : operations) {
            OperationItemView operationItemView = new OperationItemView(operation);
            operationsContainer.addView(operationItemView);
            operationItems.add(operationItemView);
        }

        // A count chip is built only for a nonzero count; e.g. 2 failed and 0 completed gives only
        // the failed chip.
        CountLabelView failedCountLabel = (failedCount > 0 ? new CountLabelView(true, failedCount) : null);
        CountLabelView completeCountLabel = (completedCount > 0 ? new CountLabelView(false, completedCount) : null);

        // The clear button is shown whenever at least one chip is, and sits to their left.
        if (failedCountLabel != null || completeCountLabel != null) {
            LinearLayout actionLayout = new LinearLayout(host);

            ImageButton clearOperationsButton = new ImageButton(host);
            clearOperationsButton.setBackground(theme.createHighlightDrawable(ThemeBuilder.Surface.WINDOW));
            clearOperationsButton.setPadding(0, 0, 0, 0);
            clearOperationsButton.setImageDrawable(closeIcon);
            LinearLayout.LayoutParams clearOperationsButtonLayoutParams = ViewUtil.linearLayoutParams(false, true);
            clearOperationsButtonLayoutParams.width = theme.baseSize * 3;
            clearOperationsButtonLayoutParams.gravity = Gravity.CENTER;
            clearOperationsButton.setLayoutParams(clearOperationsButtonLayoutParams);
            clearOperationsButton.setOnClickListener(this::onClearOperationsClicked);
            actionLayout.addView(clearOperationsButton);

            if (failedCountLabel != null) {
                LinearLayout.LayoutParams labelLayoutParams = ViewUtil.linearLayoutParams(false, false);
                labelLayoutParams.leftMargin = theme.baseSize;
                failedCountLabel.setLayoutParams(labelLayoutParams);
                failedCountLabel.setOnClickListener(this::onErrorClicked);
                actionLayout.addView(failedCountLabel);
            }

            if (completeCountLabel != null) {
                LinearLayout.LayoutParams labelLayoutParams = ViewUtil.linearLayoutParams(false, false);
                labelLayoutParams.leftMargin = theme.baseSize;
                completeCountLabel.setLayoutParams(labelLayoutParams);
                completeCountLabel.setOnClickListener(this::onCompleteClicked);
                actionLayout.addView(completeCountLabel);
            }

            LinearLayout.LayoutParams combinedLayoutParams = ViewUtil.linearLayoutParams(false, false);
            combinedLayoutParams.topMargin = theme.baseSize / 3;
            actionLayout.setLayoutParams(combinedLayoutParams);

            operationsContainer.addView(actionLayout);
        }

        operationsContainer.addView(createDivider(false));
    }

    // Runs on the handler thread when posted by RefreshThread; each row rereads its operation's
    // progress.
    private void updateOperationItems() {
        for (OperationItemView v : operationItems) {
            v.updateProgress();
        }
    }

    // Both enabling and disabling are skipped when theme animations are off, so no transition is
    // ever installed in that case.
    private void setContentAnimationEnabled(boolean enabled) {
        if (animationsEnabled) {
            setLayoutAnimationEnabledImpl(enabled);
        }
    }

    @TargetApi(16)
    private void setLayoutAnimationEnabledImpl(boolean enabled) {
        // Enabled installs a fresh LayoutTransition; disabled sets null so child adds and removes
        // happen without animation.
        LayoutTransition layoutTransition = enabled ? new LayoutTransition() : null;
        contentContainer.setLayoutTransition(layoutTransition);
    }

    // Guards against unregistering receivers that were never registered and against registering
    // them twice.
    private boolean receiversRegistered = false;

    // Always stops the poller, even when no receivers are registered.
    void unregisterReceivers() {
        stopRefreshThread();
        if (receiversRegistered) {
            broadcastManager.unregisterReceiver(windowUpdateReceiver);
            broadcastManager.unregisterReceiver(operationReceiver);
            broadcastManager.unregisterReceiver(serviceRegistryReceiver);
            receiversRegistered = false;
        }
    }

    public void activate() {
        // Unregisters first so repeated activations never stack receivers; this also stops the
        // poller, which refreshOperations restarts if operations are running.
        unregisterReceivers();

        // The first sync runs without animation so the drawer is filled in place rather than
        // animating every row in.
        contentSync.sync(false);
        refreshOperations();
        refreshShortcuts();

        // Runs after the sync, so the split row's close button ends up following host.canGoBack()
        // even if the sync had hidden it.
        splitWindowItem.setCloseButtonVisible(host.canGoBack());

        // Always true here because unregisterReceivers has just cleared the flag.
        if (!receiversRegistered) {
            IntentFilter operationIntentFilter = new IntentFilter();
            operationIntentFilter.addAction("nextapp.xf.intent.action.OPERATION_ACTIVE");
            operationIntentFilter.addAction("nextapp.xf.intent.action.OPERATION_COMPLETE");
            operationIntentFilter.addAction("nextapp.xf.intent.action.OPERATION_FAIL");
            operationIntentFilter.addAction("nextapp.xf.intent.action.OPERATION_CANCEL");
            operationIntentFilter.addAction("nextapp.xf.intent.action.OPERATION_");
            broadcastManager.registerReceiver(operationReceiver, operationIntentFilter);

            IntentFilter serviceRegistryIntentFilter = new IntentFilter();
            serviceRegistryIntentFilter.addAction("nextapp.fx.intent.action.SERVICE_REGISTRY_ADD");
            serviceRegistryIntentFilter.addAction("nextapp.fx.intent.action.SERVICE_REGISTRY_REMOVE");
            broadcastManager.registerReceiver(serviceRegistryReceiver, serviceRegistryIntentFilter);

            IntentFilter windowUpdateIntentFilter = new IntentFilter();
            windowUpdateIntentFilter.addAction("nextapp.fx.intent.action.ACTION_WINDOW_UPDATE");
            broadcastManager.registerReceiver(windowUpdateReceiver, windowUpdateIntentFilter);

            receiversRegistered = true;
        }
    }

    // Passes the drawer's animation progress straight to the header view.
    protected void applyAnimationState(float setting) {
        headerView.setAnimationState(setting);
    }

    void updateSummary() {
        // The summary value is fetched even when the summary view is absent; it is only shown when
        // that view exists.
        SummaryValue summaryValue = host.getAppComponent().getSummaryValue();
        if (summaryView != null) {
            summaryView.setValue(summaryValue);
        }
    }

    // Lets the scroll bar reappear only on the next user scroll.
    void resetScrollState() {
        scrollView.hideScrollBar();
    }

    // Starts a new poller when none exists or the current one was cancelled; a running poller is
    // left alone, so repeated calls create at most one live thread.
    synchronized void startRefreshThread() {
        if (refreshThread == null || refreshThread.stopped) {
            refreshThread = new RefreshThread();
            refreshThread.start();
        }
    }

    // Cancelling sets the stop flag and interrupts the sleep, so the thread exits promptly; the
    // field is cleared so the next start creates a new one.
    synchronized void stopRefreshThread() {
        if (refreshThread != null) {
            refreshThread.cancel();
            refreshThread = null;
        }
    }

    // The loader is stored before the container check, so onCancelActionMode uses whatever loader
    // was last set.
    void setActionMode(ContentViewLoader actionModeLoader) {
        this.actionMode = actionModeLoader;

        LinearLayout actionModeContainer = this.actionModeContainer;
        if (actionModeContainer == null) {
            return;
        }

        // The previous loader's view is always removed first, so at most one action-mode view is
        // in the container.
        if (actionModeView != null) {
            actionModeContainer.removeView(actionModeView);
            actionModeView = null;
        }
        if (actionModeLoader == null) {
            actionModeContainer.setVisibility(GONE);
            return;
        }

        // The loader creates a side-location view, weighted to fill the row beside the cancel
        // button.
        actionModeView = actionModeLoader.createView(ActionLocation.SIDE);
        actionModeView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, false, 1));

        actionModeContainer.setVisibility(VISIBLE);
        actionModeContainer.addView(actionModeView);
    }

    // The given unit is scaled on tablets, then the header's own unit is added; e.g. unit 40 on a
    // tablet gives 60 plus headerView.unit.
    protected void setHeaderHeight(int unit) {
        LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(true, false);
        if (largeHeader) {
            unit = unit * 3 / 2;
        }
        layoutParams.height = unit + headerView.unit;
        headerView.setLayoutParams(layoutParams);
    }

    public void setHelpEnabled(boolean enabled) {
        helpItem.setVisibility(enabled ? VISIBLE : GONE);
    }

    // Does nothing unless all three menu views exist.
    void setMenuModel(ItemGroup model) {
        if (menuView == null || menuDivider == null || menuSeparator == null) {
            return;
        }

        int visibility;
        // A null or empty model installs an empty Section and hides the menu, its divider and its
        // separator together.
        if (model == null || model.size() == 0) {
            menuView.setModel(new Section());
            visibility = GONE;
        } else {
            menuView.setModel(model);
            visibility = VISIBLE;
        }
        menuDivider.setVisibility(visibility);
        menuView.setVisibility(visibility);
        menuSeparator.setVisibility(visibility);
    }

    public void setOperationListener(NavigationListener l) {
        operationListener = l;
    }

    // Highlight level drawn behind a window row: the current window, another displayed window, or
    // none.
    private enum ItemState {
        SELECTED,
        SECONDARY_SELECTED,
        DEFAULT
    }

    @SuppressLint("ViewConstructor")
    private class ActionItemView extends LinearLayout {
        private final ImageView iconView;
        private final TextView labelView;
        /**
         * Non-null exactly when the close button is shown; setCloseButtonVisible keys on this.
         */
        private ImageButton closeButton;
        /**
         * Listener for the close button, kept separate from the row's own click listener.
         */
        private View.OnClickListener clickListener;
        /**
         * Ids from IdSequence let D-pad focus move left from the row to its button and right from
         * the button back to the row.
         */
        private final int viewId;
        private final int buttonId;
        private ItemState state = ItemState.DEFAULT;
        private final Paint highlightPaint = new Paint();
        private final RectF highlightRect = new RectF();

        @SuppressWarnings("deprecation")
        private ActionItemView(String mainLabel, Drawable icon, String secondaryLabel, boolean tall) {
            super(host);
            highlightPaint.setAntiAlias(true);

            // Focused state gets the theme's focus color; every other state is transparent. The
            // same drawable is shared by the icon and the label.
            StateListDrawable iconBackground = new StateListDrawable();
            iconBackground.addState(new int[]{android.R.attr.state_focused},
                    new ColorDrawable(theme.focusedControlColor(ThemeBuilder.Surface.WINDOW)));
            iconBackground.addState(new int[]{}, new ColorDrawable(0));

            viewId = IdSequence.nextId();
            buttonId = IdSequence.nextId();

            setId(viewId);
            setNextFocusLeftId(buttonId);
            setFocusable(true);
            setBackground(theme.createHighlightDrawable(ThemeBuilder.Surface.WINDOW));

            // Left padding of three base units leaves the space that the close button takes when
            // it is shown.
            setMinimumHeight(theme.spacing * 4);
            setPadding(theme.baseSize * 3, theme.baseSize / 4, 0, theme.baseSize / 4);

            iconView = new ImageView(host);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setPadding(theme.baseSize / 3, 0, theme.baseSize / 3, 0);
            LinearLayout.LayoutParams iconLayoutParams = ViewUtil.linearLayoutParams(false, false);
            iconLayoutParams.width = theme.baseSize * 3;
            iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            iconView.setLayoutParams(iconLayoutParams);
            iconView.setBackground(iconBackground);
            addView(iconView);

            LinearLayout labelslayout = new LinearLayout(host);
            if (tall) {
                labelslayout.setMinimumHeight(theme.baseSize * 2);
            }

            labelslayout.setGravity(Gravity.CENTER_VERTICAL);
            labelslayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams labelslayoutParams = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
            labelslayoutParams.gravity = Gravity.CENTER_VERTICAL;
            labelslayout.setLayoutParams(labelslayoutParams);
            addView(labelslayout);

            labelView = new TextView(host);
            labelView.setTextColor(theme.light ? Color.BLACK : Color.WHITE);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            labelView.setSingleLine();
            labelView.setBackground(iconBackground);
            labelView.setPadding(0, 0, theme.baseSize / 2, 0);
            labelslayout.addView(labelView);

            setContent(mainLabel, icon, secondaryLabel);
        }


        /**
         * Reads the listener at click time, so a later setButtonListener takes effect without
         * rebuilding the button.
         */
        private void onButtonClicked(View v) {
            View.OnClickListener listener = clickListener;
            if (listener != null) {
                listener.onClick(v);
            }
        }

        @SuppressWarnings("deprecation")
        private void setCloseButtonVisible(boolean visible) {
            // Returns early when the button is already in the requested state, so repeated calls
            // add no duplicate buttons.
            if ((closeButton != null) == visible) {
                return;
            }
            if (visible) {
                // The button fills the three-unit left gap, so padding drops to zero and the icon
                // stays in the same place.
                setPadding(0, theme.baseSize / 4, 0, theme.baseSize / 4);
                closeButton = createActionButton();
                closeButton.setId(buttonId);
                closeButton.setNextFocusRightId(viewId);
                closeButton.setOnClickListener(this::onButtonClicked);
                // Index 0 puts the button before the icon.
                addView(closeButton, 0);

            } else {
                setPadding(theme.baseSize * 3, theme.baseSize / 4, 0, theme.baseSize / 4);
                removeView(closeButton);
                closeButton = null;
            }
        }

        private void setClickHandler(OnClickListener clickListener) {
            setOnClickListener(clickListener);
        }

        /**
         * Visibility is set before the listener is stored; passing null removes the button.
         */
        private void setButtonListener(OnClickListener clickListener) {
            setCloseButtonVisible(clickListener != null);
            this.clickListener = clickListener;
        }

        private void setLongClickHandler(OnLongClickListener longClickListener) {
            setOnLongClickListener(longClickListener);
        }

        /**
         * Invalidates so onDraw repaints the highlight for the new state.
         */
        private void setItemState(ItemState state) {
            this.state = state;
            invalidate();
        }

        private void setContent(String mainLabel, Drawable icon, String secondaryLabel) {
            iconView.setImageDrawable(icon);

            // A null, empty or whitespace-only secondary label shows the main label alone.
            if (secondaryLabel == null || secondaryLabel.trim().length() == 0) {
                labelView.setText(mainLabel);
            } else {
                if (mainLabel == null) {
                    mainLabel = "-";
                }
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mainLabel);
                // The span starts at the ": " separator; e.g. "Home" and "sdcard" give "Home:
                // sdcard" with the style covering indexes 4 to 12.
                int secondaryStart = spannableStringBuilder.length();
                spannableStringBuilder.append(": ");
                spannableStringBuilder.append(secondaryLabel);
                int secondaryEnd = spannableStringBuilder.length();

                spannableStringBuilder.setSpan(new TypefaceSpan("sans-serif-condensed-light"), secondaryStart,
                        secondaryEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new RelativeSizeSpan(0.9f), secondaryStart, secondaryEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new ForegroundColorSpan(
                        resources.getColor(theme.light ? ColorIds.summaryOnLight : ColorIds.summaryOnDark)),
                        secondaryStart, secondaryEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                labelView.setText(spannableStringBuilder);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Default state leaves the color at zero, which skips the highlight.
            int stateColor = 0;
            switch (state) {
                case SELECTED:
                    // Translucent black; the selected alpha is twice the secondary one.
                    stateColor = 0x1f000000;
                    break;
                case SECONDARY_SELECTED:
                    stateColor = 0x0f000000;
                    break;
            }

            if (stateColor != 0) {
                int width = getWidth();
                int height = getHeight();

                highlightPaint.setColor(stateColor);
                // The rounded rectangle starts past the icon gutter and is inset from the other
                // edges; e.g. baseSize 16 gives left 50, top 2, right width minus 8, bottom height
                // minus 2, radius 8.
                highlightRect.set(theme.baseSize * 25f / 8f, theme.baseSize / 8f,
                        width - theme.baseSize / 2f, height - theme.baseSize / 8f);
                canvas.drawRoundRect(highlightRect, theme.baseSize / 2f, theme.baseSize / 2f, highlightPaint);
            }

            // Drawing the highlight first keeps it behind the children.
            super.onDraw(canvas);
        }
    }

    @SuppressLint("ViewConstructor")
    private class OperationItemView extends LinearLayout {
        private final Operation operation;
        private final CircularProgressView progressView;

        @SuppressWarnings("deprecation")
        private OperationItemView(Operation operation) {
            super(host);
            this.operation = operation;

            setFocusable(true);
            setBackground(theme.createHighlightDrawable(ThemeBuilder.Surface.WINDOW));

            OperationSummary definition = operation.getDefinition();

            setPadding(theme.baseSize * 3, theme.baseSize / 3, 0, theme.baseSize / 3);

            progressView = new CircularProgressView(host);
            progressView.setSize(theme.baseSize * 3 / 2);
            progressView.setFillColor(Color.TRANSPARENT);
            // A zero palette color falls back to the default progress color; the second color is
            // the track.
            int progressThemeColor = theme.palette.getColor(resources, Theme.ThemeColor.progressComplete);
            progressView.setColors(new int[]{
                    progressThemeColor == 0 ? resources.getColor(ColorIds.progressDefault) : progressThemeColor,
                    resources.getColor(ColorIds.progressTrack)
            });
            progressView.setProgressWidth(ViewUtil.dpToPxInt(host, 5));
            LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
            layoutParams.width = theme.baseSize * 3;
            progressView.setLayoutParams(layoutParams);
            addView(progressView);

            TextView textView = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT,
                    definition.getTitle());
            LinearLayout.LayoutParams linearLayoutParams = ViewUtil.linearLayoutParams(true, false);
            linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            textView.setLayoutParams(linearLayoutParams);
            addView(textView);
            setOnClickListener(this::showDetails);
            // Called once here so the row shows current progress before the first poll.
            updateProgress();
        }

        private void showDetails(View v) {
            OperationProgressDialog dialog = new OperationProgressDialog(host, operation.getId());
            dialog.show();
        }

        private void updateProgress() {
            // The two segments are the progress value and the remainder of 1000; e.g. 250 gives
            // segments of 250 and 750.
            int progress = operation.getPercentComplete();
            progressView.setValues(new float[]{progress, 1000 - progress});
        }
    }

    // Polls once per second until cancelled, asking the handler thread to refresh the operation
    // rows.
    private class RefreshThread extends Thread {
        private boolean stopped = false;
        /**
         * Keeps at most one refresh queued; it is cleared on the handler thread after the update
         * runs, so a busy main thread never gets a pile of posts.
         */
        private boolean refreshPending;

        private void runRefresh() {
            updateOperationItems();
            refreshPending = false;
        }

        /**
         * Sets the flag before interrupting so the loop exits whether the interrupt lands during
         * the sleep or between checks.
         */
        private void cancel() {
            stopped = true;
            interrupt();
        }

        @Override
        public void run() {
            try {
                while (!stopped) {
                    if (!refreshPending) {
                        refreshPending = true;
                        handler.post(this::runRefresh);
                    }
                    //noinspection BusyWait
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    // Colored chip showing a failed or completed operation count, using the count as the format
    // argument of its string.
    private class CountLabelView extends ChipTextView {
        private CountLabelView(boolean error, int count) {
            super(host);
            setText(resources.getString(error ? Strings.failedCount : Strings.completedCount, count));
            setColorScheme(resources.getColor(error ? ColorIds.badgeFailed : ColorIds.badgeCompleted), true);
        }
    }

    // Callbacks through which the drawer asks its owner to open, close, split or configure
    // windows.
    interface NavigationListener {

        /**
         * newWindow is true for a long click on the New window row.
         */
        void onWindowOpen(boolean newWindow, SlidePosition slidePosition);

        void onHelp();

        /**
         * True asks for a split view, false for a single view.
         */
        void setSplitEnabled(boolean state);

        void onCloseAll();

        /**
         * Called with WINDOW_CHANGE when a window row is clicked.
         */
        void onContentOpen(WindowModel windowModel, MediaLauncher launcher);

        /**
         * Called when a window row's close button is clicked, followed by an animated sync.
         */
        void onContentClose(WindowModel windowModel);

        void onAccountSelected();

        void onSettings();
    }

    // Scroll view whose scroll bar stays hidden until the user first scrolls.
    private static class ScrollContainer extends ScrollView {
        private boolean scrolled = false;

        public ScrollContainer(Context context) {
            super(context);
            setVerticalScrollBarEnabled(false);
        }

        /**
         * Hides the bar and resets the flag so the next scroll shows it again.
         */
        void hideScrollBar() {
            if (!scrolled) {
                return;
            }
            setVerticalScrollBarEnabled(false);
            scrolled = false;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            if (!scrolled) {
                // This appears to be the first time the ScrollView has been scrolled.
                // Show the scroll bar.
                setVerticalScrollBarEnabled(true);
                scrolled = true;
            }

            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    // Matches window rows, tagged with their WindowModel, to the host's current models: reusing,
    // creating, restyling and removing rows as needed.
    private class ContentItemSync {
        private final View anchor;

        private ContentItemSync(View anchor) {
            this.anchor = anchor;
        }

        private void sync(boolean animation) {
            // An unanimated sync turns layout transitions off for its duration and back on at the
            // end.
            if (!animation) {
                setContentAnimationEnabled(false);
            }

            ContentManagerRegistry factory = host.getContentManagerFactory();

            Collection<WindowModel> windowModels = host.getContentModel().getWindowModels();
            // With exactly one window, rows show no close button and no highlight.
            final boolean singleWindow = windowModels.size() == 1;
            Collection<WindowModel> selectedWindows = host.getWindowModels();
            WindowModel currentWindow = host.getCurrentWindowModel();

            int childCount = contentContainer.getChildCount();

            // Collects existing window rows by their tag; rows still here after the loop belong to
            // windows that are gone.
            Map<WindowModel, ActionItemView> itemMap = new HashMap<>(childCount);
            for (int i = 0; i < childCount; i++) {
                View o = contentContainer.getChildAt(i);
                if (!(o instanceof ActionItemView)) {
                    continue;
                }
                ActionItemView itemView = (ActionItemView) o;
                Object tag = itemView.getTag();
                if (!(tag instanceof WindowModel)) {
                    continue;
                }
                itemMap.put((WindowModel) tag, itemView);
            }

            // Taken once before inserting; incrementing it after each insert keeps new rows in
            // model order before the divider.
            int anchorIndex = contentContainer.indexOfChild(anchor);

            for (WindowModel windowModel : windowModels) {
                ContentRequest contentRequest = windowModel.getCurrentContent();
                PathOptions location = windowModel.getValidLocation();

                ContentInfo manager = factory.findManagerForRequest(windowModel, contentRequest);
                // A window with no matching manager is skipped; its old row stays in the map and
                // is removed below.
                if (manager == null) {
                    Log.e("nextapp.fx", "No ContentManager found for content:" + contentRequest);
                    continue;
                }

                ActionItemView item = itemMap.remove(windowModel);

                // The icon key comes from the location's alias when there is one, otherwise from
                // the manager's detail for the request.
                String iconKey = location == null ? null : location.aliasInfo;
                if (iconKey == null) {
                    iconKey = manager.getDetail(host, contentRequest);
                }
                Drawable icon = ItemIcons.getIconWithFlags(resources, iconKey, theme.baseSize * 2);
                if (icon != null) {
                    icon = new SizedDrawable(icon, theme.baseSize * 2);
                }

                // The title is the location name when a location exists, otherwise the manager's
                // summary.
                String title = location == null ? manager.getSummary(host, contentRequest) : location.name;
                if (item == null) {
                    item = new ActionItemView(title, icon, manager.getContentTitle(host, contentRequest, windowModel), true);
                    item.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
                    item.setTag(windowModel);
                    contentContainer.addView(item, anchorIndex++);

                    // The close button closes this window and the row click opens it; each lambda
                    // captures its own model.
                    item.setButtonListener(v -> onItemClick(windowModel, v));
                    item.setClickHandler(v -> onItemLongClick(windowModel, v));
                } else {
                    // Reused rows keep their listeners and position; only text and icon are
                    // refreshed.
                    item.setContent(title, icon, manager.getContentTitle(host, contentRequest, windowModel));
                }

                ItemState state;
                if (singleWindow) {
                    item.setCloseButtonVisible(false);
                    state = ItemState.DEFAULT;
                } else {
                    item.setCloseButtonVisible(true);
                    // Identity comparison picks the current window; other displayed windows get
                    // the lighter highlight.
                    if (windowModel == currentWindow) {
                        state = ItemState.SELECTED;
                    } else if (selectedWindows.contains(windowModel)) {
                        state = ItemState.SECONDARY_SELECTED;
                    } else {
                        state = ItemState.DEFAULT;
                    }
                }

                item.setItemState(state);
            }

            // A single window also hides the split row's close button; otherwise its visibility is
            // left unchanged.
            if (singleWindow) {
                splitWindowItem.setCloseButtonVisible(false);
            }

            // Removes rows for windows no longer in the model, including those skipped for lacking
            // a manager.
            for (ActionItemView item : itemMap.values()) {
                contentContainer.removeView(item);
            }

            if (!animation) {
                setContentAnimationEnabled(true);
            }
        }

        private void onItemClick(WindowModel windowModel, View v) {
            NavigationListener listener = operationListener;
            if (listener != null) {
                listener.onContentClose(windowModel);
            }
            // Resyncs animated right away so the closed window's row goes away without waiting for
            // a broadcast.
            sync(true);
        }

        private void onItemLongClick(WindowModel windowModel, View v) {
            NavigationListener listener = operationListener;
            if (listener != null) {
                listener.onContentOpen(windowModel, MediaLauncher.WINDOW_CHANGE);
            }
        }
    }

    // Stores the given Rect itself and reapplies the padding at once.
    void setSystemInsets(Rect systemInsets) {
        this.systemInsets = systemInsets;
        applySystemInsets();
    }
}
