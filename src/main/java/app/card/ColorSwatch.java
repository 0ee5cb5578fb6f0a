/*
 * Draws a circular colour swatch with a drop shadow, an optional second colour over its top half,
 * an optional icon clipped to the circle, and outer rings for the focused and checked states. Each
 * setter stores its value and invalidates; setSize also requests layout, because onMeasure derives
 * the square side from size and the stroke width. onDraw and onMeasure use the same offsets, so
 * the rings drawn outside the circle stay inside the measured square.
 */
package app.card;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import app.ui.util.ViewUtil;

public class ColorSwatch extends View {
    private int color = Color.WHITE;
    /**
     * Diameter of the circle in pixels. It defaults to 50dp and drives both drawing and
     * measurement.
     */
    private int size;
    private int selectionColor = Color.BLUE;
    /**
     * Width of the focus and checked rings, defaulting to 3dp. The thin outline around the circle
     * uses a third of it.
     */
    private int strokeWidth;
    private int halfStrokeWidth;
    private int strokeColor = Color.WHITE;
    private Drawable icon;
    private final Paint paint;
    private boolean checked = false;
    private float iconSizeRatio = 0.5f;
    /**
     * Zero means there is no second colour; any non-zero ARGB value paints the top half of the
     * circle.
     */
    private int secondaryColor = 0;
    
    private final OvalShape shape = new OvalShape();
    private final ShapeDrawable shapeDrawable = new ShapeDrawable();
    private final Path clipPath = new Path();
    
    public ColorSwatch(Context context) {
        this(context, null);
    }
    
    public ColorSwatch(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setFocusable(true);
        // Software rendering lets the shadow layer set on the oval's paint take effect, since
        // hardware-accelerated canvases ignore shadow layers on shape drawing on older platform
        // levels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        size = ViewUtil.dpToPxInt(context, 50);
        
        strokeWidth = ViewUtil.dpToPxInt(context, 3);
        halfStrokeWidth = strokeWidth / 2;
        
        paint = new Paint();
        paint.setAntiAlias(true);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        boolean hasFocus = false;
        // Focus is read from the drawable state. Inside an OptionView this state comes from the
        // parent, because the parent's state is duplicated onto the swatch.
        for (int s : getDrawableState()) {
            if (s == android.R.attr.state_focused) {
                hasFocus = true;
                break;
            }
        }
        
        shapeDrawable.setShape(shape);
        // The circle is inset by one and a half stroke widths so the rings fit around it. With
        // strokeWidth 9 and size 150, x = 4 + 9 = 13, the oval spans 13..163, and center below is
        // 88.
        int x = halfStrokeWidth + strokeWidth;
        int y = halfStrokeWidth + strokeWidth;
        shapeDrawable.setBounds(x, y, x + size, y + size);
        
        shapeDrawable.getPaint().setColor(color);

        Paint shadowPaint = shapeDrawable.getPaint();
        // The shadow is set again on every draw because the secondary pass below clears it on this
        // same paint.
        shadowPaint.setShadowLayer(size * 0.1f, size * 0.02f, size * 0.02f, 0x3f000000);
        
        shapeDrawable.draw(canvas);
        
        if (secondaryColor != 0) {
            canvas.save();
            // Clipping to the upper half and redrawing the oval without a shadow leaves the top in
            // secondaryColor and the bottom in color.
            canvas.clipRect(x, y, x + size, y + size / 2);
            shapeDrawable.getPaint().setColor(secondaryColor);
            shapeDrawable.getPaint().clearShadowLayer();
            shapeDrawable.draw(canvas);
            canvas.restore();
        }
        
        int center = halfStrokeWidth + strokeWidth + size / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth / 3f);
        canvas.drawCircle(center, center, size / 2f, paint);
        
        if (icon != null) {
            try {
                canvas.save();
                clipPath.reset();
                clipPath.addCircle(x + size / 2f, y + size / 2f, size / 2f, Path.Direction.CW);
                // The icon bounds use x for both axes, which holds because x equals y. With size
                // 150, x 13 and ratio 0.5, the icon spans 50..125, a 75px square centred on 88.
                int l = (int) (x + size * (0.5f - iconSizeRatio / 2f));
                int t = (int) (x + size * (0.5f + iconSizeRatio / 2f));
                canvas.clipPath(clipPath);
                icon.setBounds(l, l, t, t);
                icon.draw(canvas);
                
                // This edge is drawn while the circular clip is still active, so only the inner
                // half of the 2px edge, in the main colour, shows around the icon.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                paint.setStrokeWidth(2);
                canvas.drawPath(clipPath, paint);
            }
            finally {
                // The finally block restores the canvas, so the circular clip never reaches the
                // rings drawn after it, even if drawing the icon throws.
                canvas.restore();
            }
        }
        
        if (hasFocus) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(selectionColor);
            // A radius of size/2 + strokeWidth/2 puts the focus ring just outside the circle. For
            // example, a radius of 79.5 with stroke 9 covers 75..84.
            canvas.drawCircle(center, center, size / 2f + strokeWidth / 2f, paint);
        }
        if (checked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(selectionColor);
            // The checked ring sits further out by halfStrokeWidth and partly overlaps the focus
            // ring. A radius of 83.5 with stroke 9 covers 79..88, which reaches the left edge at
            // 88 - 88 = 0.
            canvas.drawCircle(center, center, size / 2f + halfStrokeWidth + strokeWidth / 2f, paint);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. The side is size plus the inset plus either 12% of size
        // or the inset, whichever is larger. With size 150 and stroke 9 that is max(18, 13) = 18,
        // so 150 + 13 + 18 = 181, which leaves room for the checked ring's outer edge at 176.
        int extraPadding = Math.max((int) (size * 0.120000005f), halfStrokeWidth + strokeWidth);
        int s = size + halfStrokeWidth + strokeWidth + extraPadding;
        setMeasuredDimension(s, s);
    }
    
    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }
    
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
    
    public void setColorSecondary(int color) {
        this.secondaryColor = color;
        invalidate();
    }
    
    public void setIcon(Drawable icon) {
        this.icon = icon;
        invalidate();
    }
    
    public void setIconSizeRatio(float ratio) {
        this.iconSizeRatio = ratio;
        invalidate();
    }
    
    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
        invalidate();
    }
    
    /**
     * Only size changes the measured square, so only this setter requests layout.
     */
    public void setSize(int size) {
        this.size = size;
        invalidate();
        requestLayout();
    }
    
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }
}
