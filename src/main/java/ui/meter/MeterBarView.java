/*
 * Draws a horizontal bar for a value on a 0 to 1000 scale: a one-pixel border, a translucent
 * trough inside it, and a fill whose width is proportional to the value. Height comes from
 * setHeightDimension, 8 sp by default, whatever the parent asks; width follows the measure spec
 * with 50 sp as cap or fallback.
 */
package ui.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MeterBarView extends View {
    private final ShapeDrawable background;
    private final ShapeDrawable foreground;
    private final ShapeDrawable border;
    private int height;
    private int value = 0;

    public MeterBarView(Context context) {
        this(context, null);
    }

    public MeterBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs before the drawables exist; it needs only the context's display metrics.
        setHeightDimension(TypedValue.COMPLEX_UNIT_SP, 8f);
        background = new ShapeDrawable(new RectShape());
        background.getPaint().setColor(0x7F000000);
        foreground = new ShapeDrawable(new RectShape());
        foreground.getPaint().setColor(0xFF4FAF4F);
        border = new ShapeDrawable(new RectShape());
        border.getPaint().setColor(0xFF6FAF6F);
    }

    public void setHeightDimension(int unit, float dimension) {
        // Takes effect at the next measure pass; no layout is requested here.
        height = (int) TypedValue.applyDimension(unit, dimension, getContext().getResources().getDisplayMetrics());
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        border.setBounds(0, 0, width, height);
        border.draw(canvas);

        // Drawn one pixel inside the border, so the border shows only as a one-pixel frame.
        background.setBounds(1, 1, width - 1, height - 1);
        background.draw(canvas);

        // Width 202 and value 500 give a right edge of 1 + 200*500/1000 = 101; value 0 gives an
        // empty fill at x 1.
        int dw = 1 + (width - 2) * value / 1000;
        foreground.setBounds(1, 1, dw, height - 1);
        foreground.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;

        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                width = Math.min(MeasureSpec.getSize(widthMeasureSpec), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources().getDisplayMetrics()));
                break;
            default:
                width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources().getDisplayMetrics());
                break;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * An int overload distinct from View.setBackground(Drawable); it recolors the trough, not the
     * view's own background.
     */
    public void setBackground(int color) {
        background.getPaint().setColor(color);
        invalidate();
    }

    public void setBorder(int color) {
        border.getPaint().setColor(color);
        invalidate();
    }

    public void setForeground(int color) {
        foreground.getPaint().setColor(color);
        invalidate();
    }

    public void setValue(int value) {
        if (this.value == value) {
            return;
        }

        this.value = value;
        invalidate();
    }
}
