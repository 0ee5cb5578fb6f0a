/*
 * Draws a logo band made of three squares (front, middle, back), a pair of corner images at the
 * bottom right, and a bottom stripe painted in the window background colour. The stripe cuts a
 * slanted notch at two-thirds of the width. The squares are placed relative to the view height and
 * are rotated and raised on Z according to an animation state. When the window background is
 * translucent, the squares sit in a ClippedFrame that fills and clips to the same notched outline.
 * setColor tints the squares in steps toward white and moves the colour's alpha onto the
 * container.
 */
package nextapp.fx.ui.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.drawable.ColorUtil;
import app.res.DrawableIds;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

public class AnimatedLogoView extends FrameLayout {

    /**
     * The outline is the full rect with the part right of about two-thirds of the width raised by
     * one unit, joined by a diagonal. With w=300, u=30 and h=120, the corners run (300,90),
     * (215,90), (185,120), (0,120).
     */
    private class ClippedFrame extends FrameLayout {
        private final Path clipPath = new Path();
        private final Paint fillPaint = new Paint();
        private int fillColor;

        public ClippedFrame(Context context) {
            super(context);
            // FrameLayout skips onDraw by default, and the fill and clip happen there.
            setWillNotDraw(false);
        }

        @Override
        public void setBackgroundColor(int color) {
            this.fillColor = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();

            clipPath.reset();
            clipPath.moveTo(0, 0);
            clipPath.lineTo(width, 0);
            clipPath.lineTo(width, height - unit);
            clipPath.lineTo(((width * 2f) / 3f) + (unit / 2f), height - unit);
            clipPath.lineTo(((width * 2f) / 3f) - (unit / 2f), height);
            clipPath.lineTo(0, height);

            if (fillColor != 0) {
                fillPaint.setColor(fillColor);
                canvas.drawPath(clipPath, fillPaint);
            }

            // The clip is applied after the fill, so the drawing that follows stays inside the
            // same outline.
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
        }
    }

    private class ShapeSet {
        private final View backView;
        private final View frontView;
        private final View middleView;

        /**
         * Adds the three squares to the container in this order; their stacking is also shaped by
         * the Z translations set later.
         */
        private ShapeSet(Context context) {
            frontView = new View(context);
            container.addView(frontView);
            middleView = new View(context);
            container.addView(middleView);
            backView = new View(context);
            container.addView(backView);
        }
    }

    private class StripeView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint();

        private StripeView(Context context) {
            super(context);
        }

        private void setStripeColor(int stripeColor) {
            paint.setColor(stripeColor);
            invalidate();
        }

        /**
         * Builds the notch shape cut from ClippedFrame: a quadrilateral from (2w/3 + u/2, 0)
         * across to the right edge and back down to (2w/3 - u/2, h). Because its height is one
         * unit, it exactly fills the raised area.
         */
        private void updatePath() {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            path.reset();
            path.moveTo(((width * 2f) / 3f) + (unit / 2f), 0);
            path.lineTo(width, 0);
            path.lineTo(width, height);
            path.lineTo(((width * 2f) / 3f) - (unit / 2f), height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is forced to one unit whatever the spec asks, and the path is rebuilt because
            // it depends on the measured width.
            setMeasuredDimension(width, unit);
            updatePath();
        }
    }

    private final FrameLayout container;
    private final ImageView cornerImage;
    /**
     * One base size. It sets the notch depth, the stripe height and the corner images' bottom
     * margin, so all of them line up.
     */
    final int unit;
    private final ShapeSet shapes;
    private final StripeView stripe;
    /**
     * Chooses the reduced transform in setAnimationState. It starts true and changes only in
     * setColor; the constructor's local of the same name does not touch it.
     */
    private boolean translucent = true;

    public AnimatedLogoView(Context context) {
        this(context, null);
    }

    @SuppressLint("RtlHardcoded")
    public AnimatedLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ThemeBuilder dimens = ThemeBuilder.from(context);
        unit = dimens.baseSize;
        int cornerHeight = unit * 3;

        int backgroundColor = dimens.windowBackgroundColor();

        // Any alpha byte below 0xFF counts as translucent; for example 0x80FFFFFF has alpha 0x80.
        boolean translucent = (backgroundColor & 0xFF000000) != 0xFF000000;

        if (translucent) {
            container = new ClippedFrame(context);
        } else {
            container = new FrameLayout(context);
        }
        addView(container);

        cornerImage = new ImageView(context);
        FrameLayout.LayoutParams layoutParams = ViewUtil.frameLayoutParams(false, false);
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.bottomMargin = unit;
        cornerImage.setLayoutParams(layoutParams);
        cornerImage.setImageResource(DrawableIds.logoCorner);
        cornerImage.setAdjustViewBounds(true);
        cornerImage.setMaxHeight(cornerHeight);

        ImageView cornerBlackImage = new ImageView(context);
        cornerBlackImage.setImageResource(DrawableIds.logoCornerBlack);
        cornerBlackImage.setAdjustViewBounds(true);
        cornerBlackImage.setMaxHeight(cornerHeight);
        layoutParams = ViewUtil.frameLayoutParams(false, false);
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.bottomMargin = unit;
        cornerBlackImage.setLayoutParams(layoutParams);

        shapes = new ShapeSet(context);
        // Uses the translucent field, which is still true here, so the initial pose comes from the
        // reduced transform at full state.
        setAnimationState(1);

        addView(cornerImage);
        addView(cornerBlackImage);

        stripe = new StripeView(context);
        layoutParams = ViewUtil.frameLayoutParams(true, false);
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        stripe.setLayoutParams(layoutParams);
        // Painting the stripe in the window colour makes the notch read as cut out of the band.
        stripe.setStripeColor(backgroundColor);
        addView(stripe);
    }

    private void layoutShapes() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Each square is twice the view height on a side. With height 100, integer division places
        // front at (w/2-113, 60), middle at (w/2-16, 25) and back at (w/2+49, -50).
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(height * 2, height * 2);
        layoutParams.leftMargin = width / 2 + height * -1130 / 1000;
        layoutParams.topMargin = height * 600 / 1000;
        shapes.frontView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(height * 2, height * 2);
        layoutParams.leftMargin = width / 2 + height * -166 / 1000;
        layoutParams.topMargin = height * 250 / 1000;
        shapes.middleView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(height * 2, height * 2);
        layoutParams.leftMargin = width / 2 + height * 498 / 1000;
        layoutParams.topMargin = height * -500 / 1000;
        shapes.backView.setLayoutParams(layoutParams);
    }

    private void setAnimationAdvancedLayout(float state) {
        // The input is clamped to 0..1 and then mapped as 2s-1 floored at 0, so the first half of
        // the range holds still. The result is scaled into 0.2..1. For s=0.75: 0.5, then 0.6,
        // giving a 27° rotation, Z values 3.8, 6.8 and 9.8, and corner alpha 0.3.
        state = Math.max(0, state);
        state = Math.min(1, state);

        state *= 2;
        state -= 1;
        state = Math.max(0, state);

        state *= 0.8f;
        state += 0.2f;

        shapes.frontView.setRotation(45.0f * state);
        shapes.middleView.setRotation(45.0f * state);
        shapes.backView.setRotation(45.0f * state);

        shapes.frontView.setRotationX(3.0f * state);
        shapes.middleView.setRotationX(3.0f * state);
        shapes.backView.setRotationX(3.0f * state);

        shapes.frontView.setRotationY(3.0f * state);
        shapes.middleView.setRotationY(3.0f * state);
        shapes.backView.setRotationY(3.0f * state);

        shapes.frontView.setTranslationZ(2.0f + 3.0f * state);
        shapes.middleView.setTranslationZ(2.0f + 8.0f * state);
        shapes.backView.setTranslationZ(2.0f + 13.0f * state);

        if (cornerImage != null) {
            cornerImage.setAlpha(0.5f * state);
        }
    }

    /**
     * Same mapping as the opaque variant, but without the X and Y tilt.
     */
    private void setAnimationAdvancedLayoutTranslucent(float state) {
        state = Math.max(0, state);
        state = Math.min(1, state);

        state *= 2;
        state -= 1;
        state = Math.max(0, state);

        state *= 0.8f;
        state += 0.2f;

        shapes.frontView.setRotation(45.0f * state);
        shapes.middleView.setRotation(45.0f * state);
        shapes.backView.setRotation(45.0f * state);

        shapes.frontView.setTranslationZ(2.0f + 3.0f * state);
        shapes.middleView.setTranslationZ(2.0f + 8.0f * state);
        shapes.backView.setTranslationZ(2.0f + 13.0f * state);

        if (cornerImage != null) {
            cornerImage.setAlpha(0.5f * state);
        }
    }

    private void setColorAdvancedLayout(int color) {
        // The squares are drawn opaque, 10%, 20% and 30% of the way toward white. The colour's own
        // alpha goes to the whole container instead: 0x80 gives about 0.502.
        int opaqueColor = 0xFF000000 | color;
        shapes.frontView.setBackgroundColor(ColorUtil.interpolate(opaqueColor, 0xFFFFFFFF, 0.1f, true));
        shapes.middleView.setBackgroundColor(ColorUtil.interpolate(opaqueColor, 0xFFFFFFFF, 0.2f, true));
        shapes.backView.setBackgroundColor(ColorUtil.interpolate(opaqueColor, 0xFFFFFFFF, 0.3f, true));
        container.setAlpha((color >>> 24) / 255f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shapes are laid out after super, so the measured size is known. The stripe is asked to
        // remeasure because its path follows the width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        layoutShapes();
        stripe.requestLayout();
    }

    public void setAnimationState(float state) {
        if (translucent) {
            setAnimationAdvancedLayoutTranslucent(state);
        } else {
            setAnimationAdvancedLayout(state);
        }
    }

    public void setColor(int color) {
        // Only affects the next setAnimationState call; the transforms already applied are not
        // redone.
        this.translucent = (color & 0xFF000000) != 0xFF000000;
        container.setBackgroundColor(color);
        setColorAdvancedLayout(color);
    }
}
