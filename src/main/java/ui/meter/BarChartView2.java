/*
 * Draws a legend grid where each item is a rounded colour block followed by its text label, and
 * the block shows the item's percentage of the total. The setters store colours, names and values.
 * onMeasure works out the widest label per column, the shared block width and the total size. draw
 * then reuses cellWidth and columnWidths to place item i at column i % columnCount and row i /
 * columnCount. Nothing is measured or drawn until both colours and names are set. Values are
 * optional and only add the percentage text. The layout-metric setters do not invalidate, so their
 * changes show on the next measure and draw.
 */
package ui.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.ui.util.ViewUtil;

public class BarChartView2
extends View {
    /**
     * Reused buffer for the bounds of the "Py" sample, whose ascender and descender set the block
     * height.
     */
    private final Rect textBounds = new Rect();
    private final RectF barRect = new RectF();
    private final Paint barPaint = new Paint();
    private int[] colors;
    /**
     * Width of every colour block, set in onMeasure; draw reads it and assumes a measure pass has
     * already run.
     */
    private int cellWidth;
    private float[] values;
    private String[] names;
    /**
     * Widest label per column, rebuilt in each onMeasure; draw adds the widths of all earlier
     * columns to find a column's x.
     */
    private int[] columnWidths;
    private final TextPaint labelPaint;
    private final TextPaint valuePaint;
    /**
     * Gap between a block and its label; columnSpacing is the further gap from the end of a label
     * column to the next block.
     */
    private int margin;
    private int columnSpacing;
    private int columnCount = 1;
    private final int sidePadding;
    private final int topPadding;
    private final int rowSpacing;
    /**
     * Pixel text size; setTextSize scales its argument so that 10 equals unitSize.
     */
    private float textSize = 14;
    private int textColor = 0;
    /**
     * When null, the percentage text is drawn in white.
     */
    private Integer blockTextColor = null;
    private int minBlockWidth;
    /**
     * Pixel size of 10sp, the base for padding, corner radius, shadow and text scaling.
     */
    private final int unitSize;

    public BarChartView2(Context context) {
        this(context, null);
    }

    public BarChartView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        unitSize = ViewUtil.spToPx(context, 10);

        margin = ViewUtil.spToPx(context, 18);
        columnSpacing = margin;

        minBlockWidth = ViewUtil.spToPx(getContext(), 25);
        // Each padding is a fifth of the unit, e.g. 6px when unitSize is 30px.
        topPadding = unitSize / 5;
        sidePadding = unitSize / 5;
        rowSpacing = unitSize / 5;

        setWillNotDraw(false);

        // Must come after unitSize is assigned, because setTextSize multiplies by it; 11 gives 11
        // * unitSize / 10 pixels.
        setTextSize(11f);

        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);

        valuePaint = new TextPaint();
        valuePaint.setShadowLayer(unitSize / 10f, unitSize / 10f, unitSize / 10f, Color.BLACK);
        valuePaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (colors == null || names == null) {
            return;
        }

        // With values set, only indices that have both a name and a value are drawn; with no
        // values, every name is drawn.
        int count = values == null ? names.length : Math.min(values.length, names.length);

        // Sum of the drawn values, used as the denominator for every percentage.
        float totalOfValues = 0;
        if (values != null) {
            for (int i = 0; i < count; i++) {
                totalOfValues += values[i];
            }
        }


        valuePaint.setTextSize(textSize);
        labelPaint.setTextSize(textSize);

        // "Py" spans ascender and descender, so blockHeight fits a line of text plus topPadding
        // above and below; onMeasure uses the same formula, so rows land where they were measured.
        labelPaint.getTextBounds("Py", 0, 2, textBounds);
        final int blockHeight = textBounds.height() + topPadding * 2;

        Paint.FontMetrics fm = labelPaint.getFontMetrics();

        for (int i = 0; i < count; i++) {
            int column = i % columnCount;
            int row = i / columnCount;

            // x is column * (cellWidth + margin + columnSpacing) plus the label widths of the
            // earlier columns, e.g. column 2 adds columnWidths[0] and columnWidths[1].
            int x = (cellWidth + margin + columnSpacing) * column;
            // The length check keeps the loop inside columnWidths if columnCount was raised after
            // the last measure.
            for (int j = 0; j < column && j < columnWidths.length; j++) {
                x += columnWidths[j];
            }

            int y = row * (blockHeight + rowSpacing);

            barRect.set(x, y, cellWidth + x, y + blockHeight);

            // Colours repeat from the start when there are fewer colours than items.
            barPaint.setColor(colors[i % colors.length]);
            canvas.drawRoundRect(barRect, unitSize / 4f, unitSize / 4f, barPaint);

            labelPaint.setTypeface(Typeface.DEFAULT);
            labelPaint.setColor(textColor);
            // ascent is negative, so this baseline puts the top of the text topPadding below the
            // block's top edge.
            canvas.drawText(names[i], x + cellWidth + margin,
                    y - fm.ascent + topPadding, labelPaint);


            if (values != null && i < values.length) {
                // Example: values 0.2 and 99.8 give 0 and 100 after rounding, so they are shown as
                // "<1%" and ">99%" rather than as misleading round numbers.
                int percent = Math.round((values[i] * 100f / totalOfValues));
                String percentText;
                if (percent == 0 && values[i] > 0) {
                    percentText = "<1%";
                } else if (percent == 100 && values[i] != totalOfValues) {
                    percentText = ">99%";
                } else {
                    percentText = percent + "%";
                }

                int percentWidth = (int) valuePaint.measureText(percentText);

                // Right-aligns the percentage inside the block, sidePadding in from its right
                // edge.
                int valueX = cellWidth - sidePadding - percentWidth;
                int valueY = (int) (-fm.ascent + topPadding);
                if (blockTextColor == null) {
                    valuePaint.setColor(Color.WHITE);
                } else {
                    valuePaint.setColor(blockTextColor);
                }
                canvas.drawText(percentText, x + valueX, y + valueY, valuePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without colours or names the view falls back to the default View measurement.
        if (colors == null || names == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int count = values == null ? names.length : Math.min(values.length, names.length);
        // Ceiling division: 5 items in 2 columns give 3 rows.
        int rowCount = (count / columnCount) + (count % columnCount == 0 ? 0 : 1);

        valuePaint.setTextSize(textSize);
        labelPaint.setTextSize(textSize);
        // Uses the same typeface as draw so that measured widths match the drawn text.
        labelPaint.setTypeface(Typeface.DEFAULT);

        labelPaint.getTextBounds("Py", 0, 2, textBounds);
        final int blockHeight = textBounds.height() + topPadding * 2;

        // Spacing goes only between rows, e.g. 3 rows of 20px with 6px spacing measure 72px.
        int measuredHeight = (blockHeight + rowSpacing) * rowCount - rowSpacing;

        columnWidths = new int[columnCount];
        for (int i = 0; i < count; i++) {
            int column = i % columnCount;

            int textWidth = (int) Math.ceil(labelPaint.measureText(names[i]));
            if (textWidth > columnWidths[column]) {
                columnWidths[column] = textWidth;
            }
        }

        // Block width fits "100%" plus sidePadding on each side, and is never less than
        // minBlockWidth.
        cellWidth = (int) Math.max(
                Math.ceil(valuePaint.measureText("100%")) + sidePadding * 2, minBlockWidth);

        int measuredWidth = 0;
        for (int columnWidth : columnWidths) {
            measuredWidth += columnWidth;
        }
        // Example: labels 100 and 80, cellWidth 60, margin and spacing 54, 2 columns: 180 + 168 *
        // 2 - 54 = 462; the last column has no trailing spacing.
        measuredWidth += (cellWidth + margin + columnSpacing) * columnCount - columnSpacing;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setBackgroundLight(boolean light) {
        // Masking sets the alpha byte to 0xbf, so black becomes 0xbf000000, a partly transparent
        // text colour.
        this.textColor = (light ? Color.BLACK : Color.WHITE) & 0xbfffffff;
    }

    public void setBlockTextColor(int blockTextColor) {
        this.blockTextColor = blockTextColor;
    }

    public void setBlockWidth(int blockWidth) {
        // Only a floor; onMeasure widens blocks when the text "100%" needs more room.
        this.minBlockWidth = blockWidth;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setColumnCount(int columnCount) {
        // Clamped to at least 1, because layout divides by this count and takes it as a modulus.
        this.columnCount = Math.max(1, columnCount);
    }

    public void setColumnSpacing(int columnSpacing) {
        this.columnSpacing = columnSpacing;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setNames(String[] names) {
        this.names = names;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        // Scales an sp-style size by unitSize, so the result is in pixels.
        this.textSize = textSize * unitSize / 10f;
    }


    public void setValues(float[] values) {
        this.values = values;
        invalidate();
    }
}
