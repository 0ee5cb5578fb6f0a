/*
 * Stacks a header background image under an optional circle-and-icon view in one frame layout. The
 * background is inserted at child index 0, and setIcon appends the circle view last, so the circle
 * draws above the background. If the animation preference is on, the background is an
 * AnimatedImageView that fades in; otherwise it is a plain center-cropped ImageView that shows at
 * once. setIcon stores the icon and the height and insets that CircleIconView reads when it draws.
 * The animating flag records pause or resume and is applied to the animated image when it is
 * created and whenever the flag changes.
 */
package nextapp.fx.ui.tabactivity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import animation.AnimatedImageView;

import app.core2.Preferences;

import app.ui.util.ViewUtil;

public class TabHeaderLayout extends FrameLayout implements HeaderContent {

    private class CircleIconView extends View {

        public CircleIconView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            getDrawingRect(drawingRect);

            if (iconDrawable == null) {
                return;
            }

            // The usable height leaves out both insets, and the width is capped to that height so
            // the circle always fits vertically.
            int height = drawingRect.height() - topInset - bottomInset;
            int width = Math.min(drawingRect.width(), height);

            int totalHeight = TabHeaderLayout.this.totalHeight - topInset - bottomInset;
            float alpha = 1;

            // With a usable full height of 100, a width below 30 draws nothing at all.
            if (width < totalHeight * .3f) {
                // Do nothing, it's too small
                return;
            }

            // Between 30% and 60% the circle stops shrinking and fades instead: the width is held
            // at 60, and a width of 45 gives an alpha of (0.45 - 0.3) / 0.3 = 0.5.
            if (width < totalHeight * .6f) {
                alpha = Math.max(0, Math.min(1, (float) ((width / (float) totalHeight) - .3f) / .3f));
                width = (int) (totalHeight * .6f);
            }

            int cx = drawingRect.left + drawingRect.width() / 2;
            int cy = topInset + height / 2;

            // The icon side is clamped so it never exceeds either intrinsic dimension, which means
            // the icon is never upscaled. Example: a 48x24 icon at width 100 and scale 0.6 gives s
            // = min(48, min(60, 24)) = 24 and destWidth = 24 * 48 / 24 = 48, so the aspect ratio
            // is kept.
            int s = (int) (width * iconScale);
            s = Math.min(iconIntrinsicWidth, Math.min(s, iconIntrinsicHeight));
            int destWidth = s * iconIntrinsicWidth / iconIntrinsicHeight;

            int alphaValue = Math.max(0, Math.min(255, (int) (alpha * 255)));
            // The alpha goes in the top byte over white RGB, so fading affects only opacity and
            // not hue.
            int color = alphaValue << 24 | 0xFFFFFF;
            circlePaint.setColor(color);
            canvas.drawCircle(cx, cy, width * circleScale / 2, circlePaint);

            // The fade alpha is applied for this one draw, then set back to opaque so the drawable
            // is not left semi-transparent afterwards.
            iconDrawable.setAlpha(alphaValue);
            iconDrawable.setBounds(cx - destWidth / 2, cy - s / 2, cx - destWidth / 2 + destWidth, cy - s / 2 + s);
            iconDrawable.draw(canvas);
            iconDrawable.setAlpha(255);
        }
    }

    private final Paint circlePaint;
    private float circleScale = .8f;
    private CircleIconView iconView;
    private Drawable iconDrawable;
    private int iconIntrinsicWidth;
    private int iconIntrinsicHeight;
    private float iconScale = .6f;
    private final Rect drawingRect = new Rect();
    private int totalHeight;
    private int topInset;
    private int bottomInset;
    private AnimatedImageView headerImage;
    private ImageView fallbackImage;
    private final boolean animationsEnabled;
    /**
     * This starts true, so an initial setAnimating(true) does nothing and a new animated image
     * runs unless it was paused earlier.
     */
    private boolean animating = true;

    public TabHeaderLayout(Context context) {
        super(context);
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        // The preference is read once, so changing it later does not switch an existing header
        // between the animated and plain image.
        animationsEnabled = Preferences.getInstance(context).isAnimation();
    }

    private void fadeInHeaderImage() {
        if (headerImage == null) {
            return;
        }

        // The image fades from fully transparent to opaque over one second.
        ObjectAnimator anim = ObjectAnimator.ofFloat(headerImage, "alpha", 0, 1);
        anim.setDuration(1000);
        anim.start();
    }

    public void refresh() {
    }

    /**
     * Stops the header animation when the header is replaced or the activity ends.
     */
    @Override
    public void release() {
        setAnimating(false);
    }

    /**
     * The drawable must be non-null. The circle view is created only on the first call and
     * appended after any existing children, so it stays above the background, which is inserted at
     * index 0.
     */
    public void setIcon(Drawable drawable, int totalHeight, int topInset, int bottomInset) {
        if (iconView == null) {
            iconView = new CircleIconView(getContext());
            addView(iconView, getChildCount());
        }

        iconDrawable = drawable.mutate();
        iconIntrinsicWidth = drawable.getIntrinsicWidth();
        iconIntrinsicHeight = drawable.getIntrinsicHeight();
        this.totalHeight = totalHeight;
        this.topInset = topInset;
        this.bottomInset = bottomInset;
    }

    public void setAnimating(boolean animating) {
        // Skipping an unchanged state avoids sending repeated pause or resume calls to the image.
        if (this.animating == animating) {
            return;
        }

        if (headerImage != null) {
            if (animating) {
                headerImage.resumeAnimation();
            } else {
                headerImage.pauseAnimation();
            }
        }

        this.animating = animating;
    }

    /**
     * This replaces only the animated image's layout with full width, the given height and
     * centered gravity; the plain fallback image keeps its match-parent layout.
     */
    @Override
    public void setBaseHeight(int baseHeight) {
        if (headerImage == null) {
            return;
        }

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, baseHeight);
        layout.gravity = Gravity.CENTER;
        headerImage.setLayoutParams(layout);
    }

    public void setCircleSize(float scale) {
        circleScale = scale;
    }

    public void setHeaderBackground(Drawable background) {
        // The current image is hidden first. The animated path then fades the new drawable in,
        // while the plain path restores full opacity immediately.
        setHeaderBackgroundAlpha(0f);

        if (animationsEnabled) {
            if (headerImage == null) {
                headerImage = new AnimatedImageView(getContext());

                // A pause requested before the image existed is carried over to the newly created
                // view.
                if (!animating) {
                    headerImage.pauseAnimation();
                }

                headerImage.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
                addView(headerImage, 0);
            }

            headerImage.setImageDrawable(background);
            fadeInHeaderImage();
        } else {
            if (fallbackImage == null) {
                fallbackImage = new ImageView(getContext());
                fallbackImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                fallbackImage.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
                addView(fallbackImage, 0);
            }

            fallbackImage.setImageDrawable(background);
            fallbackImage.setAlpha(1f);
        }
    }

    public void setHeaderBackgroundAlpha(float alpha) {
        // The animated image wins when both exist; with neither, the alpha request is ignored.
        ImageView view = headerImage != null ? headerImage : fallbackImage;

        if (view == null) {
            return;
        }

        view.setAlpha(alpha);
    }

    public void setIconSize(float scale) {
        iconScale = scale;
    }
}
