/*
 * Shows one image of the viewer and handles moving to the previous or next image by flip gestures
 * or D-pad keys. A flip creates a side display for the neighbouring position, inserts it into the
 * shared container beneath this one and asks the listener to fill it. While the flip scrolls, the
 * side display is scaled and faded in. On completion it takes over touch and the click listener,
 * scales to full size, and this display fades out and leaves the container. Load flags make late
 * bitmaps be dropped, and setAnimationStep blends two TransitionStates for the zoom transitions.
 */
package nextapp.fx.ui.viewer.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import app.core3.StorageCompat;
import app.ui.util.ViewUtil;

import nextapp.maui.ui.imageview.TouchImageDisplay;

class ImageDisplay extends TouchImageDisplay {
    private final FrameLayout container;
    /**
     * Handed unchanged to every side display this one creates, so a whole chain of displays
     * reports to the same listener.
     */
    private final ImageDisplayListener navigationCallback;
    /**
     * Recorded here because activateSideDisplay must pass the same listener on to the display that
     * takes over.
     */
    private View.OnClickListener clickListener;

    // Transition animation states
    private TransitionState startState, endState;

    // Bitmap / Movie
    private Bitmap bitmap2;
    /**
     * The content now set, held so recycleBitmap can release it; setMovie also compares movie2 to
     * skip setting the same Movie twice.
     */
    private Movie movie2;

    /**
     * Set only by destroy; once true, setBitmap, setMovie and reset return at once.
     */
    private boolean destroyed = false;

    /**
     * True once a main bitmap or a movie is set; it blocks every later setBitmap and setMovie
     * until reset clears it.
     */
    private boolean bitmapLoaded = false;

    /**
     * True once a side bitmap is set; it blocks further side bitmaps, but a main bitmap may still
     * replace it.
     */
    private boolean sideLoaded = false;

    private final ImageFlipListener flipListener = new ImageFlipListener() {
        @Override
        public boolean canFlip() {
            // A value of -1 means setPosition was never called; without both numbers the
            // wrap-around below cannot be computed, so no flip is allowed.
            if ((count == -1) || (position == -1)) return false;
            return true;
        }

        @Override
        public void onFlipReset() {
            removeSideDisplay();
        }

        @Override
        public void onFlipScroll(int offset) {
            updateSideDisplay(offset);
        }

        @Override
        public void onFlipComplete(boolean cancel) {
            activateSideDisplay();
        }

        @Override
        public void onFlipBegin(int offset) {
            if ((count == -1) || (position == -1)) return;

            updateSideDisplay(offset);
            // Adding count before the modulo keeps the value non-negative, because Java's % keeps
            // the sign of the dividend: position 0, count 5, offset negative gives (0 - 1 + 5) % 5
            // = 4, the last image.
            int newPosition = (position + (offset < 0 ? -1 : 1) + count) % count;
            ImageDisplay sideDisplay = createSideDisplay(newPosition);
            // The listener gets the new, still empty side display and its position, so it can load
            // the right image into it.
            navigationCallback.onImageSelected(sideDisplay, newPosition);
        }
    };

    // In-pager position number
    private int position = -1;

    // Pager size
    private int count = -1;

    /**
     * One end of a zoom transition: translation, scale and crop aspect ratio, which
     * setAnimationStep blends between.
     */
    static class TransitionState {
        final float x, y, scale, cropAspect;
        final Rect bounds;

        TransitionState(float x, float y, float scale, float cropAspect, Rect bounds) {
            this.x = x;
            this.y = y;
            this.scale = scale;
            this.cropAspect = cropAspect;
            this.bounds = bounds;
        }
    }

    interface ImageDisplayListener {
        void onImageShown(ImageDisplay display, int position);
        void onImageSelected(ImageDisplay display, int position);
        void onDismiss();
    }

    ImageDisplay(Context context, FrameLayout container, ImageDisplayListener navigationCallback) {
        super(context);
        this.container = container;
        this.navigationCallback = navigationCallback;
        setFocusable(true);
        // setDefaultFocusHighlightEnabled exists only from API 26, so older platforms skip the
        // call.
        if (StorageCompat.sdkInt >= 26) disableFocusHighlight();
        setOnImageFlipListener(flipListener);
    }

    /**
     * At most one side display at a time; createSideDisplay and removeSideDisplay destroy any
     * earlier one before it is dropped.
     */
    private ImageDisplay sideDisplay;

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
        clickListener = l;
    }

    private void activateSideDisplay() {
        if (sideDisplay == null) return;

        // This display is on its way out, so from here on only the side display reacts to touch.
        setTouchEnabled(false);

        sideDisplay.setTouchEnabled(true);
        navigationCallback.onImageShown(sideDisplay, sideDisplay.position);

        if (clickListener != null) {
            sideDisplay.setOnClickListener(clickListener);
        }

        // The side display was shrunk during the flip by updateSideDisplay; this grows it back to
        // scale 1 from wherever the flip left it.
        sideDisplay.animateScaleUp();

        fadeOutAndRemove();
    }

    private void animateScaleUp() {
        AnimatorSet animatorSet = new AnimatorSet();
        float s = getScaleX();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(this, "scaleX", s, 1),
                ObjectAnimator.ofFloat(this, "scaleY", s, 1)
        );
        animatorSet.setDuration(150);
        animatorSet.start();
    }

    private void fadeOutAndRemove() {
        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.play(ObjectAnimator.ofFloat(this, "alpha", 1, 0));

        animatorSet.setDuration(150);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // reset runs before removal so the bitmap is released; the display is not
                // destroyed, so reset is not skipped.
                reset();
                container.removeView(ImageDisplay.this);
            }
        });

        animatorSet.start();
    }

    /*package-local*/ boolean isDestroyed() {
        return destroyed;
    }

    /*package-local*/ boolean isBitmapLoaded() {
        return bitmapLoaded;
    }

    /*package-local*/ boolean isSideLoaded() {
        return sideLoaded;
    }

    /**
     * Factory for side displays; a subclass can override it so its side displays are of its own
     * type.
     */
    protected ImageDisplay createInstance(Context context, FrameLayout container, ImageDisplayListener navigationCallback) {
        return new ImageDisplay(context, container, navigationCallback);
    }

    private void updateSideDisplay(int offset) {
        if (sideDisplay != null) {
            // offset 400 gives d = 0.4, scale 0.65 + 0.1 = 0.75 and alpha 0.4; offset 1000 gives
            // scale 0.9 and full alpha.
            float d = Math.abs(offset) / 1000f;

            float scale = 0.65f + (d / 4f);
            sideDisplay.setScaleX(scale);
            sideDisplay.setScaleY(scale);

            sideDisplay.setAlpha(d);
        }
    }

    private ImageDisplay createSideDisplay(int newPosition) {
        removeSideDisplay();

        sideDisplay = createInstance(getContext(), container, navigationCallback);

        sideDisplay.position = newPosition;
        // The side display inherits count, so its own later flips wrap over the same range.
        sideDisplay.count = count;

        // Touch stays off until activateSideDisplay turns it on, so the half-shown display cannot
        // take gestures.
        sideDisplay.setTouchEnabled(false);

        sideDisplay.setLayoutParams(ViewUtil.frameLayoutParams(true, true));

        // Adding at this display's own index puts the side display before it in child order, so it
        // is drawn underneath; if this display is not in the container it is appended instead.
        int i = container.indexOfChild(this);
        if (i == -1) {
            container.addView(sideDisplay, container.getChildCount());
        } else {
            container.addView(sideDisplay, i);
        }
        return sideDisplay;
    }

    @TargetApi(26)
    private void disableFocusHighlight() {
        setDefaultFocusHighlightEnabled(false);
    }

    private void destroy() {
        // reset must run before the flag is set, because reset does nothing once destroyed is
        // true.
        reset();
        destroyed = true;
    }

    private void recycleBitmap() {
        if (bitmap2 == null) return;
        // movie2 is cleared here only when a bitmap is present.
        movie2 = null;
        Bitmap b2 = bitmap2;
        // The field is cleared before recycle so it never refers to a recycled bitmap.
        bitmap2 = null;
        b2.recycle();
    }

    private void removeSideDisplay() {
        if (sideDisplay == null) return;
        // Destroying first makes any bitmap that arrives later for this display be ignored by
        // setBitmap.
        sideDisplay.destroy();
        container.removeView(sideDisplay);
        sideDisplay = null;
    }

    void setTransitionStates(TransitionState startState, TransitionState endState) {
        this.startState = startState;
        this.endState = endState;
    }

    void setBitmap(Bitmap bitmap, boolean side) {
        if (destroyed) return;

        // A main bitmap is final until reset: loading side then main replaces the side image, but
        // once main is loaded a later side or main call is dropped.
        if (bitmapLoaded) return;
        if (side && sideLoaded) return;
        if (side) {
            sideLoaded = true;
        } else {
            bitmapLoaded = true;
        }

        // Releases the previous bitmap, for example a side image that a main image is replacing.
        recycleBitmap();
        bitmap2 = bitmap;
        setImageBitmap(bitmap);
        requestLayout();
    }

    void setMovie(Movie movie) {
        if (destroyed) return;
        if (bitmapLoaded) return;
        recycleBitmap();
        bitmapLoaded = true;
        // The check comes after recycleBitmap and after bitmapLoaded is set, so even a repeated
        // Movie marks the display as loaded.
        if (movie2 == movie) return;
        // Movies are drawn with a software layer unless the platform flag is set.
        if (!StorageCompat.nougatOrLater) setLayerType(LAYER_TYPE_SOFTWARE, null);
        movie2 = movie;
        setImageMovie(movie);
        requestLayout();
    }

    void reset() {
        // A destroyed display keeps its cleared state; reset is not run a second time.
        if (destroyed) return;
        sideLoaded = false;
        bitmapLoaded = false;
        recycleBitmap();
        setImageNull();
        requestLayout();
    }

    void setPosition(int position, int count) {
        this.position = position;
        this.count = count;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Center, Enter and Up close the viewer; Left and Right step to the neighbour. All are
        // consumed so the superclass never sees them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
                dismissViewer();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                navigate(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                navigate(false);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void navigate(boolean left) {
        // Same wrap-around as onFlipBegin: position 4, count 5, moving right gives (4 + 1 + 5) % 5
        // = 0.
        int newPosition = (position + (left ? -1 : 1) + count) % count;
        ImageDisplay sideDisplay = createSideDisplay(newPosition);
        navigationCallback.onImageSelected(sideDisplay, newPosition);
        // Unlike a flip, the side display is activated at once, with no scroll phase in between.
        activateSideDisplay();
    }

    private void dismissViewer() {
        navigationCallback.onDismiss();
    }


    @Keep
    public void setAnimationStep(float step) {
        if (startState == null || endState == null) return;

        // Each value is a linear blend: with start x 100, end x 0 and step 0.5, x becomes 100 + (0
        // - 100) * 0.5 = 50.
        setX(startState.x + ((endState.x - startState.x) * step));
        setY(startState.y + ((endState.y - startState.y) * step));
        setScaleX(startState.scale + ((endState.scale - startState.scale) * step));
        setScaleY(startState.scale + ((endState.scale - startState.scale) * step));
        setCropAR(startState.cropAspect + ((endState.cropAspect - startState.cropAspect) * step));
    }

}
