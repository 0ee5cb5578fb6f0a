/*
 * Shows one bitmap or animated Movie that the user can pan, pinch-zoom, double-tap-zoom and drag
 * sideways to trigger a flip. Every placement lives in imageMatrix: zoomFit, zoomFill, zoomActual,
 * zoomIn and zoomOut rebuild or scale it, touch moves translate it, and getCorrection measures how
 * far it must shift to centre a smaller image or pull a larger one's edges back to the view.
 * onDraw only reads imageMatrix, clipping to a crop aspect ratio when one is set. The setImage
 * methods set pendingFit and request layout, so onLayout records the view size and image size
 * before zoomFit runs, and they repeat each change on the mirror view from RemoteMirrorProvider.
 */
package nextapp.maui.ui.imageview;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Keep;

import app.ui.util.ViewUtil;

import app.core3.IntPair;
import app.core3.FloatPair;

/**
 * Touch and zoom code read viewWidth and viewHeight, which stay zero until onLayout first runs
 * with an image present.
 */
public class TouchImageDisplay extends View implements View.OnTouchListener {

    /**
     * Upper bound for the zoom factor, enforced by getFitScale, getFillScale and zoomIn.
     */
    public static final float MAXIMUM_SCALE = 8;
    /**
     * A 1 by 1 placeholder keeps aspect and scale divisions finite before any image is measured.
     */
    private static final IntPair DEFAULT_SIZE = new IntPair(1, 1);

    /**
     * Receives drag-to-flip progress; amounts run from -1000 to 1000, with the sign giving the
     * drag direction.
     */
    public interface ImageFlipListener {

        /**
         * Consulted on every single-pointer move and on release; returning false turns drags into
         * plain panning.
         */
        boolean canFlip();

        /**
         * Called when a drag first produces an amount in a direction, including after reversing,
         * with that move's amount.
         */
        void onFlipBegin(int amount);

        /**
         * Called on release once the amount reaches 1000 in either direction; prior is true for
         * the negative direction.
         */
        void onFlipComplete(boolean prior);

        /**
         * Called when a flip in progress is abandoned or the drag switches direction.
         */
        void onFlipReset();

        /**
         * Called on every move that produces a nonzero amount, after any begin or reset.
         */
        void onFlipScroll(int offset);
    }

    /**
     * Supplies another display that receives the same image whenever this one's image changes.
     */
    public interface RemoteMirrorProvider {

        TouchImageDisplay getMirror();
    }

    /**
     * Repaint loop for a Movie: it is posted, not started as a thread, and re-posts itself every
     * 50 ms while animating is set and the view is shown; once hidden it stops until
     * startAnimation posts it again.
     */
    private final Thread movieThread = new Thread(new Runnable() {

        @Override
        public void run() {
            if (!animating || movie == null) {
                return;
            }

            if (isShown()) {
                invalidate();
                handler.postDelayed(this, 50);
            }
        }
    });
    /**
     * Its alpha is reset to opaque after moves that are not flips and on every release.
     */
    private final Paint bitmapPaint;
    /**
     * Ten sp in pixels, used as the empty indicator's corner radius and, divided by three, its
     * stroke width.
     */
    private final int cornerRadius;
    private final Rect clipRect = new Rect();
    private final Runnable clickRunnable;
    private final RectF emptyIndicatorRect = new RectF();
    private final Paint emptyIndicatorPaint = new Paint();
    private final Handler handler;
    private final int touchSlop;
    private final float zoomStep;
    private Bitmap bitmap;
    private boolean animating;
    /**
     * Width over height of the visible crop window; zero or negative turns clipping off.
     */
    private float cropAspectRatio = -1;
    private boolean emptyIndicatorEnabled = false;
    private ImageFlipListener imageFlipListener;
    /**
     * Unrotated image size; scaledSize is the same pair swapped when a bitmap is turned 90 or 270
     * degrees, so it is the size as displayed.
     */
    private IntPair imageSize;
    private IntPair scaledSize;
    private boolean largeLayer = false;
    private float lastX;
    private float lastY;
    /**
     * Smallest zoom zoomOut allows, set by applyImageSize.
     */
    private float minimumScale;
    private Matrix imageMatrix;
    private Movie movie;
    private int movieDuration;
    private long movieStartTime = 0;
    private boolean panning;
    /**
     * Set when a new image arrives so the next onLayout fits it once the view size is known.
     */
    private boolean pendingFit = false;
    private final int doubleTapSlop;
    private final int doubleTapTimeout;
    /**
     * Extra factor multiplied into fit and fill placements; it takes effect on the next zoomFit or
     * zoomFill.
     */
    private float prescale = 1;
    private long lastTapTime;
    private float lastTapX;
    private float lastTapY;
    private int flipMaxDistance;
    private int flipMinDistance;
    /**
     * Sign of the current flip drag: -1, 0 for none, or 1.
     */
    private int flipState;
    private float downX;
    private float downY;
    private RemoteMirrorProvider remoteMirrorProvider;
    private int rotation;
    private float scale;
    /**
     * Finger spacing at the last applied pinch step, or -1 when no pinch is being tracked.
     */
    private float startPinchDistance;
    private boolean horizontalLocked = false;
    /**
     * Only locked axes are held inside the view while dragging; by default vertical drags are held
     * and horizontal ones are not.
     */
    private boolean verticalLocked = true;
    private boolean multiTouch = false;
    private boolean wasMultiTouch = false;
    private boolean zooming;
    private boolean touchEnabled = true;
    private int viewHeight;
    private int viewWidth;

    public TouchImageDisplay(final Context context) {
        super(context);

        clickRunnable = this::performClick;
        movieDuration = 1000;
        imageSize = DEFAULT_SIZE;
        scaledSize = DEFAULT_SIZE;
        imageMatrix = new Matrix();
        // Bound to the constructing thread's looper; it runs the movie loop's later frames and the
        // delayed click.
        handler = new Handler();
        cornerRadius = ViewUtil.spToPx(context, 10);
        // dpToPxInt(100) / 100 is about the screen density, so at density 2 zoomStep is 0.005 / 2
        // = 0.0025 and a 40 px pinch gives a factor of 1.1, the same finger travel as 20 px at
        // density 1.
        zoomStep = (1.0f / 200.0f) / ((float) ViewUtil.dpToPxInt(context, 100) / 100.0f);

        touchSlop = ViewConfiguration.getTouchSlop();
        rotation = 0;
        flipState = 0;

        bitmapPaint = new Paint();

        // Single taps wait this long before clicking so a second tap can turn them into a double
        // tap.
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        doubleTapSlop = ViewConfiguration.get(context).getScaledDoubleTapSlop();
    }

    /**
     * Rotates about the origin, then shifts the image back into the positive quadrant: at 90
     * degrees the turned image spans x from -height to 0, so translating by imageSize.second moves
     * it to 0 to height. Other angles, and movies, leave the matrix unchanged.
     */
    private void applyRotation(final Matrix matrix) {
        if (bitmap == null) {
            return;
        }

        switch (rotation) {
            case 90:
                matrix.postRotate(90);
                matrix.postTranslate(imageSize.second, 0);
                break;

            case 180:
                matrix.postRotate(180);
                matrix.postTranslate(imageSize.first, imageSize.second);
                break;

            case 270:
                matrix.postRotate(270);
                matrix.postTranslate(0, imageSize.first);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the movie loop so it does not keep posting frames for a detached view.
        stopAnimation();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        Bitmap bitmap = this.bitmap;
        Movie movie = this.movie;

        if (bitmap == null && movie == null) {
            // No bitmap to display, just paint an empty indicator.
            if (emptyIndicatorEnabled) {
                emptyIndicatorPaint.setColor(0xffffffff);
                emptyIndicatorPaint.setStyle(Paint.Style.STROKE);
                emptyIndicatorPaint.setStrokeWidth(cornerRadius / 3.0f);

                // The indicator is a rounded frame inset ten percent from each edge.
                emptyIndicatorRect.set(viewWidth * 0.1f, viewHeight * 0.1f, viewWidth * 0.9f, viewHeight * 0.9f);
                canvas.drawRoundRect(emptyIndicatorRect, cornerRadius, cornerRadius, emptyIndicatorPaint);
            }
            return;
        }

        // Finds where the fitted image would sit, then clips to the band of that area matching
        // cropAspectRatio, ignoring the current zoom and pan. Example: a 1000 by 1000 view and a
        // 2000 by 1000 image give a fitted area of 1000 by 500; with ratio 1 the image is wider,
        // so offset is (1000 - 500) / 2 = 250 and the clip is x 250 to 750 over the full height.
        if (cropAspectRatio > 0) {
            float viewAspect = (float) viewWidth / (float) viewHeight;
            float imageAspect = (float) scaledSize.first / (float) scaledSize.second;

            int scaledImageHeight = viewHeight;
            int scaledImageWidth = viewWidth;

            if (viewAspect > imageAspect) {
                scaledImageWidth = (int) ((float) viewHeight * imageAspect);
            } else {
                scaledImageHeight = (int) ((float) viewWidth / imageAspect);
            }

            int offset;
            if (imageAspect > cropAspectRatio) {
                offset = (int) ((scaledImageWidth - ((float) scaledImageHeight * cropAspectRatio)) / 2f);
                if (scaledImageWidth < viewWidth) {
                    offset += (viewWidth - scaledImageWidth) / 2;
                }
                clipRect.set(offset, 0, viewWidth - offset, viewHeight);
            } else {
                offset = (int) ((scaledImageHeight - ((float) scaledImageWidth / cropAspectRatio)) / 2f);
                if (scaledImageHeight < viewHeight) {
                    offset += (viewHeight - scaledImageHeight) / 2;
                }
                clipRect.set(0, offset, viewWidth, viewHeight - offset);
            }
            // Saved so the matching restore at the end undoes the clip.
            canvas.save();
            canvas.clipRect(clipRect);
        }

        Matrix matrix = imageMatrix;

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        } else {
            // We know by the logic in the first few lines of this method that if bitmap is null then movie is _not_ null.
            float scale = getScale(matrix);
            // For a movie getTranslation skips the rotation offset, and since the canvas is scaled
            // first the offset is divided by scale to stay in screen pixels.
            FloatPair translation = getTranslation(imageMatrix);
            canvas.scale(scale, scale);

            long currentTime = SystemClock.elapsedRealtime();

            // The first frame drawn fixes the loop's start time.
            if (movieStartTime == 0) {
                movieStartTime = currentTime;
            }

            // Elapsed time wraps at movieDuration so the animation loops; movieDuration is never
            // set to zero, so the modulo cannot throw.
            movie.setTime((int) ((currentTime - movieStartTime) % movieDuration));
            movie.draw(canvas, translation.first / scale, translation.second / scale);
        }

        if (cropAspectRatio > 0) {
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        // Sizes are refreshed only for a new layout or a pending fit with an image present;
        // updateViewSize must run first because applyImageSize reads viewWidth and viewHeight.
        if ((changed || pendingFit) && (bitmap != null || movie != null)) {
            updateViewSize();
            updateImageSize();
        }
        // A pending fit wins over clamping; a plain size change keeps the zoom and only pulls the
        // image back inside the new bounds.
        if (pendingFit) {
            zoomFit();
        } else if (changed) {
            clampTranslation();
        }
        pendingFit = false;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // Unspecified dimensions fall back to 100 pixels.

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width;
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            width = widthSize;
        } else {
            width = 100;
        }

        int height;
        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            height = heightSize;
        } else {
            height = 100;
        }

        setMeasuredDimension(width, height);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Delegates so this view can also serve as another view's touch listener, sharing all
        // gesture state.
        return onTouchEvent(event);
    }

    /**
     * Turns the correction still needed to re-centre the image into a signed flip amount. The
     * angle uses negated y, so 0 degrees points right and 90 up; angles between -120 and 45 count
     * as positive, above 60 or below -135 as negative, and the gaps between return 0. Example:
     * flipMinDistance 30, flipMaxDistance 270 and a correction of (150, 0) give 1000 * (150 - 30)
     * / 240 = 500.
     */
    private int computeFlipDelta(final FloatPair correction) {
        if (correction == null) {
            return 0;
        }

        float correctionX = correction.first;
        float correctionY = correction.second;

        double distance = Math.sqrt(correctionX * correctionX + correctionY * correctionY);
        double angle = Math.toDegrees(Math.atan2(-correction.second, correction.first));

        int multiplier;
        if (angle > -120 && angle < 45) {
            multiplier = 1;
        } else if (angle > 60 || angle < -135) {
            multiplier = -1;
        } else {
            return 0;
        }

        // Corrections under flipMinDistance report no flip, so slight drags only pan.
        if (distance < flipMinDistance) {
            return 0;
        }

        // Distances past flipMaxDistance saturate at 1000, the value that completes a flip on
        // release.
        if (distance > flipMaxDistance) {
            return multiplier * 1000;
        }

        return multiplier * ((int) (1000 * ((float) (distance - flipMinDistance)) / (float) (flipMaxDistance - flipMinDistance)));
    }

    private void cancelClick() {
        handler.removeCallbacks(clickRunnable);
    }

    /**
     * Replaces any pending click, so only the latest tap can fire, after doubleTapTimeout.
     */
    private void postClick() {
        handler.removeCallbacks(clickRunnable);
        handler.postDelayed(clickRunnable, doubleTapTimeout);
    }

    /**
     * Bitmaps over 2160 pixels on either side switch to a software layer and smaller ones back to
     * hardware; largeLayer records the current choice so the type is set only on a change, and a
     * small bitmap shown first leaves the default layer alone.
     */
    private void updateLayerType(Bitmap bitmap) {

        if (bitmap == null) {
            return;
        }

        int type;

        if (bitmap.getWidth() > 2160 || bitmap.getHeight() > 2160) {
            if (largeLayer) {
                return;
            }
            type = View.LAYER_TYPE_SOFTWARE;
            largeLayer = true;
        } else {
            if (!largeLayer) {
                return;
            }
            type = View.LAYER_TYPE_HARDWARE;
            largeLayer = false;
        }

        setLayerType(type, null);
    }

    /**
     * Scale at which the image covers the whole view: a 2000 by 1000 image in a 1000 by 1000 view
     * with prescale 1 gives max(0.5, 1) = 1.
     */
    private float getFillScale() {
        final int viewWidth = this.viewWidth;
        final int viewHeight = this.viewHeight;

        float targetXScale = Math.min(viewWidth / ((float) (prescale * scaledSize.first)), MAXIMUM_SCALE);
        float targetYScale = Math.min(viewHeight / ((float) (prescale * scaledSize.second)), MAXIMUM_SCALE);

        return Math.max(targetXScale, targetYScale);
    }

    /**
     * Scale at which the whole image fits: the same example gives min(0.5, 1) = 0.5, and a 50 by
     * 50 image in that view gives 8, not 20, because of the cap.
     */
    private float getFitScale() {
        final int viewWidth = this.viewWidth;
        final int viewHeight = this.viewHeight;

        float targetXScale = Math.min(viewWidth / ((float) (prescale * scaledSize.first)), MAXIMUM_SCALE);
        float targetYScale = Math.min(viewHeight / ((float) (prescale * scaledSize.second)), MAXIMUM_SCALE);

        return Math.min(targetXScale, targetYScale);
    }

    /**
     * Asks the provider on every call, so the mirror may change between calls; null when no
     * provider is set.
     */
    private TouchImageDisplay getRemote() {
        RemoteMirrorProvider mirrorProvider = remoteMirrorProvider;
        return mirrorProvider == null ? null : mirrorProvider.getMirror();
    }

    /**
     * Returns the top-left corner of the displayed image. For a rotated bitmap the matrix
     * translation marks another corner, since applyRotation shifted the turned image back: at 90
     * degrees it is the right edge, at 180 the bottom-right, at 270 the bottom, so the displayed
     * width or height is subtracted.
     */
    private FloatPair getTranslation(final Matrix matrix) {
        final float scale = this.scale;

        final float actualWidth = scaledSize.first * scale;
        final float actualHeight = scaledSize.second * scale;

        float[] values = new float[9];
        matrix.getValues(values);

        float translationX = values[Matrix.MTRANS_X];
        float translationY = values[Matrix.MTRANS_Y];

        // Compensate for the offset the rotation adds to a bitmap's matrix.
        if (movie == null) {
            switch (rotation) {
                case 90:
                    translationX -= actualWidth;
                    break;

                case 180:
                    translationX -= actualWidth;
                    translationY -= actualHeight;
                    break;

                case 270:
                    translationY -= actualHeight;
                    break;
            }
        }

        return new FloatPair(translationX, translationY);
    }

    /**
     * Per axis, an image smaller than the view is moved to the centre, and a larger one only if a
     * gap shows at either edge. Example: view width 1000, displayed width 600 and left edge at 100
     * give (1000 - 600) / 2 - 100 = 100. Returns null when both axes are already in place.
     */
    private FloatPair getCorrection(final Matrix matrix) {
        final FloatPair translation = getTranslation(matrix);

        final float translationX = translation.first;
        final float translationY = translation.second;
        final float magnificationX = prescale * scale * scaledSize.first;
        final float magnificationY = prescale * scale * scaledSize.second;

        float correctionX = 0;
        float correctionY = 0;

        if (magnificationX < viewWidth) {
            correctionX = ((viewWidth - magnificationX) / 2) - translationX;
        } else if (translationX > 0) {
            correctionX = 0 - translationX;
        } else if (translationX + magnificationX < viewWidth) {
            correctionX = (viewWidth - magnificationX) - translationX;
        }

        if (magnificationY < viewHeight) {
            correctionY = ((viewHeight - magnificationY) / 2) - translationY;
        } else if (translationY > 0) {
            correctionY = 0 - translationY;
        } else if (translationY + magnificationY < viewHeight) {
            correctionY = (viewHeight - magnificationY) - translationY;
        }

        return (correctionX != 0 || correctionY != 0) ? new FloatPair(correctionX, correctionY) : null;
    }

    /**
     * Rotations of 90 or 270 degrees leave MSCALE_X zero and put the scale in the skew entries,
     * and 180 makes it negative, hence the fallback and abs.
     */
    private static float getScale(final Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);

        float scale = Math.abs(values[Matrix.MSCALE_X]);
        if (scale == 0) {
            scale = Math.abs(values[Matrix.MSKEW_X]);
        }

        return scale;
    }

    /**
     * flipState is reset only when a listener is set, since it is only tracked then.
     */
    private void notifyFlipped(boolean prior) {
        if (imageFlipListener == null) {
            return;
        }

        flipState = 0;
        imageFlipListener.onFlipComplete(prior);
    }

    /**
     * Reports a reset only if a flip was in progress.
     */
    private void notifyFlipCancelled() {
        if (imageFlipListener == null) {
            return;
        }

        if (flipState != 0) {
            flipState = 0;
            imageFlipListener.onFlipReset();
        }
    }


    /**
     * A change of sign from the previous drag resets any flip in progress and begins a new one
     * before the scroll is reported; a drag that keeps its sign only reports scrolls.
     */
    private void updateFlip(final int totalAmount) {

        if (imageFlipListener == null) {
            return;
        }

        int newFlipState = Integer.compare(totalAmount, 0);
        if (newFlipState != flipState) {
            if (flipState != 0) {
                imageFlipListener.onFlipReset();
            }

            flipState = newFlipState;
            imageFlipListener.onFlipBegin(totalAmount);
        }

        imageFlipListener.onFlipScroll(totalAmount);
    }

    /**
     * flipMinDistance is 10 sp and flipMaxDistance a quarter of the shorter side, 270 px for a
     * 1080 by 1920 view.
     */
    private void updateViewSize() {
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        int flipDistance = Math.min(viewWidth, viewHeight);
        flipMinDistance = ViewUtil.spToPx(getContext(), 10);
        flipMaxDistance = flipDistance / 4;
    }

    /**
     * Applies getCorrection to a copy of imageMatrix and installs the copy; returns the correction
     * applied or null.
     */
    private FloatPair clampTranslation() {

        Matrix m = new Matrix(imageMatrix);
        FloatPair correction = getCorrection(m);
        if (correction != null) {
            m.postTranslate(correction.first, correction.second);
        }

        imageMatrix = m;
        invalidate();

        return correction;
    }

    /**
     * Same correction as clampTranslation, but applied in place to a matrix the caller installs.
     */
    private FloatPair clampMatrix(final Matrix m) {
        FloatPair correction = getCorrection(m);

        if (correction != null) {
            m.postTranslate(correction.first, correction.second);
        }

        return correction;
    }

    private void startAnimation() {
        // Clears any queued frame first so repeated calls do not run two loops.
        removeCallbacks(movieThread);
        if (movie == null) {
            return;
        }
        animating = true;
        post(movieThread);
    }

    private void stopAnimation() {
        animating = false;
        removeCallbacks(movieThread);
    }

    /**
     * Tries the move on a copy to see where the image would land, then cuts the delta on each
     * locked axis so no gap opens. Example: view width 1000, displayed width 2000, left edge at
     * -100 and deltaX 300 would land at 200, so deltaX becomes 100 and the edge stops at 0. A
     * locked axis smaller than the view does not move at all.
     */
    private synchronized void translateClamped(final float deltaX, final float deltaY) {
        Matrix m1 = new Matrix(imageMatrix);
        m1.postTranslate(deltaX, deltaY);

        final FloatPair translation = getTranslation(m1);

        final float translationX = translation.first;
        final float translationY = translation.second;
        final float magnificationX = scale * scaledSize.first;
        final float magnificationY = scale * scaledSize.second;

        float clampedDeltaX = deltaX;
        float clampedDeltaY = deltaY;

        if (horizontalLocked) {
            if (magnificationX < viewWidth) {
                clampedDeltaX = 0;
            } else if (translationX > 0) {
                clampedDeltaX -= translationX;
            } else if (translationX < viewWidth - magnificationX) {
                clampedDeltaX += (viewWidth - magnificationX) - translationX;
            }
        }
        if (verticalLocked) {
            if (magnificationY < viewHeight) {
                clampedDeltaY = 0;
            } else if (translationY > 0) {
                clampedDeltaY -= translationY;
            } else if (translationY < viewHeight - magnificationY) {
                clampedDeltaY += (viewHeight - magnificationY) - translationY;
            }
        }

        Matrix m2 = new Matrix(imageMatrix);
        m2.postTranslate(clampedDeltaX, clampedDeltaY);

        imageMatrix = m2;
        invalidate();
    }

    /**
     * Only bitmaps honour rotation; a movie is always sized unrotated. With neither image, sizes
     * keep their previous values.
     */
    private void updateImageSize() {
        int finalWidth;
        int finalHeight;

        boolean reverse;

        if (bitmap != null) {
            reverse = (rotation % 180) == 90;
            finalWidth = bitmap.getWidth();
            finalHeight = bitmap.getHeight();
        } else if (movie != null) {
            reverse = false;
            finalWidth = movie.width();
            finalHeight = movie.height();
        } else {
            return;
        }

        applyImageSize(finalWidth, finalHeight, reverse);
    }

    /**
     * Dimensions are raised to at least 1 so later divisions stay finite. minimumScale is the fit
     * ratio capped at 1: a 4000 by 2000 image in a 1000 by 1000 view gives min(1, 0.25, 0.5) =
     * 0.25.
     */
    private void applyImageSize(int width, int height, boolean reverse) {

        width = Math.max(width, 1);
        height = Math.max(height, 1);

        imageSize = new IntPair(width, height);

        if (reverse) {
            scaledSize = new IntPair(imageSize.second, imageSize.first);
        } else {
            scaledSize = imageSize;
        }

        minimumScale = Math.min(1.0f, Math.min(
                (float) viewWidth / (float) scaledSize.first,
                (float) viewHeight / (float) scaledSize.second));
    }

    /**
     * Null when no image is set; otherwise the unrotated size.
     */
    public IntPair getSize() {
        if (bitmap == null && movie == null) {
            return null;
        } else {
            return imageSize;
        }
    }

    /**
     * Compares the matrix scale times the unrotated size with the view, allowing five percent
     * overshoot.
     */
    public boolean isFullyVisible() {
        if (bitmap == null && movie == null) {
            return false;
        } else {
            float scale = getScale(imageMatrix);
            return scale * imageSize.first < (getWidth() * 1.05f) && scale * imageSize.second < (getHeight() * 1.05f);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!touchEnabled) {
            return true;
        }

        if (bitmap == null && movie == null) {
            return true;
        }

        boolean nearFit = false;

        // Masking drops the pointer index bits so secondary pointer actions compare against the
        // base action codes.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        final int pointerCount = event.getPointerCount();

        float x = event.getX(0);
        float y = event.getY(0);

        // Near fit means under 1.5 times the minimum zoom or no more than 1.5 times the view on
        // both axes; flips are only tracked then.
        nearFit = ((scale / minimumScale) < 1.5f) || (scaledSize.second * scale <= viewHeight * 1.5f && scaledSize.first * scale <= viewWidth * 1.5f);

        // Set when a second pointer first appears, before the switch, so the first two-finger move
        // already has a baseline.
        if ((!wasMultiTouch) && pointerCount > 1) {
            float x2 = event.getX(1);
            float y2 = event.getY(1);
            float oldDx = x2 - x;
            float oldDy = y2 - y;
            startPinchDistance = (float) Math.sqrt(oldDx * oldDx + oldDy * oldDy);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                multiTouch = pointerCount > 1;
                lastX = x;
                downX = x;
                downY = y;
                lastY = y;

                startPinchDistance = -1;
                break;

            case MotionEvent.ACTION_MOVE:
                // Once a gesture has used two pointers it stays multi-touch until the next down,
                // so lifting one finger neither pans nor clicks.
                multiTouch = multiTouch | pointerCount > 1;

                if (pointerCount == 1) {
                    if (!multiTouch) {
                        float dx = x - downX;
                        float dy = y - downY;
                        float distance = (float) Math.sqrt(dx * dx + dy * dy);

                        // Panning starts only once the finger leaves touchSlop of the down point,
                        // then follows every move from the last position so the image does not
                        // jump.
                        if (panning || distance > touchSlop) {
                            panning = true;
                            translateClamped(x - lastX, y - lastY);
                        }
                        lastX = x;
                        lastY = y;

                        // Report flip progress if we're near fit and not in multitouch.
                        if (nearFit && !multiTouch && (imageFlipListener != null) && imageFlipListener.canFlip()) {
                            // The correction that would re-centre the dragged image doubles as the
                            // flip drag distance.
                            FloatPair correction = getCorrection(imageMatrix);
                            if (correction != null) {
                                int delta = computeFlipDelta(correction);
                                if (Math.abs(delta) > 0) {
                                    updateFlip(delta);
                                }
                            }
                        } else {
                            notifyFlipCancelled();
                            bitmapPaint.setAlpha(0xff);
                        }
                    }
                } else {
                    float x2 = event.getX(1);
                    float y2 = event.getY(1);

                    float newDx = x2 - x;
                    float newDy = y2 - y;

                    float newDistance = (float) Math.sqrt(newDx * newDx + newDy * newDy);

                    // Each applied step moves the baseline to the new spacing, so delta is the
                    // change since the last step, not since the pinch began.
                    float delta = startPinchDistance > -1 ? newDistance - startPinchDistance : 0;

                    // Once past touchSlop the pinch zooms on every move about the view centre:
                    // widening zooms in, narrowing zooms out.
                    if (zooming || Math.abs(delta) > touchSlop) {
                        zooming = true;
                        if (delta > 0) {
                            zoomIn(Math.abs(delta));
                        } else if (delta < 0) {
                            zoomOut(Math.abs(delta));
                        }
                        startPinchDistance = newDistance;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                multiTouch = multiTouch | pointerCount > 1;

                // A release is a tap only if it neither panned nor ever used two pointers.
                boolean click = (!multiTouch) && (!panning);

                panning = false;
                zooming = false;
                bitmapPaint.setAlpha(0xff);
                startPinchDistance = -1;

                if (click) {
                    long currentTapTime = SystemClock.elapsedRealtime();

                    float dx = lastTapX - x;
                    float dy = lastTapY - y;
                    // A second tap within doubleTapTimeout and doubleTapSlop cancels the first
                    // tap's pending click and toggles zoom; zeroing lastTapTime keeps a third tap
                    // from counting as another double tap.
                    if ((currentTapTime - lastTapTime < doubleTapTimeout) && Math.sqrt(dx * dx + dy * dy) < doubleTapSlop) {
                        cancelClick();
                        lastTapTime = 0;
                        toggleZoom();
                        return true;
                    } else {
                        lastTapTime = currentTapTime;
                        lastTapX = x;
                        lastTapY = y;
                    }

                    postClick();
                    return true;
                }

                // If we're near fit and only one touch was active, complete or cancel a flip.
                if (nearFit && !multiTouch && (imageFlipListener != null) && imageFlipListener.canFlip()) {
                    FloatPair correction = getCorrection(imageMatrix);
                    int delta = computeFlipDelta(correction);

                    // Only a drag that reached flipMaxDistance completes a flip; anything shorter
                    // snaps back.
                    if (delta >= 1000) {
                        notifyFlipped(false);
                    } else if (delta <= -1000) {
                        notifyFlipped(true);
                    } else {
                        notifyFlipCancelled();
                        clampTranslation();
                    }
                } else {
                    // Also pulls back any pan or zoom left out of bounds, since zoomIn does not
                    // clamp.
                    clampTranslation();
                }

                break;
        }

        // Remembered so the pinch baseline is set only on the first event with two pointers.
        wasMultiTouch = pointerCount > 1;
        return true;
    }

    /**
     * Below 1.3 times the fit scale it animates to three times the current scale, since 400 dp
     * times zoomStep is about 2 at any density; otherwise it animates back to fit.
     */
    protected void toggleZoom() {
        boolean zoomIn = getScale(imageMatrix) < 1.3f * getFitScale();
        if (zoomIn) {
            zoomInSmooth(ViewUtil.dpToPxInt(getContext(), 400));
        } else {
            zoomFitSmooth();
        }
    }

    /**
     * Moves the image opposite to the given delta, then clamps; a positive deltaX moves it left.
     */
    public void pan(final float deltaX, final float deltaY) {
        Matrix m = new Matrix(imageMatrix);
        m.postTranslate(-deltaX, -deltaY);
        clampMatrix(m);
        imageMatrix = m;
        invalidate();
    }

    public synchronized void rotate(final boolean counterClockwise) {
        // Adding 360 keeps the result non-negative; true turns a quarter counter-clockwise (0 gives 270).
        setRotation(((rotation + 360) + (counterClockwise ? -90 : 90)) % 360);
    }

    /**
     * Only redraws; onDraw recomputes the clip from the current sizes.
     */
    public void setCropAR(final float ar) {
        this.cropAspectRatio = ar;
        invalidate();
    }

    public void setEmptyIndicatorEnabled(final boolean enabled) {
        emptyIndicatorEnabled = enabled;
        if (bitmap == null && movie == null) {
            invalidate();
        }
    }

    /**
     * Setting the same bitmap again keeps the current zoom and layer; a different one schedules a
     * fit for the next layout.
     */
    public void setImageBitmap(final Bitmap bitmap) {
        stopAnimation();

        movie = null;

        Bitmap oldBitmap = this.bitmap;
        this.bitmap = bitmap;

        updateImageSize();

        if (bitmap != oldBitmap) {
            updateLayerType(this.bitmap);
            pendingFit = true;
        }
        invalidate();
        requestLayout();

        TouchImageDisplay remote = getRemote();
        if (remote != null) {
            remote.setImageBitmap(bitmap);
        }
    }

    /**
     * Unlike setImageBitmap, a movie always schedules a fit, and a non-positive duration falls
     * back to 1000 ms so onDraw can loop it.
     */
    public void setImageMovie(final Movie movie) {
        bitmap = null;
        pendingFit = true;

        this.movie = movie;
        updateImageSize();

        if (movie != null) {
            int duration = movie.duration();
            movieDuration = duration > 0 ? duration : 1000;
        }

        invalidate();
        requestLayout();

        startAnimation();

        TouchImageDisplay remote = getRemote();
        if (remote != null) {
            remote.setImageMovie(movie);
        }
    }

    /**
     * Sizes and the matrix keep their values; onDraw shows the empty indicator if enabled.
     */
    public void setImageNull() {
        stopAnimation();

        bitmap = null;
        movie = null;

        invalidate();
        requestLayout();

        TouchImageDisplay remote = getRemote();
        if (remote != null) {
            remote.setImageNull();
        }
    }

    public void setLockHorizontal(final boolean locked) {
        horizontalLocked = locked;
    }

    public void setLockVertical(final boolean locked) {
        verticalLocked = locked;
    }

    public void setOnImageFlipListener(final ImageFlipListener imageFlipListener) {
        this.imageFlipListener = imageFlipListener;
    }

    /**
     * Does not refit by itself.
     */
    public void setPrescale(final float prescale) {
        this.prescale = prescale;
    }

    public void setRemoteMirrorProvider(final RemoteMirrorProvider remoteMirrorProvider) {
        this.remoteMirrorProvider = remoteMirrorProvider;
    }

    /**
     * Rotation will be applied clockwise following the Android convention.
     *
     * @param rotation Rotation in degrees.  Must be one of 0, 90, 180, or 270.
     */
    public void setRotation(final int rotation) {
        // Movies ignore rotation. Without a bitmap the angle is only stored, and setImageBitmap
        // applies it through updateImageSize.
        if (movie != null) {
            return;
        }
        this.rotation = rotation;
        if (bitmap == null) {
            return;
        }
        // Sizes are swapped before fitting so zoomFit centres the turned image.
        updateImageSize();
        zoomFit();
    }

    public void setTouchEnabled(final boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * Kept because zoomFitSmooth and zoomInSmooth animate the property named zoom, which
     * ObjectAnimator reaches by reflection through this setter.
     */
    @Keep
    public synchronized void setZoom(final float magnification) {
        if (bitmap == null && movie == null) {
            return;
        }
        float currentScale = getScale(imageMatrix);
        if (currentScale < magnification) {
            // Converts a ratio into the step count zoomIn expects: going from 2.0 to 3.0 needs a
            // factor of 1.5, so the count is 0.5 / zoomStep and zoomIn multiplies by exactly 1.5.
            float delta = ((magnification / currentScale) - 1) / zoomStep;
            zoomIn(delta);
        } else {
            float delta = ((currentScale / magnification) - 1) / zoomStep;
            zoomOut(delta);
        }
    }

    /**
     * Pushes the current image to the mirror; nothing is sent when there is no image.
     */
    public void updateRemote() {
        TouchImageDisplay remote = getRemote();
        if (remote == null) {
            return;
        }

        if (bitmap != null) {
            remote.setImageBitmap(bitmap);
        } else if (movie != null) {
            remote.setImageMovie(movie);
        }
    }

    /**
     * Shows the image at one image pixel per screen pixel, scaled about the view centre, then
     * clamps it into place.
     */
    public synchronized void zoomActual() {
        if (bitmap == null && movie == null) {
            return;
        }
        this.scale = 1;

        Matrix m = new Matrix();
        float pivotX = viewWidth / 2f;
        float pivotY = viewHeight / 2f;
        m.setScale(scale, scale, pivotX, pivotY);
        applyRotation(m);
        clampMatrix(m);

        imageMatrix = m;
        invalidate();
    }

    /**
     * Rotation first puts the turned image at the origin with size scaledSize, then scaling and
     * centring follow, so the image covers the view with the overflow split evenly.
     */
    public synchronized void zoomFill() {
        if (bitmap == null && movie == null) {
            return;
        }

        this.scale = getFillScale();

        Matrix m = new Matrix();
        applyRotation(m);
        m.postScale(scale * prescale, scale * prescale);
        m.postTranslate(((viewWidth - scaledSize.first * scale * prescale) / 2), ((viewHeight - scaledSize.second * scale * prescale) / 2));

        imageMatrix = m;
        invalidate();
    }

    /**
     * Same steps as zoomFill with the fit scale: a 2000 by 1000 image in a 1000 by 2000 view gives
     * scale 0.5 and a translation of (0, 750).
     */
    public synchronized void zoomFit() {
        if (bitmap == null && movie == null) {
            return;
        }

        this.scale = getFitScale();

        Matrix m = new Matrix();
        applyRotation(m);
        m.postScale(scale * prescale, scale * prescale);
        m.postTranslate(((viewWidth - scaledSize.first * scale * prescale) / 2), ((viewHeight - scaledSize.second * scale * prescale) / 2));

        imageMatrix = m;
        invalidate();
    }

    /**
     * Animates setZoom from the current to the fit scale over 300 ms, scaling about the view
     * centre through zoomIn or zoomOut rather than rebuilding the matrix.
     */
    public void zoomFitSmooth() {
        final float currentScale = getScale(imageMatrix);
        final float fitScale = getFitScale();

        ObjectAnimator.ofFloat(this, "zoom", currentScale, fitScale).setDuration(300).start();
    }

    /**
     * Multiplies by 1 plus percentage times zoomStep about the view centre; a step past
     * MAXIMUM_SCALE is scaled back to exactly that value. Translation is left unclamped.
     */
    public synchronized void zoomIn(final float percentage) {
        if (bitmap == null && movie == null) {
            return;
        }
        if (scale > MAXIMUM_SCALE) {
            return;
        }

        float magnification = 1.0f + (percentage * zoomStep);

        Matrix m = new Matrix(imageMatrix);
        m.postScale(magnification, magnification, getWidth() / 2f, getHeight() / 2f);
        scale = getScale(m);
        if (scale > MAXIMUM_SCALE) {
            m.postScale(MAXIMUM_SCALE / scale, MAXIMUM_SCALE / scale, getWidth() / 2f, getHeight() / 2f);
            scale = getScale(m);
        }

        imageMatrix = m;
        invalidate();
    }

    /**
     * Targets the scale one zoomIn call with the same percentage would reach, animated over 300
     * ms.
     */
    public void zoomInSmooth(final float percentage) {
        final float currentScale = getScale(imageMatrix);
        final float targetScale = (1.0f + (percentage * zoomStep)) * currentScale;

        ObjectAnimator.ofFloat(this, "zoom", currentScale, targetScale).setDuration(300).start();
    }

    /**
     * Divides by the factor zoomIn multiplies by, so zoomIn(p) then zoomOut(p) restores the scale.
     * A step landing at 0.2 with a minimum of 0.25 is scaled back up by 1.25, and the result is
     * clamped into the view.
     */
    public synchronized void zoomOut(final float percentage) {
        if (bitmap == null && movie == null) {
            return;
        }
        if (scale < minimumScale) {
            return;
        }

        float magnification = 1.0f / (1.0f + (percentage * zoomStep));
        float pivotX = viewWidth / 2f;
        float pivotY = viewHeight / 2f;

        Matrix m = new Matrix(imageMatrix);
        m.postScale(magnification, magnification, pivotX, pivotY);
        float clampedMagnification = getScale(m);
        if (clampedMagnification < minimumScale) {
            float fix = minimumScale / clampedMagnification;
            m.postScale(fix, fix, pivotX, pivotY);
        }
        scale = getScale(m);
        clampMatrix(m);
        imageMatrix = m;
        invalidate();
    }
}
