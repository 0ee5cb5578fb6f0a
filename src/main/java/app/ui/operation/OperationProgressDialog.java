/*
 * Shows a round, translucent progress dialog for one operation id, resolved through the operation
 * manager. A background thread posts refresh tasks to a handler created with the dialog. Each
 * refresh runs on that handler's thread and updates the circular progress ring, the status text
 * and the rate meter until the operation reaches a terminal status. Completed or canceled
 * operations close the dialog; a failure closes it and shows the error instead. The owner can stop
 * and restart updates, and a dismiss listener reports every closure.
 */
package app.ui.operation;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.card.ShadowPreset;
import app.core3.StorageCompat;
import app.net.RateTracker;
import app.res.ColorIds;
import app.res.Styles;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import nextapp.fx.ui.animation.ViewAnimations;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.CircleClipLayout;
import nextapp.fx.ui.widget.CircleIndicatorView;
import nextapp.fx.ui.widget.CircularProgressView;
import nextapp.fx.ui.widget.DismissableDialog;
import nextapp.fx.ui.widget.MessageUtil;
import nextapp.fx.ui.widget.StorageMeterView;
import nextapp.xf.operation.Operation;
import nextapp.xf.operation.OperationManager;

public class OperationProgressDialog extends DismissableDialog {
    /**
     * Polling period in milliseconds once the title is shown: 20 on API level 23 and above, 125
     * below.
     */
    private static final int pollInterval = StorageCompat.sdkInt >= 23 ? 20 : 125;
    /**
     * Two fixed pages, the status view and the rate meter; the same two view instances are reused,
     * so each is detached from any previous parent before being added.
     */
    private final PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 0) {
                if (OperationProgressDialog.this.operationView.getParent() != null) {
                    ((ViewGroup) OperationProgressDialog.this.operationView.getParent()).removeView(OperationProgressDialog.this.operationView);
                }
                container.addView(OperationProgressDialog.this.operationView);
            } else if (position == 1) {
                if (OperationProgressDialog.this.progressWheel.getParent() != null) {
                    ((ViewGroup) OperationProgressDialog.this.progressWheel.getParent()).removeView(OperationProgressDialog.this.progressWheel);
                }
                container.addView(OperationProgressDialog.this.progressWheel);
            }
            // The position itself is the page key; isViewFromObject maps it back to the matching
            // view.
            return Integer.valueOf(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position == 0) {
                container.removeView(OperationProgressDialog.this.operationView);
            } else if (position == 1) {
                container.removeView(OperationProgressDialog.this.progressWheel);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            if (o instanceof Integer) {
                int position = ((Integer) o).intValue();
                if (position == 0) {
                    return view == OperationProgressDialog.this.operationView;
                }
                if (position == 1) {
                    return view == OperationProgressDialog.this.progressWheel;
                }
                return false;
            }
            return false;
        }
    };
    private final TextView actionButton;
    private final ShadowPreset margins;
    private final Resources resources;
    private final Context context;
    private UpdateThread updateThread;
    /**
     * Set once a terminal status is seen; it ends the update loop.
     */
    private boolean done;
    /**
     * Latched true the first time the operation is PROCESSING and never reset.
     */
    private boolean processing;
    private final CircularProgressView progressView;
    private final Handler handler;
    /**
     * Also chooses the polling period: 20 ms until the title is set, then pollInterval.
     */
    private boolean titleSet;
    private final OperationStatusView operationView;
    /**
     * Ensures the speed tracker is handed to the meter at most once.
     */
    private boolean sourceSet;
    private final StorageMeterView progressWheel;
    private DismissListener listener;
    private final int operationId;
    /**
     * Resolved lazily from operationId by the first refresh that finds it.
     */
    private Operation operation;
    private final FrameLayout rootLayout;
    /**
     * Limits showFailure's error message and notification cancel to a single run, even though
     * refreshes keep arriving until the thread stops.
     */
    private boolean failureHandled;
    private final int dialogSize;
    private final ThemeBuilder settings;

    public OperationProgressDialog(Context context, int operationId) {
        super(context, Styles.dialog_translucent);
        this.titleSet = false;
        this.done = false;
        this.processing = false;
        this.sourceSet = false;
        this.failureHandled = false;
        this.context = context;
        this.settings = ThemeBuilder.from(context);
        this.resources = context.getResources();
        this.handler = new Handler();
        this.operationId = operationId;
        // Window animations are applied only when the app's animation setting is on.
        if (getWindow() != null && this.settings.settings.isAnimation()) {
            getWindow().setWindowAnimations(Styles.dialog_animation);
        }
        setCanceledOnTouchOutside(false);
        // Diameter of the round dialog body; the window size in onStart and the meter diameter
        // below are derived from it.
        this.dialogSize = ViewUtil.dpToPxInt(context, 275);
        ShadowPreset shadowPreset = ShadowPreset.Z5;
        this.margins = shadowPreset;
        FrameLayout frameLayout = new FrameLayout(context);
        this.rootLayout = frameLayout;
        frameLayout.addView(new CircleIndicatorView(context, this.dialogSize, shadowPreset));
        FrameLayout content = new FrameLayout(context);
        FrameLayout.LayoutParams contentLayoutParams = ViewUtil.frameLayoutParams(true, true);
        // Content is inset by the shadow's blur on both sides, its inset on top and its extent
        // below, leaving room for the shadow drawn by the indicator view.
        contentLayoutParams.leftMargin = contentLayoutParams.rightMargin = (int) shadowPreset.getBlurRadius(context);
        contentLayoutParams.topMargin = (int) shadowPreset.getInset(context);
        contentLayoutParams.bottomMargin = (int) shadowPreset.getExtent(context);
        content.setLayoutParams(contentLayoutParams);
        frameLayout.addView(content);
        int contentPadding = ViewUtil.dpToPxInt(context, 20);
        CircularProgressView progressView = new CircularProgressView(context);
        this.progressView = progressView;
        progressView.setFillColor(this.resources.getColor(this.settings.light ? ColorIds.PROGRESS_LIGHT : ColorIds.PROGRESS_DARK));
        int progressComplete = this.settings.palette.getColor(this.resources, Theme.ThemeColor.progressComplete);
        int progressRemaining = this.settings.palette.getColor(this.resources, Theme.ThemeColor.progressRemaining);
        // A zero palette color counts as unset and is replaced by a fixed fallback.
        progressView.setColors(new int[]{progressComplete == 0 ? this.resources.getColor(ColorIds.PROGRESS_DEFAULT) : progressComplete, progressRemaining == 0 ? -1 : progressRemaining});
        content.addView(progressView);
        CircleClipLayout circleClipLayout = new CircleClipLayout(context);
        circleClipLayout.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
        content.addView(circleClipLayout);
        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setBackgroundColor(this.settings.windowBackgroundColor());
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        circleClipLayout.addView(dialogLayout);
        ImageView closeButton = new ImageView(context);
        closeButton.setFocusable(true);
        closeButton.setBackground(this.settings.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.EFFECT_ONLY));
        closeButton.setImageDrawable(ActionIcons.getIconAlt(this.resources, "action_x", this.settings.light));
        LinearLayout.LayoutParams triggerLayoutParams = ViewUtil.linearLayoutParams(true, false);
        triggerLayoutParams.height = (this.settings.baseSize * 5) / 2;
        triggerLayoutParams.gravity = 1;
        closeButton.setLayoutParams(triggerLayoutParams);
        // The top X button calls cancel() on the dialog without cancelling the operation, unlike
        // the bottom button.
        closeButton.setOnClickListener(this::onCancelClicked);
        dialogLayout.addView(closeButton);
        dialogLayout.addView(createDivider());
        this.operationView = new OperationStatusView(context);
        StorageMeterView storageMeterView = new StorageMeterView(context);
        this.progressWheel = storageMeterView;
        // The meter fills the circle minus the 20 dp padding on each side.
        storageMeterView.setContainerDiameter(this.dialogSize - (contentPadding * 2));
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(this.pagerAdapter);
        pager.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        dialogLayout.addView(pager);
        dialogLayout.addView(createDivider());
        TextView actionButton = new TextView(context);
        this.actionButton = actionButton;
        actionButton.setFocusable(true);
        actionButton.setBackground(this.settings.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.EFFECT_ONLY));
        actionButton.setGravity(17);
        actionButton.setText(this.resources.getString(Strings.CLOSE).toUpperCase());
        actionButton.setTextSize(1, 16.0f);
        LinearLayout.LayoutParams actionButtonLayoutParams = ViewUtil.linearLayoutParams(true, false);
        actionButtonLayoutParams.height = (this.settings.baseSize * 5) / 2;
        actionButtonLayoutParams.gravity = 17;
        actionButton.setLayoutParams(actionButtonLayoutParams);
        // The bottom button cancels the operation in the operation manager before dismissing the
        // dialog.
        actionButton.setOnClickListener(this::onCloseClicked);
        dialogLayout.addView(actionButton);
        setContentView(this.rootLayout);
        setOnDismissListener(this::onDismissed);
        // The refresh thread starts at construction, so polling begins before show() is called.
        startUpdates();
    }

    private View createDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(this.settings.light ? 1325400064 : 1342177279);
        LinearLayout.LayoutParams dividerLayoutParams = ViewUtil.linearLayoutParams(true, false);
        // One pixel high regardless of screen density.
        dividerLayoutParams.height = 1;
        divider.setLayoutParams(dividerLayoutParams);
        return divider;
    }

    private void showFailure(Operation operation) {
        if (this.failureHandled) {
            return;
        }
        this.failureHandled = true;
        // Closes the dialog, then reports the error text, using a generic string when the
        // operation carries no error, and cancels any notification under the operation's id.
        dismiss();
        String message = operation.getError() == null ? this.resources.getString(Strings.UNKNOWN_ERROR) : operation.getError().describe(getContext());
        MessageUtil.showErrorText(this.context, message);
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.cancel(operation.operationId);
        }
    }

    private void onCancelClicked(View view) {
        cancel();
    }

    private void onCloseClicked(View view) {
        // Looks the operation up again by id instead of using the cached field, so this works even
        // before any refresh has resolved it.
        Operation operation = OperationManager.getOperationById(this.operationId);
        if (operation != null) {
            OperationManager.cancel(this.context, operation);
        }
        dismiss();
    }

    private void onDismissed(DialogInterface dialog) {
        DismissListener dismissListener = this.listener;
        if (dismissListener != null) {
            // Every dismissal reaches the owner's listener, whatever triggered it, which is how
            // the controller clears its state.
            dismissListener.onClosed();
        }
    }

    /**
     * Runs on the handler's thread, from show() and from each posted refresh; while the id does
     * not resolve to an operation it returns false and changes nothing on screen.
     */
    private boolean updateState() {
        float percentTotal;
        Operation operation = this.operation;
        if (operation == null) {
            operation = OperationManager.getOperationById(this.operationId);
            this.operation = operation;
        }
        if (operation == null) {
            return false;
        }
        // Passes true to the definition's setPaused on every refresh for as long as the dialog
        // polls.
        this.operation.getDefinition().setPaused(true);
        if (!this.titleSet) {
            this.titleSet = true;
            CharSequence title = this.operation.getDefinition().getTitle();
            this.operationView.primaryText.setText(title);
        }
        if (!this.processing && this.operation.getStatus() == Operation.OperationStatus.PROCESSING) {
            this.processing = true;
        }
        // A terminal status sets done, which ends the thread loop after its current sleep.
        if (this.operation.getStatus().terminal) {
            this.done = true;
            switch (this.operation.getStatus()) {
                case COMPLETED:
                case CANCELED:
                    dismiss();
                    break;
                case FAILED:
                    showFailure(this.operation);
                    // Once the operation has failed, the bottom button is disabled.
                    this.actionButton.setEnabled(false);
                    break;
            }
        } else {
            if (this.processing) {
                // The speed tracker is attached only after processing has started, and only once.
                if (!this.sourceSet) {
                    this.sourceSet = true;
                    RateTracker rateTracker = this.operation.getSpeedTracker();
                    if (rateTracker != null) {
                        this.progressWheel.setSource(rateTracker);
                    }
                }
                this.operationView.updateProgress(this.operation);
                this.progressWheel.refresh();
            }
            int perTotal = this.operation.getPercentComplete();
            // Clamped to 0 to 1000: a report of 375 gives ring values 375 and 625, 1250 gives 1000
            // and 0, and 0 or below switches the ring to indeterminate.
            int perTotal2 = Math.max(0, Math.min(1000, perTotal));
            if (perTotal2 > 0) {
                percentTotal = 1000 - perTotal2;
                this.progressView.setValues(new float[]{perTotal2, percentTotal});
            } else {
                this.progressView.startIndeterminate();
            }
            this.operationView.updateLabels(this.operation);
        }
        return true;
    }

    @Override
    public void dismiss() {
        // Stops the ring animation on every dismissal path before the dialog itself closes.
        this.progressView.stopAnimation();
        super.dismiss();
    }

    @Override
    protected View getContentView() {
        return this.rootLayout;
    }

    public Operation getOperation() {
        return this.operation;
    }

    @Override
    public void onDetachedFromWindow() {
        UpdateThread updateThread = this.updateThread;
        if (updateThread != null) {
            // Interrupting wakes the thread from its sleep, so the loop ends at once instead of
            // after the next interval.
            updateThread.interrupt();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        if (window != null) {
            layoutParams.copyFrom(getWindow().getAttributes());
        }
        // The window is as wide as the diameter plus the blur on both sides, and as tall as inset
        // plus diameter plus extent, matching the content margins set in the constructor.
        layoutParams.width = (int) ((2.0f * this.margins.getBlurRadius(this.context)) + this.dialogSize);
        layoutParams.height = (int) (this.margins.getInset(this.context) + this.dialogSize + this.margins.getExtent(this.context));
        getWindow().setAttributes(layoutParams);
    }

    void setDismissListener(DismissListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while a running thread exists; otherwise it starts a fresh thread with its own
     * posted flag.
     */
    synchronized void startUpdates() {
        if (this.updateThread != null && this.updateThread.running) {
            return;
        }
        UpdateThread updateThread = new UpdateThread();
        this.updateThread = updateThread;
        updateThread.start();
    }

    synchronized void stopUpdates() {
        if (this.updateThread != null) {
            // The thread is not interrupted and exits after its current sleep when it next reads
            // running; dropping the reference lets startUpdates create a new thread at once.
            this.updateThread.running = false;
            this.updateThread = null;
        }
    }

    @Override
    public void show() {
        super.show();
        if (this.settings.settings.isAnimation()) {
            ViewAnimations.scaleTransition(500L, null, false, this.rootLayout);
        }
        // Refreshes immediately, so content appears without waiting for the first poll and
        // getOperation can already return the operation to the caller.
        updateState();
    }

    interface DismissListener {
        void onClosed();
    }

    private class UpdateThread extends Thread {
        /**
         * True while a refresh task is queued; it blocks another post until that task has run, so
         * slow updates cannot pile tasks onto the handler.
         */
        private boolean posted;
        private boolean running;
        private final Runnable refreshTask;

        private UpdateThread() {
            this.running = true;
            this.refreshTask = new Runnable() {
                @Override
                public void run() {
                    OperationProgressDialog.this.updateState();
                    // Cleared after the update so the loop may post the next one.
                    UpdateThread.this.posted = false;
                }
            };
        }

        @Override
        public void run() {
            long interval;
            try {
                while (!OperationProgressDialog.this.done && this.running) {
                    if (!this.posted) {
                        this.posted = true;
                        OperationProgressDialog.this.handler.post(this.refreshTask);
                    }
                    // Polls every 20 ms until the title has been set, then every pollInterval.
                    if (OperationProgressDialog.this.titleSet) {
                        interval = OperationProgressDialog.pollInterval;
                    } else {
                        interval = 20;
                    }
                    Thread.sleep(interval);
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
