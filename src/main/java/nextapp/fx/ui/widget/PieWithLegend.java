/*
 * Shows a pie meter above a legend table with one row per data entry; each row holds a colored
 * percentage, a label and a right-aligned detail. setData reads the source and clamps negative
 * values to zero. Without animation it sets the pie directly; with animation it runs a one-second
 * morph from equal slices to the real values, turning forward to 270 degrees and widening the
 * hole. When animated, prepareAnimation fills the pie with equal placeholder slices and spins it
 * on a TimeAnimator until setData or detachment stops it. Slice and legend colors come from a
 * palette chosen by index modulo its length.
 */
package nextapp.fx.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.TimeAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.res.ColorIds;

import app.drawable.ColorUtil;

import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import app.cardview.CardViewBase;

import nextapp.maui.ui.meter.PieMeter;

import ui.meter.PercentLabelView;

import java.util.Arrays;

public class PieWithLegend extends LinearLayout {
    /**
     * Eight colors applied in order; a ninth entry reuses the first.
     */
    private static final int[] DEFAULT_PALETTE = {
            0xfffce94f, 0xfffcaf3e, 0xff8ae234, 0xff729fcf,
            0xffad7fa8, 0xffef2929, 0xffe9b96e, 0xff7f7f7f
    };

    private boolean animated;
    private AnimatorTarget animatorTarget;

    /**
     * Chooses the light or dark row, label and detail colors; it is read only when setData builds
     * rows, so it must be set before that call.
     */
    private boolean backgroundLight;

    private final Context context;

    private TimeAnimator animator;

    private final View legendCard;

    private final TableLayout legendTable;

    private final PieMeter pieMeter;

    private int[] palette = DEFAULT_PALETTE;

    private final Resources resources;

    /**
     * Slice count from prepareAnimation; the next AnimatorTarget consumes it once so the morph
     * starts from the same number of slices being shown.
     */
    private int pendingCount;

    private int percentTextColor;

    private final int padding;

    public PieWithLegend(Context context) {
        super(context);
        this.context = context;
        this.resources = getResources();

        padding = ViewUtil.spToPx(context, 10);

        setOrientation(VERTICAL);

        pieMeter = new PieMeter(context);
        pieMeter.setInsideRadiusPercent(15f);
        pieMeter.setHighlightBrightness(backgroundLight ? 40 : 20);
        pieMeter.setHighlightPercent(15);
        pieMeter.setSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, 200f);
        pieMeter.setMarginAngle(1.5f);
        pieMeter.setColors(palette);

        LayoutParams llp = ViewUtil.linearLayoutParams(true, false);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        llp.topMargin = padding;
        llp.bottomMargin = padding;
        pieMeter.setLayoutParams(llp);
        addView(pieMeter);

        legendTable = new TableLayout(context);
        // The label column shrinks and stretches, so long labels wrap while the percentage and
        // detail columns keep their width.
        legendTable.setColumnShrinkable(1, true);
        legendTable.setColumnStretchable(1, true);

        CardViewBase cardView = new CardViewBase(context);
        cardView.setCardBackgroundColor(0);
        cardView.setCardElevation(0f);
        cardView.setRadius(ViewUtil.dpToPxInt(context, 8));
        cardView.setLayoutParams(ViewUtil.linearLayoutParams(true, false));

        legendTable.setLayoutParams(ViewUtil.frameLayoutParams(true, false));

        cardView.addView(legendTable);
        // The card is built now but added to this layout only by the first setData.
        legendCard = cardView;
    }

    private void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            // Listeners are detached so a cancelled animator can no longer rotate the pie.
            animator.setTimeListener(null);
            animator.removeAllListeners();
            animator = null;
        }
    }

    private void startAnimation(float[] values) {
        // An empty source has nothing to morph; setData has already stopped any spinner.
        if (values.length == 0) {
            return;
        }
        animatorTarget = new AnimatorTarget(values);
        animatorTarget.start();
    }

    private void onAnimationTick(final TimeAnimator animation, final long totalDuration, final long deltaDuration) {
        // Turns one degree per 30 ms of elapsed time and wraps at 360; 4.5 s gives 150 degrees.
        pieMeter.setStartAngle(((float) (totalDuration) / 30f) % 360f);
    }

    public void prepareAnimation(int count) {
        // Has no effect unless setAnimated(true) was called.
        if (!animated) {
            return;
        }
        pendingCount = count;
        float [] temp = new float[count];
        Arrays.fill(temp, 1f);
        // One equal placeholder slice per expected entry.
        pieMeter.setValues(temp);

        // Replaces any spinner that is already running.
        stopAnimator();
        animator = new TimeAnimator();
        animator.setTimeListener((animation, totalDuration, deltaDuration) -> PieWithLegend.this.onAnimationTick(animation, totalDuration, deltaDuration));
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimator();
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
        // The layout transition animates the legend card when it is first added.
        setLayoutTransition(animated ? new LayoutTransition() : null);
    }

    public void setBackgroundLight(boolean backgroundLight) {
        this.backgroundLight = backgroundLight;
    }

    @SuppressLint("RtlHardcoded")
    public void setData(final PieDataSource dataSource) {
        int count = dataSource.size();

        float totalTransfer = 0f;
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            // Negative values become zero before totalling, so they count as empty slices.
            values[i] = Math.max(0f, dataSource.getValue(i));
            totalTransfer += values[i];
        }

        // Stops the spinner on both paths so ticks no longer change the start angle.
        stopAnimator();
        if (animated) {
            startAnimation(values);
        } else {
            // The non-animated path sets the hole straight to 35 percent, the size the animation
            // ends at.
            pieMeter.setInsideRadiusPercent(35f);
            pieMeter.setValues(values);
        }

        legendTable.removeAllViews();

        int color1 = resources.getColor(backgroundLight ? ColorIds.legendRowOddLight : ColorIds.legendRowOddDark);
        int color2 = resources.getColor(backgroundLight ? ColorIds.legendRowEvenLight : ColorIds.legendRowEvenDark);

        for (int i = 0; i < count; i++) {
            TableRow tableRow = new TableRow(context);
            // Rows alternate: odd indices use color1 and even indices use color2.
            tableRow.setBackgroundColor(i % 2 == 1 ? color1 : color2);

            PercentLabelView percentLabelView = new PercentLabelView(context);
            if (percentTextColor != 0) {
                percentLabelView.setTextColor(percentTextColor);
            }
            // Each entry's share of the total as a percent; values 1 and 3 give 25 and 75.
            percentLabelView.setValue(values[i] * 100f / totalTransfer);
            // Matches the slice color for the same index, wrapping when there are more entries
            // than palette colors.
            percentLabelView.setBackgroundColor(palette[i % palette.length]);
            percentLabelView.setLayoutParams(ViewUtil.tableRowLayoutParams(false, true));
            tableRow.addView(percentLabelView);

            TextView label = new TextView(context);
            label.setTextColor(backgroundLight ? 0xff000000 : 0xffffffff);
            label.setText(dataSource.getLabel(i));
            label.setPadding(padding, 0, padding, 0);
            label.setLayoutParams(ViewUtil.tableRowLayoutParams(true, false));
            tableRow.addView(label);

            TextView detail = new TextView(context);
            detail.setTextColor(backgroundLight ? 0xff1f5f2f : 0xff3fff5f);
            detail.setTypeface(Fonts.numeric);
            detail.setText(dataSource.getDetail(i));
            detail.setPadding(padding, 0, padding, 0);

            TableRow.LayoutParams tlp = ViewUtil.tableRowLayoutParams(false, false);
            tlp.gravity = Gravity.RIGHT;
            detail.setLayoutParams(tlp);
            tableRow.addView(detail);

            legendTable.addView(tableRow);
        }

        // Repeated setData calls refill the same card instead of adding it again.
        if (legendCard.getParent() == null) {
            addView(legendCard);
        }
    }

    /**
     * Pie colors change now; legend colors change on the next setData.
     */
    public void setPalette(int[] palette) {
        this.palette = palette;
        pieMeter.setColors(palette);
    }

    public void setPercentTextColor(int color) {
        this.percentTextColor = color;
    }

    /**
     * Indices run from 0 to size() minus one; values below zero are treated as zero.
     */
    public interface PieDataSource {
        float getValue(int ix);

        CharSequence getDetail(int ix);

        CharSequence getLabel(int ix);

        int size();
    }

    /**
     * Runs one morph from the placeholder pie to the real values; ObjectAnimator calls setStep
     * through the "step" property as step moves from 0 to 1.
     */
    private class AnimatorTarget {
        final float [] values;
        final float [] displayValues;
        /**
         * A private copy, so zero-valued slices can be faded without altering the shared palette.
         */
        final int [] paletteCopy;
        final float average;
        final int segmentCount;

        final float startAngle;
        final float endAngle;

        private AnimatorTarget(float[] values) {
            this.values = values;

            paletteCopy = new int[palette.length];
            System.arraycopy(palette, 0, paletteCopy, 0, paletteCopy.length);

            // Uses the placeholder count when one was prepared, so the number of slices doesn't
            // jump; slices past the real values shrink toward zero.
            segmentCount = pendingCount != 0 ? pendingCount : values.length;
            pendingCount = 0;

            float t = 0f;
            for (float value : values) {
                t += value;
            }
            // Every slice starts at this size: the total of the real values divided by the slice
            // count, so values 2 and 4 shown over three placeholders give 2.
            average = t / segmentCount;

            displayValues = new float[segmentCount];

            // Adding 360 before the modulo maps angles down to -360 into 0..360; a start of 300
            // gets an end of 630, a forward turn of 330 degrees that lands on 270.
            startAngle = (pieMeter.getStartAngle() + 360f) % 360f;
            // Always rotate forward to end at 270 degrees.
            endAngle = 270f < startAngle ? 630f : 270f;
        }

        private void start() {
            // "step" resolves to setStep by reflection, which is why setStep carries @Keep.
            ObjectAnimator oa = ObjectAnimator.ofFloat(this, "step", 0f, 1f);
            oa.setInterpolator(new AccelerateDecelerateInterpolator());
            oa.setDuration(1000);
            // Cancel and end both snap to the final angle and the true values, so an interrupted
            // morph still shows correct data.
            oa.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    pieMeter.setStartAngle(endAngle);
                    pieMeter.applyValues(values, true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    pieMeter.setStartAngle(endAngle);
                    pieMeter.applyValues(values, true);
                }
            });
            oa.start();
        }

        @Keep
        public void setStep(float step) {
            for (int i = 0; i < segmentCount; i++) {
                float value = i < values.length ? values[i] : 0f;
                // Blends linearly from the average to the real value, with a floor of 0.001 so no
                // slice vanishes mid-morph; value 0 with an average of 2 at step 0.5 gives 1.
                displayValues[i] = Math.max(.001f, (value * step + average * (1f - step)));

                // Zero-valued slices that have a palette entry fade from full alpha down to 20
                // percent of it as step reaches 1.
                if (value == 0f && i < paletteCopy.length) {
                    paletteCopy[i] = ColorUtil.scaleAlphaByFraction(palette[i], 1f - 0.8f * step);
                }
            }

            pieMeter.setColors(paletteCopy);
            pieMeter.applyValues(displayValues, true);
            // Interpolates the angle linearly; reducing the 630 end value modulo 360 lands it at
            // 270.
            pieMeter.setStartAngle((startAngle * (1f - step) + endAngle * step) % 360f);
            // The hole grows from 15 to 35 percent of the radius.
            pieMeter.setInsideRadiusPercent(15f + step * 20f);
        }
    }
}
