/*
 * Paints a stack of overlapping colored rectangles, each with a translucent black shadow, as a
 * view background. All geometry comes from fractional settings scaled by one base length, which
 * onDraw takes from baseDimension or, when that is zero or less, from the smaller side of the
 * canvas clip bounds. Each setter stores its value and calls invalidate so the next onDraw uses
 * it. setViewColors must be called before the first draw, since onDraw reads viewColors.length.
 */
package nextapp.maui.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

public class StackBackgroundView extends View {
    /**
     * Pixel length that the fractional origin, spacing and shadow values are multiplied by; zero
     * or less means the smaller clip side is used instead.
     */
    private int baseDimension;

    private int[] viewColors;

    private Paint paint;

    /**
     * Fractions of the base length, not pixels.
     */
    private float originX, originY;

    /**
     * Fractions of the base length, turned by each rectangle's angle before use.
     */
    private float shadowX, shadowY;

    private float spacingX;

    private float spacingY;

    /**
     * In degrees; onDraw converts it to radians for its trigonometry.
     */
    private float baseAngle;

    /**
     * In degrees, added once more for each rectangle after the first.
     */
    private float incrementAngle;

    private Rect clipBounds;

    /**
     * Defaults place the stack a tenth of the base length in from the clip corner, step each
     * rectangle by a twentieth, offset shadows by 0.25 and 0.3 of the base length, and apply no
     * rotation.
     */
    public StackBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        setShadow(0.25f, 0.3f);
        spacingX = 0.05f;
        spacingY = 0.05f;
        originX = 0.1f;
        originY = 0.1f;
        baseAngle = 0f;
        incrementAngle = 0f;

        clipBounds = new Rect(); // Reducing GC by creating Rect outside of onDraw();
    }

    public float getBaseAngle() {
        return baseAngle;
    }
    
    public int getBaseDimension() {
        return baseDimension;
    }

    public float getIncrementAngle() {
        return incrementAngle;
    }

    public float getOriginX() {
        return originX;
    }

    public float getOriginY() {
        return originY;
    }

    public float getSpacingX() {
        return spacingX;
    }

    public float getSpacingY() {
        return spacingY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(clipBounds);
        float baseDimensionActual;
        if (baseDimension <= 0) {
            // Example: a 200 by 400 clip gives 200, so origin 0.1 puts the first rectangle 20 px
            // in and spacing 0.05 steps 10 px per rectangle.
            baseDimensionActual = Math.min(clipBounds.width(), clipBounds.height());
        } else {
            baseDimensionActual = baseDimension;
        }
        // Degrees to radians.
        float baseAngleRad = baseAngle * 0.0174532925f;
        double initialX = clipBounds.left + originX * baseDimensionActual;
        double initialY = clipBounds.top + originY * baseDimensionActual;

        double spacingXActual = spacingX * baseDimensionActual;
        double spacingYActual = spacingY * baseDimensionActual;
        // The start point mixes initialX and initialY by the sine and cosine of baseAngle; at
        // angle 0 it is exactly (initialX, initialY).
        float viewStartX = (float) (Math.cos(baseAngleRad) * initialX + Math.sin(baseAngleRad) * initialY);
        float viewStartY = (float) (Math.sin(baseAngleRad) * initialX + Math.cos(baseAngleRad) * initialY);
        
        int canvasSaveCount = canvas.save();
        // The canvas turns by baseAngle about the clip's center, and inside the loop each
        // rectangle after the first adds incrementAngle about the current origin, so rectangle i
        // ends up turned by baseAngle plus i times incrementAngle. The save count taken above lets
        // restoreToCount undo all of these together.
        canvas.rotate(baseAngle, (float) clipBounds.width() / 2, (float) clipBounds.height() / 2);
        for (int i = 0; i < viewColors.length; ++i) {
            double angle = i * incrementAngle * 0.0174532925f + baseAngleRad;
            // Shadow offset in pixels for rectangle i; with base 200, shadow 0.25 and 0.3 and both
            // angles 0, it is (50, 60).
            float viewShadowX = (float) (baseDimensionActual * Math.cos(angle) * shadowX + baseDimensionActual * Math.sin(angle) * shadowY);
            float viewShadowY = (float) (baseDimensionActual * Math.sin(angle) * shadowX + baseDimensionActual * Math.cos(angle) * shadowY);
            if (i != 0 && incrementAngle != 0) {
                canvas.rotate(incrementAngle);
            }
            // The shadow is drawn first so the colored rectangle covers it and only its offset
            // edge shows; 0x1f000000 is black with alpha 0x1f.
            paint.setColor(0x1f000000);
            canvas.drawRect(viewStartX + i * (float) spacingXActual + viewShadowX, viewStartY + i * (float) spacingYActual + viewShadowY,
                    viewStartX + i * (float) spacingXActual + clipBounds.width() + viewShadowX, 
                    viewStartY + i * (float) spacingYActual + clipBounds.height() * 3 + viewShadowY, paint);
            // Colors are taken in reverse: with three colors, i = 0 uses index 2 and i = 2 uses
            // index 0, so viewColors[0] is drawn last and sits on top.
            paint.setColor(viewColors[(viewColors.length - i - 1) % viewColors.length]);

            // Each rectangle is the clip width wide and three clip heights tall, shifted i spacing
            // steps from the start point.
            canvas.drawRect(viewStartX + i * (float) spacingXActual, viewStartY + i * (float) spacingYActual, viewStartX + i
                    * (float) spacingXActual + clipBounds.width(), viewStartY + i * (float) spacingYActual + clipBounds.height() * 3, paint);
        }
        canvas.restoreToCount(canvasSaveCount);
    }

    @Keep
    public void setBaseAngle(float baseAngle) {
        this.baseAngle = baseAngle;
        invalidate();
    }

    public void setBaseDimension(int baseDimension) {
        this.baseDimension = baseDimension;
        invalidate();
    }
    
    @Keep
    public void setIncrementAngle(float incrementAngle) {
        this.incrementAngle = incrementAngle;
        invalidate();
    }

    @Keep
    public void setOrigin(float originX, float originY) {
        this.originX = originX;
        this.originY = originY;
        invalidate();
    }

    @Keep
    public void setOriginX(float originX) {
        this.originX = originX;
        invalidate();
    }

    @Keep
    public void setOriginY(float originY) {
        this.originY = originY;
        invalidate();
    }

    @Keep
    public void setShadow(float shadowX, float shadowY) {
        this.shadowX = shadowX;
        this.shadowY = shadowY;
        invalidate();
    }

    @Keep
    public void setSpacing(float spacingX, float spacingY) {
        this.spacingX = spacingX;
        this.spacingY = spacingY;
        invalidate();
    }
    
    @Keep
    public void setSpacingX(float spacingX) {
        this.spacingX = spacingX;
        invalidate();
    }

    @Keep
    public void setSpacingY(float spacingY) {
        this.spacingY = spacingY;
        invalidate();
    }

    @Keep
    public void setViewColors(int[] viewColors) {
        this.viewColors = viewColors;
        invalidate();
    }    
}
