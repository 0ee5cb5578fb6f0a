/*
 * Draws a ring (or, with a zero inside radius, a pie) of coloured segments whose angles follow the
 * array given to setValues or applyValues. applyValues turns raw values into widened scaled
 * values, a per-index count of earlier non-zero entries and their total. onDraw reads only that
 * stored state and asks segmentStartAngle for each segment's start. Non-zero segments are
 * separated by marginAngle degrees, and when highlightPercent is above zero each one gets a
 * lighter inner band. onMeasure keeps the view square, using a fixed size when one is set.
 */
package nextapp.maui.ui.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.PathShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Keep;

import app.drawable.ColorUtil;
import app.ui.util.ViewUtil;

public class PieMeter extends View {

    /**
     * Used until values are given: a single segment drawn in dark grey.
     */
    private static final float[] defaultValues = new float[]{ 100f };
    private static final int[] defaultIndices = new int[]{ 0 };
    private static final int[] defaultColors = new int[]{ 0xFF3F3F3F };

    private int[] colors;
    private final TextPaint insideTextPaint;
    private CharSequence insideText;
    private final int minPaddingPx;
    private int sizePx;
    /**
     * -1 means the ring thickness is derived from insideRadiusPercent in onDraw; any other value
     * is taken as pixels.
     */
    private int thickness = -1;
    private float startAngle = 0f;
    private float[] values = defaultValues;
    /**
     * Values after the minimum-angle widening; these, not the raw values, set the sweeps.
     */
    private float[] scaledValues = defaultValues;
    /**
     * indices[i] is the number of non-zero values before i, so segmentStartAngle can add one
     * margin per earlier segment.
     */
    private int[] indices = defaultIndices;
    private int nonZeroCount = 1;
    /**
     * Sum of scaledValues; each sweep is a fraction of it.
     */
    private float scaledTotal = 1f;
    private float insideRadiusPercent = 35f;
    private int highlightPercent = 0;

    //recycled
    private final Path arcPath = new Path();
    private final RectF arcBounds = new RectF();
    private final ShapeDrawable shapeDrawable = new ShapeDrawable();

    public PieMeter(Context context) {
        this(context, null);
    }

    public PieMeter(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        minPaddingPx = ViewUtil.spToPx(context, 10);
        insideTextPaint = new TextPaint();
        insideTextPaint.setAntiAlias(true);
    }

    /**
     * In degrees; each non-zero value is raised to at least this share of the raw total. Neither
     * this setting nor marginAngle triggers a redraw, and this one only takes effect when
     * applyValues next stores its result.
     */
    private float minimumNonZeroAngle = 3.60f;
    /**
     * Gap in degrees before each non-zero segment; half of it precedes the first, so all gaps sum
     * to nonZeroCount * marginAngle.
     */
    private float marginAngle = 2f;
    private int insetPercent = 20;

    /**
     * Start of segment i relative to startAngle: half a margin, plus the sweeps of earlier
     * non-zero segments, plus one margin per earlier non-zero segment. With values {1, 0, 3}, a
     * margin of 2 and the 3.6° minimum, 356° remain: segment 0 starts at 1° and sweeps 89°;
     * segment 2 starts at 1 + 89 + 2 = 92° and sweeps 267°.
     */
    private float segmentStartAngle(int i) {
        float availableAfterMargins = 360f - (nonZeroCount * marginAngle);
        float startAngle = marginAngle / 2f;
        for(int j = 0; j < i; j++) {
            if(scaledValues[j] > 0f) {
                // Same sweep formula as onDraw; the 359° cap keeps a lone segment from forming a
                // full circle.
                float sweep = Math.min(359f, (availableAfterMargins * scaledValues[j]) / scaledTotal);
                startAngle += sweep;
            }
        }
        startAngle += (marginAngle * indices[i]);
        return startAngle;
    }

    private int highlightBrightness = 40;

    /**
     * Converts the size from the given TypedValue unit to pixels for onMeasure; unlike setSize it
     * does not request a new layout.
     */
    public void setSizeWithUnit(int unit, float size) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        sizePx = (int) TypedValue.applyDimension(unit, size, metrics);
        invalidate();
    }

    /**
     * Rebuilds the stored segment state from newValues; null means the default single segment.
     * Without force, an array of the same length with equal elements leaves everything unchanged,
     * so repeated calls do not redraw.
     */
    public void applyValues(float[] newValues, boolean force) {
        if(newValues == null) {
            newValues = defaultValues;
        }
        float[] newScaledValues;
        float newScaledTotal = 0f;
        int[] newIndices = new int[newValues.length];
        int newNonZeroCount = 0;
        for(int i = 0; i < newValues.length; i++) {
            // Recorded before i itself is counted, giving the count of earlier non-zero entries.
            newIndices[i] = newNonZeroCount;
            if(newValues[i] != 0f) {
                newNonZeroCount++;
                newScaledTotal += newValues[i];
            }
        }

        // Calculate scaled values
        newScaledValues = new float[newValues.length];
        float minNonZeroValue = 0f;
        if(minimumNonZeroAngle > 0f) {
           // Example: a raw total of 200 with the 3.6° default gives 2, so a value of 0.5 is drawn
           // as 2.
           minNonZeroValue = (newScaledTotal * minimumNonZeroAngle) / 360f;
        }

        // The total is rebuilt from the widened values, so the sweeps in onDraw fill exactly the
        // space left after the margins.
        newScaledTotal = 0;
        for(int i = 0; i < newValues.length; i++) {
            if(newValues[i] != 0f) {
                newScaledValues[i] = Math.max(minNonZeroValue, newValues[i]);
                newScaledTotal += newScaledValues[i];
            }
        }

        // The comparison uses raw values only, so a changed minimumNonZeroAngle alone does not
        // store new scaled values.
        if(!force && values.length == newValues.length) {
            boolean different = false;
            for (int i = 0; i < newValues.length; i++) {
                if (newValues[i] != values[i]) {
                    different = true;
                    break;
                }
            }

            if (!different) {
                return;
            }
        }

        // The array is kept by reference. A caller that later changes it in place must pass force,
        // because the comparison would then find it equal.
        values = newValues;
        indices = newIndices;
        scaledValues = newScaledValues;
        scaledTotal = newScaledTotal;
        nonZeroCount = newNonZeroCount;

        invalidate();
    }

    public float getStartAngle() {
        return startAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Copied to a local so that a null or empty colour array falls back to grey without
        // touching the field.
        int[] colors = this.colors;
        if(colors == null || colors.length <= 0) {
            colors = defaultColors;
        }

        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // Example: a 300 px side at the default 20% inset gives 60, unless three times the 10 sp
        // minimum padding is smaller. A third of this is the left and top offset, and the full
        // amount comes off the right and bottom.
        int desiredPadding = Math.min(3 * minPaddingPx, (insetPercent * side) / 100);
        int paddingLeft = desiredPadding / 3;
        int outerleft = paddingLeft;
        int outerright = side - desiredPadding;
        int size = outerright - outerleft;

        int d = thickness;
        if(d == -1) {
            // Percentage of the outer radius: 220 px across at 35% gives 38 px after truncation.
            d = (int) (size * insideRadiusPercent / 200f);
        }

        // Thickness d is split: the outer dOuter pixels form the main band and the inner dMid
        // pixels form the lighter highlight band.
        int dMid = (d * highlightPercent) / 100;
        int dOuter = (d - dMid);

        int midleft = outerleft + dOuter;
        int midright = outerright - dOuter;

        int innerleft = midleft + dMid;
        int innerright = midright - dMid;

        float availableAfterMargins = 360f - (nonZeroCount * marginAngle);
        // Example: a 2° margin at 35% gives 0.65°. Each band's inner edge is trimmed by half of
        // this at both ends, while the outer edge keeps the full sweep.
        float innerMarginAngle = (marginAngle * (100f - insideRadiusPercent)) / 100f / 2f;
        float innerMarginHalf = innerMarginAngle / 2f;

        // Drawn from the last index down, so where shapes overlap, earlier segments end up on top.
        for(int i = values.length - 1; i >=0; i--) {
            if(values[i] == 0f) {
                continue;
            }

            float innerStartAngle = segmentStartAngle(i);
            float innerSweep = Math.min(359f, (availableAfterMargins * scaledValues[i]) / scaledTotal);

            if(insideRadiusPercent == 0f) {
                // ArcShape draws a filled wedge from the centre and is used when there is no hole;
                // 0° is at three o'clock, and angles grow clockwise.
                ArcShape arcShape = new ArcShape((startAngle + innerStartAngle) % 360f, innerSweep);
                shapeDrawable.setShape(arcShape);
                shapeDrawable.setBounds(outerleft, outerleft, outerright, outerright);
                Paint paint = shapeDrawable.getPaint();
                // Colours cycle: with three colours, segment 3 uses colour 0.
                paint.setColor(colors[i % colors.length]);
                shapeDrawable.draw(canvas);
            } else {
                // Ring segment: closed path between the middle and outer arcs.
                PathShape pathShape = new PathShape(arcPath, size, size);

                arcPath.reset();
                arcBounds.set(midleft, midleft, midright, midright);
                // The middle arc runs forwards and the outer arc backwards from the segment end,
                // so close() joins them into one band outline.
                arcPath.arcTo(arcBounds,(startAngle + innerStartAngle + innerMarginHalf) % 360f, innerSweep - innerMarginAngle);
                arcBounds.set(outerleft, outerleft, outerright, outerright);
                arcPath.arcTo(arcBounds,(startAngle + innerStartAngle + innerSweep) % 360f, -innerSweep);
                arcPath.close();

                shapeDrawable.setShape(pathShape);
                shapeDrawable.setBounds(outerleft, outerleft, outerright, outerright);
                Paint paint = shapeDrawable.getPaint();
                paint.setColor(colors[i % colors.length]);
                shapeDrawable.draw(canvas);

                if(dMid > 0) {
                    arcPath.reset();
                    arcBounds.set(innerleft, innerleft, innerright, innerright);
                    arcPath.arcTo(arcBounds, (startAngle + innerStartAngle + innerMarginHalf) % 360f, innerSweep - innerMarginAngle);
                    arcBounds.set(midleft, midleft, midright, midright);
                    // Returns along the middle arc over the same trimmed span, ending where the
                    // first arc began.
                    arcPath.arcTo(arcBounds, (startAngle + innerStartAngle + innerSweep - innerMarginHalf) % 360f, -(innerSweep - innerMarginAngle));
                    arcPath.close();

                    shapeDrawable.setShape(pathShape);
                    shapeDrawable.setBounds(outerleft, outerleft, outerright, outerright);
                    paint = shapeDrawable.getPaint();

                    // Mixes the segment colour toward white by highlightBrightness/100, which is
                    // 0.4 at the default of 40.
                    int highlightColor = ColorUtil.interpolate(colors[i % colors.length], 0xffffffff, 0.01f * highlightBrightness, false);
                    paint.setColor(highlightColor);
                    shapeDrawable.draw(canvas);
                }
            }
        }

        // Draw inside text
        if(insideText != null) {
            // insideTextSize is used as dp after truncation to an integer, so 15.5 is drawn as 15
            // dp.
            int insideTextSizePx = ViewUtil.dpToPxInt(getContext(), (int) insideTextSize);
            insideTextPaint.setTextSize(insideTextSizePx);
            float measuredTextWidth = insideTextPaint.measureText(insideText, 0, insideText.length());
            float x = paddingLeft + size / 2f;
            float y = x;
            // Centred horizontally by measured width; placing the baseline half the text size
            // below the centre puts the text roughly mid-height.
            canvas.drawText(insideText, 0, insideText.length(), x - measuredTextWidth / 2f, y + insideTextSizePx / 2f, insideTextPaint);
        }
    }

    private float insideTextSize = 15f;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // A size from setSize or setSizeWithUnit overrides the parent's constraints.
        if(sizePx > 0) {
            setMeasuredDimension(sizePx, sizePx);
            return;
        }

        int size;

        // Cap for the unconstrained case, where the width would otherwise have no limit.
        int maxDimension = 16384;

        // Measure Width
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            // Must be this size
            size = Math.min(maxDimension, widthSpecSize);
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            size = Math.min(maxDimension, widthSpecSize);
        } else {
            size = maxDimension;
        }

        // A constrained height also limits the size; the meter is always square
        if (heightSpecMode == MeasureSpec.EXACTLY || heightSpecMode == MeasureSpec.AT_MOST) {
            size = Math.min(size, heightSpecSize);
        }

        setMeasuredDimension(size, size);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setHighlightBrightness(int brightness) {
        this.highlightBrightness = brightness;
        invalidate();
    }

    public void setHighlightPercent(int percent) {
        this.highlightPercent = percent;
        invalidate();
    }

    public void setInsetPercent(int insetPercent) {
        this.insetPercent = insetPercent;
        invalidate();
    }

    /**
     * Thickness is represented as a percentage (0-100)
     */
    public void setInsideRadiusPercent(float percent) {
        this.insideRadiusPercent = percent;
        invalidate();
    }

    /**
     * The text is not redrawn until the next invalidate, as with the other text setters.
     */
    public void setInsideText(CharSequence insideText) {
        this.insideText = insideText;
    }

    public void setInsideTextColor(int color) {
        insideTextPaint.setColor(color);
    }

    public void setInsideTextSize(float insideTextSize) {
        this.insideTextSize = insideTextSize;
    }

    public void setInsideTextTypeface(Typeface typeface) {
        insideTextPaint.setTypeface(typeface);
    }

    public void setMarginAngle(float marginDegrees) {
        this.marginAngle = marginDegrees;
    }

    public void setMinimumNonZeroAngle(float minimumNonZeroAngle) {
        this.minimumNonZeroAngle = minimumNonZeroAngle;
    }

    public void setSize(int sizePx) {
        this.sizePx = sizePx;
        invalidate();
        requestLayout();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    /**
     * Thickness may be represented in pixels
     */
    public void setThickness(int thickness) {
        this.thickness = thickness;
        invalidate();
    }

    public void setValues(float[] values) {
        applyValues(values, false);
    }

    private float[] mAnimateFrom;
    private float[] mAnimateTo;
    private float[] mAnimateCurrent;

    @Keep
    public void setValuesAnimateProgress(float progress) {
        if(mAnimateCurrent == null || mAnimateFrom == null || mAnimateTo == null) {
            return;
        }

        for(int i = 0; i < mAnimateCurrent.length; i++) {
            mAnimateCurrent[i] = progress * mAnimateTo[i] + (1f - progress) * mAnimateFrom[i];
        }

        // Force is needed because after the first frame, values is this same array, so the
        // equality check would always pass.
        applyValues(mAnimateCurrent, true);
    }
}
