/*
 * Draws a scroll track and thumb along the right edge of the canvas its owner passes to draw, and
 * turns drags on that edge into scroll fractions sent through ScrollCallbacks. The owner feeds
 * scroll range, offset and extent to update, which sets the thumb size and position, polls the
 * label source, and shows or hides the bar. Showing and hiding animate displayStep between 0 and
 * 1, and draw scales the alpha of its colours by it. handleTouchEvent relies on trackBounds from
 * the last draw. In fast scroll mode, a drag widens the thumb and adds a label bubble beside it.
 */
package nextapp.maui.ui.scroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.annotation.Keep;

import app.drawable.ColorUtil;
import app.core3.IntPair;
import app.ui.util.ViewUtil;

/**
 * Implements a scroll bar to be used when drawing RecyclerViews.  A ScrollBar is managed by an external controller
 * that must provide appropriate {@link ScrollCallbacks}.  A ScrollBar instance supports either a passive mode or
 * a fast scrolling mode.  The scroll bar is drawn during the dispatchDraw
 * method and may intercept touch events when drawn.
 */
public class ScrollBar {

    /**
     * An externally supplied source of metadata for the ScrollBar label.
     */
    public interface FastScrollLabelSource{
        String getFastScrollLabel();
        String getFastScrollLabelMeasureText();
        LabelDecorator getFastScrollLabelDecorator();
    }

    /**
     * An interface for performing callbacks external to the ScrollBar.
     */
    public interface ScrollCallbacks {
        void invalidate();
        void setScroll(float position);
    }

    /**
     * An interface for decorating the background of the ScrollBar label.
     */
    public interface LabelDecorator {
        void decorate(Canvas canvas);
    }

    /**
     * Thumb position as a fraction of the distance it can travel, from 0 at the top to 1 at the
     * bottom.
     */
    private float scrollPosition;

    /**
     * Thumb length as a fraction of the track height; it stays between 0.1 and 0.3 once update has
     * seen scrollable content.
     */
    private float thumbFraction;

    private FastScrollLabelSource labelSource;

    private final int labelMargin;

    /**
     * Clip bounds of the last draw minus thumbPadding; also used as the touch hit area.
     */
    private final Rect trackBounds = new Rect();
    private final Paint barPaint;
    private final Paint labelPaint;
    private final Path labelPath = new Path();
    private final RectF labelRect = new RectF();

    /**
     * 8 dp. The track and plain thumb use half of it, and the fast scroll thumb bulges to the full
     * width.
     */
    private final int S_barWidth;

    /**
     * Three bar widths: how far from the right edge the translucent thumb reaches while dragging.
     */
    private final int S_expandedWidth;

    private final int S_barHalfWidth;
    /**
     * 36 dp strip at the right edge where a touch may start a drag.
     */
    private final int S_touchWidth;
    private Rect thumbPadding = new Rect();
    private final ScrollCallbacks callbacks;

    private final Paint.FontMetrics fm = new Paint.FontMetrics();
    private IntPair labelPadding;
    /**
     * 0 is hidden and 1 is fully shown; the animator sets it through setDisplayStep.
     */
    private float displayStep = 0f;
    private String label;
    /**
     * Fixed label box width in pixels, or -1 to size the box to each label.
     */
    private int labelWidth = -1;
    private Animator animator;

    private int thumbColor = 0x7F4F4F4F;
    private boolean fastScrollEnabled = false;
    private LabelDecorator labelDecorator;

    public ScrollBar(Context context, ScrollCallbacks callbacks) {
        this.callbacks = callbacks;

        labelMargin = ViewUtil.dpToPxInt(context, 16);
        
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        labelPaint = new Paint();
        S_barWidth = ViewUtil.dpToPxInt(context,8);
        S_expandedWidth = 3 * S_barWidth;

        S_barHalfWidth = S_barWidth / 2;
        S_touchWidth = ViewUtil.dpToPxInt(context, 36);
        labelPaint.setTextSize(ViewUtil.dpToPxInt(context, 18));
        labelPaint.setColor(0xFFFFFFFF);
    }

    private boolean visible = false;
    private long lastTouchTime = 0L;
    private boolean dragging = false;

    /**
     * Any running fade is cancelled first so only one animator drives displayStep; its end
     * listener clears the field before the new animator is stored. The new fade starts from the
     * current displayStep, so a reversal continues from a partly faded state. Fades last 500 ms,
     * and hiding waits another 500 ms before starting.
     */
    private void animateStep(float displayStep, boolean delay) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(ScrollBar.this, "displayStep", this.displayStep, displayStep);
        if (delay) {
            animator.setStartDelay(500);
        }
        animator.setDuration(500);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ScrollBar.this.animator = null;
            }
        });
        animator.start();
    }

    private void show() {
        // Updated even when already visible, which keeps touches accepted while scrolling
        // continues.
        lastTouchTime = SystemClock.elapsedRealtime();

        if (visible) {
            return;
        }
        visible = true;
        animateStep(1f, false);
    }

    private void hide() {
        if(!visible) {
            return;
        }

        // Refreshed before the dragging check, so the one-second touch window restarts whenever
        // hiding is attempted.
        lastTouchTime = SystemClock.elapsedRealtime();

        // Stay visible while dragging.
        if(dragging) {
            return;
        }
        visible = false;
        animateStep(0f, true);
    }

    public void draw(Canvas canvas) {
        if(displayStep == 0f) {
            return;
        }

        // The owner's clip bounds define the track, so the bar follows the visible area.
        canvas.getClipBounds(trackBounds);
        trackBounds.left += thumbPadding.left;
        trackBounds.top += thumbPadding.top;
        trackBounds.right -= thumbPadding.right;
        trackBounds.bottom -= thumbPadding.bottom;

        // Example: a 1000 px track with thumbFraction 0.2 and scrollPosition 0.5 gives travel 800,
        // t1 = top + 400 and t2 = top + 600.
        float travel = trackBounds.height() * (1f - thumbFraction);
        float t1 = trackBounds.top + (scrollPosition * travel);
        float t2 = trackBounds.top + (scrollPosition * travel) + trackBounds.height() * thumbFraction;

        int trackColor = 0x3F000000;
        if (displayStep < 1f) {
            trackColor = ColorUtil.scaleAlphaByFraction(trackColor, displayStep);
        }
        barPaint.setColor(trackColor);

        // The track is drawn in two pieces, above and below the thumb, half a bar width wide at
        // the right edge.
        canvas.drawRect(trackBounds.right - S_barHalfWidth, trackBounds.top, trackBounds.right, t1, barPaint);
        canvas.drawRect(trackBounds.right - S_barHalfWidth, t2, trackBounds.right, trackBounds.bottom, barPaint);

        int thumbColor = this.thumbColor;
        if (displayStep < 1f) {
            thumbColor = ColorUtil.scaleAlphaByFraction(thumbColor, displayStep);
        }

        barPaint.setColor(thumbColor);
        if (fastScrollEnabled) {
            // The other half of the bar width, used as the half-width of the thumb's rounded
            // bulge.
            int subBarWidth = S_barWidth - S_barHalfWidth;

            IntPair labelPadding = this.labelPadding;
            int labelLeftPadding = labelPadding == null ? labelMargin : labelPadding.first;
            int labelTopPadding = labelPadding == null ? labelMargin : labelPadding.second;

            if(dragging) {
                // Places the bulge so that the translucent thumb reaches S_expandedWidth from the
                // right edge.
                int subBarPadding = S_expandedWidth - subBarWidth;

                labelPath.reset();
                // Outline: from the right edge at t1 leftwards, a half ellipse round the left side
                // from top to bottom, then back to the right edge at t2.
                labelPath.moveTo(trackBounds.right, t1);
                labelPath.lineTo(trackBounds.right - subBarPadding, t1);
                labelRect.set(trackBounds.right - subBarPadding - subBarWidth, t1, trackBounds.right - subBarPadding + subBarWidth, t2);
                labelPath.arcTo(labelRect, -90f, -180f, false);
                labelPath.lineTo(trackBounds.right, t2);
                barPaint.setColor(ColorUtil.scaleAlphaByFraction(thumbColor, 0.15f));
                canvas.drawPath(labelPath, barPaint);

                String displayLabel = label;
                if (displayLabel != null) {
                    if (labelWidth == -1) {
                        // Without a fixed width, labels longer than 20 characters are cut to 20
                        // plus an ellipsis.
                        if (displayLabel.length() > 20) {
                            displayLabel = displayLabel.substring(0, 20) + "…";
                        }
                    }

                    float textWidth = labelPaint.measureText(displayLabel);
                    float textWidthTarget = labelWidth == -1 ? textWidth : labelWidth;

                    labelPaint.getFontMetrics(fm);
                    float labelBaseLine = -fm.ascent;
                    float labelHeight = fm.descent - fm.ascent;
                    // This local centring offset shadows the 16 dp field, which is reached as
                    // this.labelMargin below; with a fixed width, it centres the text in the box.
                    float labelMargin = (textWidthTarget - textWidth) / 2f;

                    int labelFrameHeight = (int) (labelHeight + (2 * labelTopPadding));
                    int labelRight = trackBounds.right - subBarPadding - subBarWidth;
                    labelRight -= this.labelMargin / 2;
                    // Raises the bubble so most of it sits above the thumb's top, but never higher
                    // than a quarter margin below the track top.
                    int labelTop = Math.max(trackBounds.top + this.labelMargin / 4, (int) (t1 - (labelFrameHeight * 0.65f)));
                    // The box is the text width (or fixed width) plus left padding on both sides,
                    // and the text height plus top padding above and below.
                    labelRect.set(labelRight - (2 * labelLeftPadding) - textWidthTarget, labelTop, labelRight, labelTop + labelFrameHeight);

                    barPaint.setColor(thumbColor);
                    canvas.drawRoundRect(labelRect, this.labelMargin / 2f, this.labelMargin / 2f, barPaint);

                    if (labelDecorator != null) {
                        // Saves and clips so the decorator can only paint inside the bubble.
                        canvas.save();
                        canvas.clipRect(labelRect);
                        labelDecorator.decorate(canvas);
                        canvas.restore();
                    }

                    canvas.drawText(displayLabel, labelRight - textWidthTarget - labelLeftPadding + labelMargin, labelTop + labelTopPadding + labelBaseLine, labelPaint);
                }
            }

            // Whether or not a drag is shown, the solid thumb bulges out to the full bar width.
            int subBarPadding = S_barWidth - subBarWidth;

            labelPath.reset();
            labelPath.moveTo(trackBounds.right, t1);
            labelPath.lineTo(trackBounds.right - subBarPadding, t1);
            labelRect.set(trackBounds.right - subBarPadding - subBarWidth, t1, trackBounds.right - subBarPadding + subBarWidth, t2);
            labelPath.arcTo(labelRect, -90f, -180f, false);
            labelPath.lineTo(trackBounds.right, t2);
            barPaint.setColor(thumbColor);
            canvas.drawPath(labelPath, barPaint);
        } else {
            canvas.drawRect(trackBounds.right - S_barHalfWidth, t1, trackBounds.right, t2, barPaint);
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * When no drag is under way, an event is ignored if it has several pointers, comes more than a
     * second after show or hide last ran, or lies left of the touch strip. Once a drag is under
     * way, every event is taken, so the finger may wander off the edge.
     */
    public boolean handleTouchEvent(MotionEvent ev) {
        if (!dragging) {
            if (ev.getPointerCount() > 1) {
                return false;
            }
            // Ignore events when the ScrollBar has not been shown within the last second.
            if (SystemClock.elapsedRealtime() - lastTouchTime > 1000L) {
                return false;
            }
            // Ignore events that are outside our desired touch bounds.
            if (ev.getX() < trackBounds.right - S_touchWidth) {
                return false;
            }
        }

        // Made relative to the padded track top, matching trackBounds.
        float y = ev.getY() - thumbPadding.top;

        int action = ev.getAction();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // Returning false leaves the gesture to the list when fast scroll is off.
                if(!fastScrollEnabled) {
                    return false;
                }
                dragging = true;
                callbacks.invalidate();
                show();
                return true;
            case MotionEvent.ACTION_MOVE:
                if(!dragging) {
                    return false;
                }

                // Centres the thumb on the finger: with a 1000 px track and thumbFraction 0.2, y =
                // 600 gives (600 - 100) / 800 = 0.625, clamped to 0..1.
                float h = thumbFraction * trackBounds.height();
                float position = Math.min(1f, Math.max(0f, (y - h / 2f) / (trackBounds.height() - h)));
                callbacks.setScroll(position);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(dragging) {
                    // Cleared before hide, which would otherwise keep the bar visible.
                    dragging = false;
                    hide();
                    return true;
                }
                return false;
        }

        return false;
    }

    public void setFastScrollEnabled(boolean fastScrollEnabled) {
        this.fastScrollEnabled = fastScrollEnabled;
    }

    /**
     * first is the horizontal and second the vertical padding around the label text; null uses 16
     * dp for both.
     */
    public void setLabelPadding(IntPair labelPadding) {
        this.labelPadding = labelPadding;
    }

    public void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
    }

    public void setLabelSource(FastScrollLabelSource labelSource) {
        this.labelSource = labelSource;
    }

    public void setThumbPadding(Rect thumbPadding) {
        this.thumbPadding = thumbPadding;
        callbacks.invalidate();
    }

    public void update(boolean scrolling, int scrollRange, int scrollOffset, int scrollExtent) {
        float availableScrollSpace = scrollRange - scrollExtent;
        // Nothing to scroll: the thumb is parked at the top at minimum size, and the label and
        // visibility are left as they are.
        if(availableScrollSpace <= 0) {
            scrollPosition = 0;
            thumbFraction = 0.1f;
            return;
        }

        // Don't allow the scrollbar thumb to exceed 30% of the scrollbar, or be smaller than 10%
        float thumbFractionTarget = Math.min(0.3f, Math.max(0.1f, scrollExtent/availableScrollSpace));
        // Only change the thumb size when it differs by more than 10%
        if(thumbFraction >= 0.1f && Math.abs(thumbFractionTarget - thumbFraction) <= 0.1f) {
            // Do nothing
        } else {
            thumbFraction = thumbFractionTarget;
        }

        // Example: an offset of 2000 out of 4000 gives 0.5.
        scrollPosition = scrollOffset / availableScrollSpace;

        FastScrollLabelSource labelSource = this.labelSource;
        if(labelSource != null) {
            // Polled on every update; a null label is not drawn.
            label = labelSource.getFastScrollLabel();

            String measureText = labelSource.getFastScrollLabelMeasureText();
            if(measureText == null) {
                // -1 sizes the bubble to each label; otherwise every label gets the width of the
                // measure text, which keeps the box steady.
                labelWidth = -1;
            } else {
                labelWidth = (int) labelPaint.measureText(measureText);
            }

            labelDecorator = labelSource.getFastScrollLabelDecorator();
        }
        if(scrolling) {
            show();
        } else {
            hide();
        }
    }

    @Keep
    public void setDisplayStep(float displayStep) {
        this.displayStep = displayStep;
        callbacks.invalidate();
    }
}
