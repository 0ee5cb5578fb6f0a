/*
 * Draws a bar chart from a ChartData source inside a one-pixel inset, each bar running between the
 * threshold line and its own value: upward when the value is at or above the threshold, downward
 * below it. Horizontal guide lines with text labels, vertical guide lines and a bottom caption, or
 * loading text while loading, are painted over the bars. Until setData is called, placeholder data
 * of ten zero columns is drawn. Measuring falls back to 50 sp each way unless the parent or
 * setHeight fixes a size.
 */
package ui.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.ui.util.ViewUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BarChartView extends View {
    private final int barSpacing;
    private final Rect barRect;
    /**
     * Zero skips drawing the stroked border entirely.
     */
    private int borderColor = 0;
    private final ShapeDrawable background;
    private ChartData data = new EmptyChartData();
    private int guideColor = 0x7FAFAFAF;
    private final Paint fillPaint;
    private CharSequence label;
    /**
     * Keys are fractions of the plot height counted from the top, unlike bar values: 0 is the top
     * edge and 1 the bottom.
     */
    private final Map<Float, String> horizontalLabels = new HashMap<Float, String>();
    private boolean loading;
    /**
     * Fractions of the plot width; drawn only when guideColor is nonzero.
     */
    private final Set<Float> verticalLines = new HashSet<Float>();

    private CharSequence loadingText;
    private final int textSize;
    private final Paint textPaint;
    private int textColor = 0xFFFFFFFF;
    private int textShadowColor = 0x00000000;
    private Integer fixedHeight;

    public BarChartView(Context context) {
        this(context, null);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textSize = ViewUtil.dpToPxInt(context, 10);
        // Preferred gap between bars, a fifth of the text size; onDraw shrinks it for narrow bars.
        barSpacing = textSize / 5;
        background = new ShapeDrawable(new RectShape());
        background.getPaint().setColor(0xFFFFFFFF);
        background.getPaint().setStyle(Paint.Style.STROKE);
        barRect = new Rect();
        fillPaint = new Paint();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
    }

    /**
     * Mixes two ARGB colors channel by channel, with ratio clamped to 0..1 as the weight of a:
     * ratio 1 returns a, 0 returns b, 0.5 averages each channel with the fraction truncated.
     */
    public static int blendColors(int a, int b, float ratio) {
        ratio = Math.max(0, Math.min(1.0f, ratio));
        float iRatio = 1.0f - ratio;

        int aA = (a >> 24 & 0xff);
        int aR = ((a & 0xff0000) >> 16);
        int aG = ((a & 0xff00) >> 8);
        int aB = (a & 0xff);

        int bA = (b >> 24 & 0xff);
        int bR = ((b & 0xff0000) >> 16);
        int bG = ((b & 0xff00) >> 8);
        int bB = (b & 0xff);

        int r = (int) (aA * ratio + bA * iRatio) << 24 | (int) (aR * ratio + bR * iRatio) << 16
                | (int) (aG * ratio + bG * iRatio) << 8 | (int) (aB * ratio + bB * iRatio);
        return r;
    }

    public ChartData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (borderColor != 0) {
            background.getPaint().setColor(borderColor);
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }

        // The plot area leaves a one-pixel margin on each side; bar and label coordinates add 1 to
        // step inside it.
        int pw = width - 2;
        int ph = height - 2;

        int values = data.size();
        float minimum = data.getMinimum();
        float maximum = data.getMaximum();
        float threshold = data.getThreshold();
        float barArea = pw / (float) values;
        // Example: pw 100 and 10 values give barArea 10; with barSpacing 4 the spacing becomes
        // min(4, 3.33), so bar 0 spans x 2 to 9.
        float spacing = Math.min(barSpacing, barArea / 3f);

        fillPaint.setStyle(Paint.Style.FILL);

        // The threshold's height fraction within the range, clamped to 0..1; each bar's value is
        // clamped the same way below.
        float guideRatio = Math.max(0, threshold - minimum);
        float possibleValue = maximum - minimum;
        guideRatio = Math.min(1.0f, guideRatio / possibleValue);

        for (int i = 0; i < values; i++) {
            float value = data.valueAt(i);
            float rawPercentage = value - minimum;
            rawPercentage = Math.max(0, rawPercentage);

            float barRatio = rawPercentage / possibleValue;

            barRatio = Math.min(1, barRatio);

            int color = data.colorAt(i, value, barRatio);
            fillPaint.setColor(color);

            int topPosition;
            int bottomPosition;
            // With ph 100, range 0 to 10 and threshold 5 the threshold line sits at y 51; value 8
            // fills y 21 down to 51, value 2 fills 51 down to 81.
            if (value >= threshold) {
                topPosition = 1 + (int) (ph * (1f - barRatio));
                bottomPosition = 1 + (int) (ph * (1f - guideRatio));
            } else {
                bottomPosition = 1 + (int) (ph * (1f - barRatio));
                topPosition = 1 + (int) (ph * (1f - guideRatio));
            }

            barRect.set(1 + (int) (i * barArea + spacing / 2), topPosition,
                    1 + (int) ((i + 1) * barArea - spacing / 2), bottomPosition);
            canvas.drawRect(barRect, fillPaint);
        }

        fillPaint.setColor(guideColor);
        textPaint.setTextSize(textSize);

        for (float v : horizontalLabels.keySet()) {
            int guidePosition = (int) (ph * v);

            if (guideColor != 0) {
                canvas.drawLine(0f, guidePosition, pw, guidePosition, fillPaint);
            }

            String label = horizontalLabels.get(v);
            if (label != null) {
                // Shadow copies sit one pixel up-left and one pixel down-right of the main text,
                // drawn at the -1 offset, giving a thin outline; a zero shadow color skips them.
                if (textShadowColor != 0) {
                    textPaint.setColor(textShadowColor);
                    canvas.drawText(label, 0, label.length(), textSize / 3f - 2f,
                            guidePosition + textPaint.getTextSize() - 2f, textPaint);
                    canvas.drawText(label, 0, label.length(), textSize / 3f, guidePosition
                            + textPaint.getTextSize(), textPaint);
                }
                textPaint.setColor(textColor);
                canvas.drawText(label, 0, label.length(), textSize / 3f - 1f, guidePosition
                        + textPaint.getTextSize() - 1f, textPaint);
            }
        }

        if (guideColor != 0) {
            for (Float l : verticalLines) {
                float lp = (int) ((l.floatValue()) * pw);
                canvas.drawLine(lp, 0, lp, ph, fillPaint);
            }
        }

        // Loading text replaces the label only while loading and when loading text is set;
        // otherwise the label shows even while loading.
        CharSequence displayString = loading && loadingText != null ? loadingText : label;
        if (displayString != null) {
            textPaint.setTextSize(1.2f * textSize);

            if (textShadowColor != 0) {
                textPaint.setColor(textShadowColor);
                canvas.drawText(displayString, 0, displayString.length(), textSize / 2f + 1f,
                        height - textSize / 2f + 1f, textPaint);
            }
            textPaint.setColor(textColor);
            canvas.drawText(displayString, 0, displayString.length(), textSize / 2f, height
                    - textSize / 2f, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;

        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                // AT_MOST caps the width at 50 sp; an unspecified spec uses 50 sp outright.
                width = Math.min(MeasureSpec.getSize(widthMeasureSpec), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources().getDisplayMetrics()));
                break;
            default:
                width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources().getDisplayMetrics());
                break;
        }

        int height;
        // A height set through setHeight overrides the measure spec completely.
        if (fixedHeight == null) {
            switch (MeasureSpec.getMode(heightMeasureSpec)) {
                case MeasureSpec.EXACTLY:
                    height = MeasureSpec.getSize(heightMeasureSpec);
                    break;
                case MeasureSpec.AT_MOST:
                    height = Math.min(MeasureSpec.getSize(heightMeasureSpec), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources().getDisplayMetrics()));
                    break;
                default:
                    height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources().getDisplayMetrics());
                    break;
            }
        } else {
            height = fixedHeight.intValue();
        }

        setMeasuredDimension(width, height);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setData(ChartData data) {
        this.data = data;
        invalidate();
    }

    public void setGuideColor(int color) {
        guideColor = color;
        invalidate();
    }

    /**
     * Only stored; it is read at the next measure pass, with no invalidate or layout request here.
     */
    public void setHeight(int px) {
        fixedHeight = px;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
        invalidate();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    public void setLoadingText(CharSequence loadingText) {
        this.loadingText = loadingText;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setTextShadowColor(int color) {
        textShadowColor = color;
        invalidate();
    }

    public interface ChartData {
        float getMaximum();

        float getMinimum();

        float getThreshold();

        int colorAt(int column, float value, float normalizedValue);

        float valueAt(int value);

        int size();
    }

    /**
     * Ten zero-valued columns on a 0 to 10 scale with threshold 0, so every placeholder bar has
     * zero height.
     */
    private static class EmptyChartData extends BaseChartData {
        @Override
        public float getMaximum() {
            return 10;
        }

        @Override
        public float getMinimum() {
            return 0;
        }

        @Override
        public float getThreshold() {
            return 0;
        }

        @Override
        public int size() {
            return 10;
        }

        @Override
        public float valueAt(int column) {
            return 0;
        }
    }

    public static abstract class BaseChartData implements ChartData {

        @Override
        public int colorAt(int column, float value, float normalizedValue) {
            // Dark green at normalized value 1, pale green at 0, blended linearly between.
            return blendColors(0xFF2F7F4F, 0xFFAFCFAF, normalizedValue);
        }
    }
}
