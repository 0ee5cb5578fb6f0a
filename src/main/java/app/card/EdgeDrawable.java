/*
 * Draws a solid or vertically graded strip of a fixed thickness along one side of its bounds and,
 * when a second color is given, fills a second rectangle with it. All settings live in an
 * immutable EdgeState that serves as the drawable's ConstantState, so copies made from that state
 * share it and rebuild their own Paint objects in the private constructor. Each draw call
 * recomputes the strip rectangle from the current bounds and then paints the strip and, if
 * requested, the second rectangle.
 */
package app.card;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class EdgeDrawable extends Drawable {

    /**
     * Holds every setting that is fixed at construction; newDrawable hands this same instance to
     * each copy, which is sound because all fields are final.
     */
    static final class EdgeState extends ConstantState {

        private final int size, color, secondColor;
        private final boolean gradient;
        private final Edge side;

        private EdgeState(Edge side, int size, int color, int secondColor, boolean gradient) {
            this.size = size;
            this.color = color;
            this.side = side;
            this.secondColor = secondColor;
            this.gradient = gradient;
        }

        @Override
        public int getChangingConfigurations() {
            // Returning 0 declares that no configuration change alters this state.
            return 0;
        }

        @Override
        public Drawable newDrawable() {
            return new EdgeDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new EdgeDrawable(this);
        }
    }

    private final EdgeState state;

    /**
     * fillPaint paints the strip; secondPaint is only given a color when secondColor is nonzero.
     */
    private final Paint fillPaint, secondPaint;

    /**
     * Reused across draw calls to avoid allocating a rectangle per frame.
     */
    private final Rect clipRect = new Rect(), secondRect = new Rect();

    public EdgeDrawable(Edge side, int size, int color) {
        this(side, size, color, 0, false);
    }

    public EdgeDrawable(Edge side, int size, int color, int secondColor, boolean gradient) {
        this(new EdgeState(side, size, color, secondColor, gradient));
    }

    private EdgeDrawable(EdgeState state) {
        fillPaint = new Paint();
        secondPaint = new Paint();

        this.state = state;

        if (state.gradient) {
            // The gradient runs top to bottom from y = 0 to y = size and CLAMP holds the end
            // colors beyond that, so it spans exactly a TOP strip.
            fillPaint.setShader(new LinearGradient(0, 0, 0, state.size, state.color, state.secondColor, Shader.TileMode.CLAMP));
        } else {
            fillPaint.setColor(state.color);
        }
        // A secondColor of 0 stands for "no second fill", both here and in draw.
        if (state.secondColor != 0) {
            secondPaint.setColor(state.secondColor);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // Rectangles are measured from 0 and use only bounds.right and bounds.bottom. Example:
        // RIGHT with bounds.right = 300 and size = 4 gives a strip from x = 296 to x = 300 over
        // the full height.
        switch (state.side) {
        case LEFT:
            clipRect.left = 0;
            clipRect.top = 0;
            clipRect.right = state.size;
            clipRect.bottom = bounds.bottom;
            break;
        case TOP:
            clipRect.left = 0;
            clipRect.top = 0;
            clipRect.right = bounds.right;
            clipRect.bottom = state.size;
            // Only the TOP case assigns secondRect, covering everything below the strip.
            secondRect.set(0, state.size, bounds.right, bounds.bottom);
            break;
        case RIGHT:
            clipRect.left = bounds.right - state.size;
            clipRect.top = 0;
            clipRect.right = bounds.right;
            clipRect.bottom = bounds.bottom;
            break;
        case BOTTOM:
            clipRect.left = 0;
            clipRect.top = bounds.bottom - state.size;
            clipRect.right = bounds.right;
            clipRect.bottom = bounds.bottom;
            break;
        }

        canvas.drawRect(clipRect, fillPaint);

        if (state.secondColor != 0) {
            canvas.drawRect(secondRect, secondPaint);
        }
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT is reported because the colors and gradient may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Do nothing.
    }
}
