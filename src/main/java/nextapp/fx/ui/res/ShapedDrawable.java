/*
 * Draws a base drawable fitted to the base's own aspect ratio inside the bounds, with an optional
 * two-tone outline shape behind it and optional overlay and badge drawables on top. Each draw
 * recomputes the fitted rectangle and the inset from the current bounds. It then rebuilds the fill
 * and stroke paths into reused fields and paints both halves before drawing the child drawables.
 * Alpha set here reaches the base and the badge but not the overlay, and a color filter reaches
 * the base only.
 */
package nextapp.fx.ui.res;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.drawable.ColorUtil;

public class ShapedDrawable extends Drawable {
    private final Drawable baseDrawable;
    private final Drawable overlayDrawable;
    private final ShapedIcon.ShapeType shape;
    private final Paint paint = new Paint();
    /**
     * It is -1 when the base has no intrinsic size, which makes draw use the bounds unchanged.
     */
    private final float aspectRatio;
    private final int outlineColor;
    private final Drawable badgeDrawable;

    /**
     * These scratch objects are reused on every draw instead of being allocated, so draw is not
     * reentrant on one instance.
     */
    private final Rect innerBounds = new Rect();
    private final Rect halfBounds = new Rect();
    private final Path fillPath = new Path();
    private final Path strokePath = new Path();
    private final RectF tempRect = new RectF();

    private int alpha = 0xff;
    private final Rect drawBounds = new Rect();

    public ShapedDrawable(Drawable baseDrawable, Drawable overlayDrawable, Drawable badgeDrawable, int outlineColor, ShapedIcon.ShapeType shape) {
        this.baseDrawable = baseDrawable;
        this.overlayDrawable = overlayDrawable;
        this.badgeDrawable = badgeDrawable;
        this.outlineColor = outlineColor;
        this.shape = shape;
        paint.setAntiAlias(true);

        int w = baseDrawable.getIntrinsicWidth();
        int h = baseDrawable.getIntrinsicHeight();
        aspectRatio = w > 0 && h > 0 ? (float) w / h : -1;
    }

    /**
     * Splits a rounded rectangle along the diagonal between the 45° points of its top-left and
     * bottom-right corners. The fill path runs across the top and right edges, and the stroke path
     * down the left and along the bottom. Both paths are left open, and with the paint's default
     * FILL style each is closed by that diagonal chord. For example, width 96 gives diameter 24
     * and radius 12, and the width sets the corner size for both axes.
     */
    private static void buildRoundedOutline(Path fillPath, Path strokePath, Rect b, RectF temp) {
        float diameter = (b.right - b.left) / 4f;
        float radius = diameter / 2f;

        temp.set(b.left, b.top, b.left + diameter, b.top + diameter);
        fillPath.addArc(temp, -135, 45);
        fillPath.lineTo(b.right - radius, b.top);
        temp.set(b.right - diameter, b.top, b.right, b.top + diameter);
        fillPath.arcTo(temp, -90, 90);
        fillPath.lineTo(b.right, b.bottom - radius);
        temp.set(b.right - diameter, b.bottom - diameter, b.right, b.bottom);
        fillPath.arcTo(temp, 0, 45);

        temp.set(b.left, b.top, b.left + diameter, b.top + diameter);
        strokePath.addArc(temp, -135, -45);
        strokePath.lineTo(b.left, b.bottom - radius);
        temp.set(b.left, b.bottom - diameter, b.left + diameter, b.bottom);
        strokePath.arcTo(temp, 180, -90);
        strokePath.lineTo(b.right - radius, b.bottom);
        temp.set(b.right - diameter, b.bottom - diameter, b.right, b.bottom);
        strokePath.arcTo(temp, 90, -45);
    }

    @Override
    public void draw(Canvas canvas) {
        // The save is paired with the restore at the end of draw under the same test, so both
        // checks must stay identical.
        if (shape != ShapedIcon.ShapeType.NONE) {
            canvas.save();
        }

        // Fit the drawing area to the base drawable's aspect ratio, centered within the bounds.
        Rect bounds = getBounds();
        float targetRatio = (float) bounds.width() / (float) bounds.height();
        // For example, bounds of 100x50 with aspect 1.0 give target 2, so the height stays 50, the
        // center is x=50 and the left and right become 25 and 75. bounds.height()/2 is integer
        // division, so an odd height loses half a pixel.
        if (aspectRatio <= 0 || Math.abs(targetRatio - aspectRatio) < 0.001f) {
            drawBounds.set(bounds);
        } else if (targetRatio > aspectRatio) {
            drawBounds.top = bounds.top;
            drawBounds.bottom = bounds.bottom;
            float center = ((bounds.right - bounds.left) / 2f) + bounds.left;
            drawBounds.left = (int) (center - (bounds.height() / 2 * aspectRatio));
            drawBounds.right = (int) (center + (bounds.height() / 2 * aspectRatio));
        } else {
            drawBounds.left = bounds.left;
            drawBounds.right = bounds.right;
            float center = ((bounds.bottom - bounds.top) / 2f) + bounds.top;
            drawBounds.top = (int) (center - (bounds.width() / 2 / aspectRatio));
            drawBounds.bottom = (int) (center + (bounds.width() / 2 / aspectRatio));
        }

        float insetDim;
        // The inset scales with the fitted width and applies equally to all four sides. Width 96
        // gives 8 for CIRCLE, 10 for the other shapes and 0 for NONE.
        switch (shape) {
            case NONE:
                insetDim = 0;
                break;
            case CIRCLE:
                insetDim = 0.083333336f * (drawBounds.right - drawBounds.left);
                break;
            default:
                insetDim = 0.104166664f * (drawBounds.right - drawBounds.left);
                break;
        }
        innerBounds.left = drawBounds.left + (int) insetDim;
        innerBounds.right = drawBounds.right - (int) insetDim;
        innerBounds.top = drawBounds.top + (int) insetDim;
        innerBounds.bottom = drawBounds.bottom - (int) insetDim;

        // An outlineColor of 0 turns the outline off entirely.
        if (outlineColor != 0) {
            fillPath.rewind();
            strokePath.rewind();
            switch (shape) {
                case CIRCLE: {
                    tempRect.set(innerBounds);
                    // Sweeping +180 from -135 covers the upper-right half, and -180 covers the
                    // lower-left half, giving the same diagonal split as the rounded case.
                    fillPath.addArc(tempRect, -135, 180);
                    strokePath.addArc(tempRect, -135, -180);
                }
                break;
                case ROUND_RECT: {
                    buildRoundedOutline(fillPath, strokePath, innerBounds, tempRect);
                }
                break;
                case MIXED: {
                    // MIXED puts a rounded square in the top-left quarter and a split circle in
                    // the bottom-right quarter, both added to the same two paths.
                    halfBounds.set(innerBounds.left, innerBounds.top, innerBounds.right - ((innerBounds.right - innerBounds.left) / 2),  innerBounds.bottom - ((innerBounds.bottom - innerBounds.top) / 2));
                    buildRoundedOutline(fillPath, strokePath, halfBounds, tempRect);

                    tempRect.set(innerBounds.left + ((innerBounds.right - innerBounds.left) / 2f), innerBounds.top + ((innerBounds.bottom - innerBounds.top) / 2f), innerBounds.right, innerBounds.bottom);
                    fillPath.addArc(tempRect, -135, 180);
                    strokePath.addArc(tempRect, -135, -180);
                }
                break;
                case RECT:
                default: {
                    // Each triangle closes along the top-left to bottom-right diagonal, which
                    // matches the split of the other shapes.
                    fillPath.moveTo(innerBounds.left, innerBounds.top);
                    fillPath.lineTo(innerBounds.right, innerBounds.top);
                    fillPath.lineTo(innerBounds.right, innerBounds.bottom);
                    fillPath.close();

                    strokePath.moveTo(innerBounds.left, innerBounds.top);
                    strokePath.lineTo(innerBounds.left, innerBounds.bottom);
                    strokePath.lineTo(innerBounds.right, innerBounds.bottom);
                    strokePath.close();
                }
                break;
            }

            // The fill half uses outlineColor passed through ColorUtil.interpolate with black at
            // 0.08, and the stroke half uses the color unchanged.
            paint.setColor(ColorUtil.interpolate(outlineColor, Color.BLACK, 0.08f, false));
            paint.setAntiAlias(true);
            canvas.drawPath(fillPath, paint);

            paint.setColor(outlineColor);
            paint.setAntiAlias(true);
            canvas.drawPath(strokePath, paint);
        }

        // The base is drawn after the outline so it sits on top.
        baseDrawable.setBounds(drawBounds);
        baseDrawable.setAlpha(alpha);
        baseDrawable.draw(canvas);

        if (overlayDrawable != null) {
            // The overlay never receives this drawable's alpha.
            overlayDrawable.setBounds(drawBounds);
            overlayDrawable.draw(canvas);
        }

        if (badgeDrawable != null) {
            badgeDrawable.setBounds(drawBounds);
            badgeDrawable.setAlpha(alpha);
            badgeDrawable.draw(canvas);
        }

        if (shape != ShapedIcon.ShapeType.NONE) {
            canvas.restore();
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return baseDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return baseDrawable.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public Drawable mutate() {
        // Returns a new wrapper that shares the same child drawables, and its alpha starts again
        // at 0xff.
        return new ShapedDrawable(baseDrawable, overlayDrawable, badgeDrawable, outlineColor, shape);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the base is filtered; the outline paint and the overlay and badge drawables keep
        // their colors.
        baseDrawable.setColorFilter(colorFilter);
    }
}
