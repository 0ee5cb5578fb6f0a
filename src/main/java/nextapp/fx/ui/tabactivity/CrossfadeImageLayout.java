/*
 * Stacks an overlay drawable above a primary drawable as header content. With animations enabled
 * both are FadeImageViews and the primary fades in from 0 to 1 over one second; otherwise both are
 * center-cropped ImageViews shown at once. In both modes the overlay starts at half alpha. The
 * alpha setters act on whichever pair of views exists, while setBaseHeight only resizes the
 * animated pair. release has nothing to free.
 */
package nextapp.fx.ui.tabactivity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.core2.Preferences;
import app.ui.util.ViewUtil;

import widget.FadeImageView;

public class CrossfadeImageLayout extends FrameLayout implements HeaderContent {
    /**
     * The FadeImageView pair is set only with animations on, the fallback pair only with them off;
     * the other pair stays null.
     */
    private final FadeImageView overlayImage;
    private final FadeImageView primaryImage;
    private final ImageView fallbackPrimaryImage;
    private final ImageView fallbackOverlayImage;

    public CrossfadeImageLayout(Context context, Drawable primaryDrawable, Drawable overlayDrawable) {
        super(context);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        boolean animations = Preferences.getInstance(context).isAnimation();
        if (animations) {
            primaryImage = new FadeImageView(context);
            primaryImage.setImageDrawable(primaryDrawable);
            addView(primaryImage);

            // Added after the primary, so it draws on top.
            overlayImage = new FadeImageView(context);
            overlayImage.setImageDrawable(overlayDrawable);
            addView(overlayImage);

            fallbackPrimaryImage = null;
            fallbackOverlayImage = null;
        } else {
            fallbackPrimaryImage = new ImageView(context);
            fallbackPrimaryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            fallbackPrimaryImage.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
            fallbackPrimaryImage.setImageDrawable(primaryDrawable);
            addView(fallbackPrimaryImage);

            fallbackOverlayImage = new ImageView(context);
            fallbackOverlayImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            fallbackOverlayImage.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
            fallbackOverlayImage.setImageDrawable(overlayDrawable);
            addView(fallbackOverlayImage);

            primaryImage = null;
            overlayImage = null;
        }

        // Half alpha in either mode, so the primary shows through.
        setOverlayImageAlpha(0.5f);

        // Only the animated primary is hidden and then faded in; the fallback primary stays fully
        // opaque.
        if (primaryImage != null) {
            setImageAlpha(0f);
            fadeInPrimary();
        }
    }

    private void fadeInPrimary() {
        if (primaryImage == null) {
            return;
        }

        ValueAnimator animator = ObjectAnimator.ofFloat(primaryImage, "alpha", 0, 1f);
        animator.setDuration(1000);
        animator.start();
    }

    @Override
    public void release() {
    }

    @Override
    public void setBaseHeight(int baseHeight) {
        // Fallback views keep their match-parent layout.
        if (primaryImage == null) {
            return;
        }
        // Each view gets its own params at full width and the base height, centered in the layout.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, baseHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        primaryImage.setLayoutParams(params);
        if (overlayImage != null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, baseHeight);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            overlayImage.setLayoutParams(params);
        }
    }

    public void setImageAlpha(float alpha) {
        // Chooses whichever primary view exists and does nothing if neither does.
        ImageView imageView = primaryImage != null ? primaryImage : fallbackPrimaryImage;
        if (imageView == null) {
            return;
        }
        imageView.setAlpha(alpha);
    }

    public void setOverlayImageAlpha(float alpha) {
        ImageView imageView = overlayImage != null ? overlayImage : fallbackOverlayImage;
        if (imageView == null) {
            return;
        }
        imageView.setAlpha(alpha);
    }
}
