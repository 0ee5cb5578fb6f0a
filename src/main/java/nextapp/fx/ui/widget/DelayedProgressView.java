/*
 * Shows a centered spinner only after the view has been attached for 300 ms, so short operations
 * never flash it, and can add a status strip with a title and message below the spinner. On
 * attach, visibleRequested is set and a background thread sleeps, then posts to the handler; the
 * posted code makes the view visible only if the flag is still set. On detach, the flag is
 * cleared, the thread is interrupted, the view is hidden and the status strip is removed, so each
 * new attach restarts the delay.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.res.ColorIds;

import app.ui.layout.ThemeBuilder;

import app.ui.util.ViewUtil;

import nextapp.fx.ui.res.Theme;

public class DelayedProgressView extends LinearLayout {
    /**
     * Created without a looper argument, so it posts to the thread that constructed the view,
     * which is where showIfRequested runs.
     */
    private final Handler handler;

    private Thread delayThread;
    private final int padding;
    private StatusView statusView;
    private final ThemeBuilder themeHelper;
    private boolean translucent;
    /**
     * True only while attached; the delayed show reads it under the view's lock.
     */
    private boolean visibleRequested;

    public DelayedProgressView(Context context) {
        super(context);

        themeHelper = ThemeBuilder.from(context);

        this.handler = new Handler();
        // Stays hidden until the delay after attach has passed.
        setVisibility(INVISIBLE);
        this.padding = ViewUtil.spToPx(context, 10);
        setOrientation(VERTICAL);

        FrameLayout progressContainer = new FrameLayout(context);
        // Given weight so it takes the leftover height, leaving the status strip below it at its
        // natural size.
        progressContainer.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        addView(progressContainer);

        ProgressBar bar = new ProgressBar(context);
        FrameLayout.LayoutParams frameLayoutParams = ViewUtil.frameLayoutParams(false, false);
        frameLayoutParams.gravity = Gravity.CENTER;
        bar.setLayoutParams(frameLayoutParams);
        progressContainer.addView(bar);
    }

    /**
     * Interrupting the sleep makes the thread return without posting the show.
     */
    private synchronized void cancelDelayThread() {
        Thread delayThread = this.delayThread;
        if (delayThread == null) {
            return;
        }
        delayThread.interrupt();
    }

    private void startDelayThread() {
        this.delayThread = new Thread() {
            private void showIfRequested() {
                synchronized (DelayedProgressView.this) {
                    if (visibleRequested) {
                        setVisibility(VISIBLE);
                    }
                }
            }

            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                } finally {
                    // Cleared on every path, whether the sleep completed or was interrupted.
                    delayThread = null;
                }

                // Posted rather than called directly because visibility must be changed on the
                // handler's thread, not this background one.
                handler.post(() -> showIfRequested());
            }
        };
        this.delayThread.start();
    }

    private void setStatusViewEnabled(boolean enabled) {
        if (enabled) {
            if (statusView == null) {
                statusView = new StatusView();
                statusView.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
                // Appended after the progress container, so the strip sits at the bottom.
                int ix = getChildCount();
                addView(statusView, ix);
            }
        } else if (statusView != null) {
            removeView(statusView);
            statusView = null;
        }
    }

    public void setStatusText(CharSequence title, CharSequence message) {
        // Passing both as null removes the strip; if only one is null, the strip is still shown
        // and that view's text is set to null.
        if (title == null && message == null) {
            setStatusViewEnabled(false);
            return;
        }
        setStatusViewEnabled(true);
        if (statusView != null) {
            statusView.titleView.setText(title);
            statusView.messageView.setText(message);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Set before the thread starts so the later post sees it.
        visibleRequested = true;
        super.onAttachedToWindow();
        startDelayThread();
    }

    @Override
    protected void onDetachedFromWindow() {
        visibleRequested = false;
        cancelDelayThread();
        setVisibility(View.INVISIBLE);
        // Status text is dropped on detach and must be set again after reattaching.
        setStatusText(null, null);
        super.onDetachedFromWindow();
    }

    public void setTranslucent(boolean translucent) {
        // Stored so that a strip created later applies it in its own constructor.
        this.translucent = translucent;
        if (statusView != null) {
            statusView.applyTranslucency(translucent);
        }
    }

    private class StatusView extends LinearLayout {
        private final TextView messageView;
        private final TextView titleView;

        public StatusView() {
            super(DelayedProgressView.this.getContext());

            Context context = getContext();

            setOrientation(VERTICAL);
            setPadding(DelayedProgressView.this.padding, DelayedProgressView.this.padding / 2, DelayedProgressView.this.padding, DelayedProgressView.this.padding / 2);

            titleView = new TextView(context);
            titleView.setTextColor(0xffffffff);
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setLines(1);
            addView(titleView);

            messageView = new TextView(context);
            messageView.setTextColor(0xffffffff);
            messageView.setLines(3);
            addView(messageView);

            applyTranslucency(DelayedProgressView.this.translucent);
        }

        /**
         * Translucent mode uses white text over the translucent status color; otherwise the strip
         * uses the action bar color, with black text when the theme marks that background light
         * and white text when it does not.
         */
        private void applyTranslucency(boolean translucent) {
            Resources r = getResources();
            int color;
            if (translucent) {
                titleView.setTextColor(0xffffffff);
                messageView.setTextColor(0xffffffff);
                color = r.getColor(ColorIds.statusTranslucentBackground);
            } else {
                int textColor = themeHelper.palette.getFlag(Theme.ThemeFlag.actionBarBackgroundLight) ? 0xff000000 : 0xffffffff;
                titleView.setTextColor(textColor);
                messageView.setTextColor(textColor);
                color = themeHelper.palette.getColor(r, Theme.ThemeColor.actionBarBackground);
            }
            setBackgroundColor(color);
        }
    }
}
