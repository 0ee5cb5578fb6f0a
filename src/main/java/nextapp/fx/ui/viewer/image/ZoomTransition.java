/*
 * Animates the viewer's image between a rectangle on screen, where the image was shown before, and
 * full view, fading the top, bottom and side views along with it. ZoomGeometry works out the
 * offset, scale and aspect ratios that map the full view onto that rectangle. transitionIn and
 * transitionOut feed them to ImageDisplay as TransitionStates driven by an "animationStep"
 * animator. They fall back to a plain fade when isWithinWindow says the rectangle is cut off, or,
 * when zooming out, the image is not fully visible. If the geometry cannot be computed, the
 * listener's onTransitionFailed is called.
 */
package nextapp.fx.ui.viewer.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.core3.IntPair;
import app.ui.layout.TransitionBounds;
import app.ui.util.ViewUtil;

class ZoomTransition {
    /**
     * Offset, scale and aspect ratios that make the full view cover the original rectangle.
     */
    private static class ZoomGeometry {
        private final int offsetX, offsetY;
        private final float rectAspect, imageAspect, scale;

        private static class GeometryException extends Exception {
            // Empty
        }

        /**
         *
         * @param view View to be scaled.
         * @param containerRect Rectangle, in absolute coordinate space, displaying the original image.
         * @param dimensions Size of the rendered View.
         */
        private ZoomGeometry(ImageDisplay view, Rect containerRect, IntPair dimensions) throws GeometryException {
            // Aspect ratio of the original rectangle; ImageDisplay crops to it at the rectangle
            // end of the zoom.
            rectAspect = (float) containerRect.width() / (float) containerRect.height();

            IntPair screen = ViewUtil.getScreenLocation(view);
            IntPair size = view.getSize();

            // No image size yet, so no geometry can be computed; callers treat the exception as a
            // failed transition.
            if (size == null) {
                throw new GeometryException();
            }

            int i1, i2;

            // Aspect ratio of the image itself, used as the crop aspect at the full-view end.
            imageAspect = (float) size.first / (float) size.second;
            if (dimensions.first <= 0 || dimensions.second <= 0) {
                throw new GeometryException();
            }
            // i1 by i2 is the image fitted inside the display area. A 3000x2000 image (aspect 1.5)
            // in a 1080x1920 area: 0.5625 is not greater than 1.5, so i1 = 1080 and i2 = 1080 /
            // 1.5 = 720.
            if ((float) dimensions.first / (float) dimensions.second > imageAspect) {
                i1 = (int) (dimensions.second * imageAspect);
                i2 = dimensions.second;
            } else {
                i1 = dimensions.first;
                i2 = (int) (dimensions.first / imageAspect);
            }

            // The scale matches the fitted image to the rectangle along one axis. A 200x100
            // rectangle (aspect 2.0) and the 1080x720 image from above: 1.5 is not greater than
            // 2.0, so scale = 200 / 1080, about 0.185.
            if (imageAspect > rectAspect) {
                // Image aspect > rect aspect
                scale = (float) containerRect.height() / (float) i2;
            } else {
                scale = (float) containerRect.width() / (float) i1;
            }

            // Determine offset (x, y) required given the relative display location of the
            // two rectangles.  The relative display location is the location of each rectangle
            // relative to the location of the current display window.

            offsetX = (containerRect.width() / 2) + containerRect.left - (dimensions.first / 2) - screen.first;
            // Both offsets move the view's centre onto the rectangle's centre: with the rectangle
            // at left 100, top 500, sized 200x100, a 1080x1920 area and a screen location of 0,0,
            // offsetX = 100 + 100 - 540 = -340 and offsetY = 50 + 500 - 960 = -410.
            offsetY = (containerRect.height() / 2) + containerRect.top - (dimensions.second / 2) - screen.second;
        }
    }

    private final Window window;
    private final View imageView;
    private final View bottomView;
    private final View sideView;
    private final View topView;
    /**
     * Package-visible state for callers: transitionIn sets running; its end or showDirect sets
     * finished and clears running. transitionOut changes neither.
     */
    boolean transitionFinished = false;
    boolean transitionRunning = false;
    private final TransitionBounds bounds;

    /**
     * This class will help perform a zoom-in, zoom-out to/from a rectangle on the screen.
     * @param bounds Bounds on the screen to treat as the original rectangle for the zoom.
     * @param imageView View containing the image being zoomed.
     * @param sideView View faded in and out along with the zoom.
     */
    ZoomTransition(TransitionBounds bounds, View imageView, View sideView, View topView, View bottomView, Window window) {
        this.topView = topView;
        this.imageView = imageView;
        this.sideView = sideView;
        this.bounds = bounds;
        this.bottomView = bottomView;
        this.window = window;
    }

    interface TransitionListener {
        void onTransitionFailed();
        void onTransitionComplete();
    }

    private boolean isWithinWindow() {
        // Not within the window when the container top is positive and the window-bounds top lies
        // more than 5 px above it.
        if (bounds.containerBounds.top > 0 && bounds.windowBounds.top + 5 < bounds.containerBounds.top) return false;
        // With no window, or window bounds reaching the decor view's bottom, the bottom edge is
        // not checked.
        if (window == null || bounds.windowBounds.bottom >= window.getDecorView().getHeight()) return true;
        // Otherwise the window-bounds bottom may pass the container bottom by at most 5 px.
        return (bounds.windowBounds.bottom - 5) <= bounds.containerBounds.bottom;
    }

    void transitionIn(ImageDisplay image, final TransitionListener listener) {
        this.transitionRunning = true;

        final ZoomGeometry zoomGeometry;

        try {
            int w = imageView.getWidth();
            int h = imageView.getHeight();
            // Uses the image view's measured size, or the activity size when the view has not been
            // laid out yet.
            IntPair displaySize = (w > 0 && h > 0) ? new IntPair(w, h) : bounds.activitySize;
            zoomGeometry = new ZoomGeometry(image, bounds.windowBounds, displaySize);
        } catch (ZoomGeometry.GeometryException ge) {
            // The image is shown at once, with no animation, before the listener hears of the
            // failure.
            showDirect(image);
            listener.onTransitionFailed();
            return;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // As in showDirect, -1 is passed to setCropAR once the zoom-in ends, and touch is
                // turned on only then.
                image.setCropAR(-1);
                image.setTouchEnabled(true);
                transitionFinished = true;
                transitionRunning = false;
                listener.onTransitionComplete();
            }
        });

        final ImageDisplay.TransitionState startState, endState;
        ObjectAnimator animator;
        if (isWithinWindow()) {
            startState = new ImageDisplay.TransitionState(
                    zoomGeometry.offsetX,
                    zoomGeometry.offsetY,
                    zoomGeometry.scale,
                    zoomGeometry.rectAspect,
                    bounds.containerBounds
            );
            endState = new ImageDisplay.TransitionState(0, 0, 1, zoomGeometry.imageAspect, null);
            image.setTransitionStates(startState, endState);
            animator = ObjectAnimator.ofFloat(image, "animationStep", 0f, 1f);
        } else {
            // Plain fade-in when the original rectangle is cut off, so no zoom comes from an
            // off-screen spot.
            animator = ObjectAnimator.ofFloat(image, "alpha", 0f, 1f);
        }

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(topView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(bottomView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(sideView, "alpha", 0f, 1f),
                animator);

        animatorSet.setDuration(250);
        animatorSet.start();
    }

    void transitionOut(final ImageDisplay image, final TransitionListener listener) {
        // With no image there is nothing to animate, so the listener hears of the failure at once.
        if (image == null) {
            listener.onTransitionFailed();
            return;
        }

        final ZoomGeometry zoomGeometry;

        try {
            int w = imageView.getWidth();
            int h = imageView.getHeight();
            IntPair displaySize = (w > 0 && h > 0) ? new IntPair(w, h) : bounds.activitySize;
            zoomGeometry = new ZoomGeometry(image, bounds.windowBounds, displaySize);
        } catch (ZoomGeometry.GeometryException ge) {
            listener.onTransitionFailed();
            return;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onTransitionComplete();
            }
        });

        final ImageDisplay.TransitionState startState, endState;
        ObjectAnimator animator;
        // Zooming back into the rectangle also needs the image fully visible; otherwise it just
        // fades out.
        if (isWithinWindow() && image.isFullyVisible()) {
            startState = new ImageDisplay.TransitionState(0, 0, 1, zoomGeometry.imageAspect, null);
            endState = new ImageDisplay.TransitionState(
                    zoomGeometry.offsetX,
                    zoomGeometry.offsetY,
                    zoomGeometry.scale,
                    zoomGeometry.rectAspect,
                    bounds.containerBounds
            );
            image.setTransitionStates(startState, endState);
            animator = ObjectAnimator.ofFloat(image, "animationStep", 0f, 1f);
        } else {
            animator = ObjectAnimator.ofFloat(image, "alpha", 1f, 0f);
        }

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(sideView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(topView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(bottomView, "alpha", 1f, 0f),
                animator);

        animatorSet.setDuration(250);
        animatorSet.start();
    }

    /**
     * Jumps to the state a finished zoom-in leaves, with no animation.
     */
    void showDirect(ImageDisplay image) {
        topView.setAlpha(1f);
        bottomView.setAlpha(1f);
        sideView.setAlpha(1f);
        image.setCropAR(-1);
        image.setTouchEnabled(true);
        transitionFinished = true;
        transitionRunning = false;
    }

    /**
     * Makes the views that transitionIn fades in fully transparent, ready to start from zero.
     */
    void hideViews() {
        bottomView.setAlpha(0f);
        topView.setAlpha(0f);
        sideView.setAlpha(0f);
    }

}
