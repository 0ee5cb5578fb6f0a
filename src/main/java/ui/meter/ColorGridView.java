/*
 * Draws a fixed-size square grid of divisions by divisions cells that fills from the bottom-left,
 * row by row upward, as value rises from 0 to 1000. Cell colors run from colorLow at the first
 * cell to colorHigh at the last, and unfilled cells get reduced alpha. Its measured size is the
 * grid size plus padding.
 */
package ui.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import app.drawable.ColorUtil;
import app.ui.util.ViewUtil;

public class ColorGridView extends View {
    private final ShapeDrawable cellDrawable;
    private int colorHigh = 0xFFFFAAAA;
    private int colorLow = 0xFFAAFFAA;
    private final int gap;
    private int size;
    private int value = 0;
    private int divisions = 3;

    public ColorGridView(Context context) {
        this(context, null);
    }

    public ColorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        size = ViewUtil.spToPx(context, 48);
        // Half of 1 sp, but at least one pixel.
        gap = Math.max(1, ViewUtil.spToPx(context, 1) / 2);

        cellDrawable = new ShapeDrawable(new RectShape());
        // A twelfth of the initial size; setSize does not change it.
        setPadding(size / 12, size / 12, size / 12, size / 12);
    }

    public int getValue() {
        return value;
    }

    // canvas size is the fixed square size we're using.
    @Override
    protected void onDraw(Canvas canvas) {
        int canvasSize = size;
        // Integer division can leave a remainder, which cropBorder splits to center the cells:
        // size 100, gap 1 and 3 divisions give cells of 32, an effective 98 and a border of 1.
        int cellSize = (canvasSize - (divisions - 1) * gap) / divisions;
        int effectiveSize = cellSize * divisions + gap * (divisions - 1);
        int cropBorder = (canvasSize - effectiveSize) / 2;

        // Lit cell count: value 0 lights none, otherwise 1 plus a share of the rest, so 3
        // divisions with value 500 give 1 + 8*500/1000 = 5, and value 1000 lights all 9.
        int level = value == 0 ? 0 : 1 + (divisions * divisions - 1) * value / 1000;
        int total = divisions * divisions - 1;

        int top = getPaddingTop();
        int left = getPaddingLeft();

        for (int i = 0; i < divisions; i++) {
            for (int j = 0; j < divisions; j++) {
                // Row 0 is the top, so the bottom row gets indices 0 to divisions-1 and filling
                // starts there.
                int index = (divisions - i - 1) * divisions + j;
                float ratio = index / (float) total;

                int color = ColorUtil.interpolate(colorLow, colorHigh, ratio, true);
                if (index >= level) {
                    color = ColorUtil.scaleAlpha(color, 64);
                }

                cellDrawable.getPaint().setColor(color);
                int cellLeft = left + cropBorder + (cellSize + gap) * j;
                int cellTop = top + cropBorder + (cellSize + gap) * i;
                // Last cells stretch to the far edge of the grid square.
                int cellRight = j == divisions - 1 ? left + canvasSize : cellLeft + cellSize;
                int cellBottom = i == divisions - 1 ? top + canvasSize : cellTop + cellSize;
                cellDrawable.setBounds(cellLeft, cellTop, cellRight, cellBottom);
                cellDrawable.draw(canvas);
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(size + paddingHorizontal, size + paddingVertical);
    }

    /**
     * Color setters do not invalidate; the change shows at the next redraw.
     */
    public void setColorHigh(int colorHigh) {
        this.colorHigh = colorHigh;
    }

    public void setColorLow(int colorLow) {
        this.colorLow = colorLow;
    }

    public void setDivisions(int divisions) {
        // Values below 2 are ignored, since one division would make total zero and the color ratio
        // divide by zero.
        if (this.divisions == divisions || divisions < 2) {
            return;
        }

        this.divisions = divisions;
        invalidate();
    }

    public void setSize(int size) {
        if (this.size == size) {
            return;
        }

        this.size = size;
        invalidate();
    }

    public void setValue(int updateValue) {
        if (this.value == updateValue) {
            return;
        }

        this.value = updateValue;
        invalidate();
    }
}
