/*
 * Keeps an Animatable drawable running only while the view is attached and not paused: attaching
 * and setImageDrawable start it, detaching and pauseAnimation stop it, and the paused flag decides
 * whether a later attach or a new drawable may start it again.
 */
package animation;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An image view that runs its drawable's animation (when the drawable is Animatable) while
 * attached, and can pause and resume it.
 */
public class AnimatedImageView extends ImageView {

    /**
     * Survives detaching, so an animation that was paused stays stopped when the view is attached
     * again.
     */
    private boolean paused = false;

    public AnimatedImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void pauseAnimation() {
        paused = true;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }

    public void resumeAnimation() {
        paused = false;
        Drawable drawable = getDrawable();
        // A detached view is not started here; onAttachedToWindow starts it later.
        if (drawable instanceof Animatable && isAttachedToWindow()) {
            ((Animatable) drawable).start();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (!paused && drawable instanceof Animatable && isAttachedToWindow()) {
            ((Animatable) drawable).start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!paused) {
            resumeAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Drawable drawable = getDrawable();
        // Paused is left as it was, so attaching again restarts the animation unless it was
        // paused.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
        super.onDetachedFromWindow();
    }
}
