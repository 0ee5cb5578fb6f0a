/*
 * Draws a ring split into coloured wedges sized in proportion to the given values, or eight
 * alternating 45-degree wedges that an AnimationLoop rotates on a 16 ms timer. The view and its
 * loop share the state, angle and transition fields. startIndeterminate sets INDETERMINATE and
 * starts the loop. A later setValues switches to TRANSITION, in which the spinner thins out and
 * the value ring grows over one second before the loop settles on PROGRESS.
 */
package nextapp.fx.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;

import app.ui.util.ViewUtil;

/**
 * Circular progress indicator drawing proportional value arcs, with an indeterminate spinning mode.
 */
public class CircularProgressView extends View {

    private enum AnimationState {
        PROGRESS,
        TRANSITION,
        INDETERMINATE
    }

    private final static class AnimationLoop {

        /**
         * Cleared by stop, by the final transition tick, or when the view is not shown; once
         * cleared, the loop posts no further frames.
         */
        private boolean running = true;
        private final CircularProgressView view;

        private final Handler handler = new Handler();
        {
            //noinspection Convert2Lambda
            frameTick = new Runnable() {
                @Override
                public void run() {
                    if (! running) return;
                    long t = System.currentTimeMillis();

                    if (view.state == AnimationState.TRANSITION) {
                        // Seconds elapsed since setValues began the transition; for example, 250
                        // ms gives 0.25.
                        float p = (float) (t - view.transitionStart) / 1000;
                        if (p > 1) {
                            view.state = AnimationState.PROGRESS;
                            // Stopping here only clears running, so the rest of this tick still
                            // updates the angle and invalidates once, which draws the PROGRESS
                            // state.
                            AnimationLoop.this.stop();
                        } else {
                            view.transitionProgress = Math.max(0, p);
                        }
                    }

                    // The rotation comes from the clock at 5 degrees per second, so skipped frames
                    // do not slow the spin.
                    float angle = (float) (t / 200.0 % 360.0);
                    if (view.isShown()) {
                        view.angle = angle;
                        view.invalidate();
                        if (running) {
                            handler.postDelayed(frameTick, 16);
                        }
                    } else {
                        // A view that is not shown ends the loop; startIndeterminate then sees
                        // running as false and builds a new loop.
                        running = false;
                    }
                }
            };
        }

        private final Runnable frameTick;

        private AnimationLoop(CircularProgressView view) {
            this.view = view;
        }

        public void stop() {
            running = false;
            view.invalidate();
        }

        public void start() {
            handler.post(frameTick);
        }
    }

    private int progressWidth;

    /**
     * Wedge sizes and their sum; each wedge spans value × 360 / total degrees.
     */
    private float[] values;
    private float total;
    private int[] colors = new int[] {0xff009688, 0xffffffff};
    private int fillColor = 0xffefefef;
    private float angle = -90;

    /**
     * A value of zero or less means the smaller of width and height is used when drawing, and 16dp
     * when measuring.
     */
    private int size = -1;
    private float startAngle = -90;

    private AnimationState state = AnimationState.PROGRESS;
    private long transitionStart;
    private float transitionProgress;

    private AnimationLoop animator;

    private final Path path;
    private final RectF bounds;
    private final Paint paint;

    @SuppressWarnings("WeakerAccess")
    public CircularProgressView(Context context) {
        super(context);

        this.progressWidth = ViewUtil.dpToPxInt(context, 20);
        this.path = new Path();
        this.bounds = new RectF();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.values = new float[] {1, 999};
        this.total = 1;
    }

    public void startIndeterminate() {
        // A loop that is still running is kept; a stopped one is discarded and replaced.
        if (animator != null) {
            if (animator.running) return;
            animator.stop();
            animator = null;
        }
        state = AnimationState.INDETERMINATE;
        animator = new AnimationLoop(this);
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.stop();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        int s = size <= 0 ? Math.min(width, height) : size;
        int p = progressWidth;

        // Example: s = 200 and p = 20 give an inner diameter w of 160; dx centres the square
        // horizontally while its top stays at 0.
        int w = s - (p * 2);
        int dx = (width - s) / 2;

        paint.setColor(fillColor);
        // The background radius is the ring's midline, halfway between the inner and outer radius:
        // (160 + 200) / 4 = 90.
        float r = (float) (w + s) / 4;
        canvas.drawCircle((float) width / 2, (float) height / 2, r, paint);

        if (state != AnimationState.INDETERMINATE) {
            float sa = 0;

            int indentX = 0;
            if (state == AnimationState.TRANSITION) {
                // During the transition the outer edge starts at the inner edge and moves out;
                // with p = 20 and progress 0.25 the indent is 15, so the wedge is 5 px thick.
                float indent = (float) progressWidth * (1 - transitionProgress);
                indentX = (int) indent;
            }

            for (int i = 0; i < values.length; i++) {
                float arc = values[i] * 360 / total;
                // A single value holding the whole total would sweep 360 degrees; the cap keeps it
                // at 359.
                arc = Math.min(359, arc);

                path.reset();

                // The path runs forward along the inner edge, then backward along the outer edge,
                // closing into an annular wedge.
                bounds.set(p + dx, p, p + w + dx, p + w);
                path.arcTo(bounds, (startAngle + sa) % 360, arc);

                bounds.set(indentX + dx, indentX, s + dx - indentX, s - indentX);
                path.arcTo(bounds, (startAngle + sa + arc) % 360, -arc);

                paint.setColor(colors[i % colors.length]);
                canvas.drawPath(path, paint);

                sa += arc;
            }
        }

        if (state != AnimationState.PROGRESS) {
            int indentX = 0;
            if (state == AnimationState.TRANSITION) {
                // The spinner's inner edge moves outward as transitionProgress grows, thinning the
                // spinner to nothing at 1.
                float indent = (float) progressWidth * transitionProgress;
                indentX = (int) indent;
            }

            float arc = 45;
            float sa = 0;
            // Eight 45-degree wedges cover the full circle, cycling through the colors.
            for (int i = 0; i < 8; i++) {
                arc = Math.min(359, arc);

                path.reset();

                bounds.set(p - indentX + dx, p - indentX, p + w + indentX + dx, p + w + indentX);
                path.arcTo(bounds, (angle + sa) % 360, arc);

                bounds.set(dx, 0, s + dx, s);
                path.arcTo(bounds, (angle + sa + arc) % 360, -arc);

                paint.setColor(colors[i % colors.length]);
                canvas.drawPath(path, paint);

                sa += arc;
            }
        }
    }

    @Override
    @SuppressLint("SwitchIntDef")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults to a 16dp square when no size is set; AT_MOST caps it, EXACTLY overrides it,
        // and other modes use it as is.
        int w = size <= 0 ? ViewUtil.dpToPxInt(getContext(), 16) : size;
        int h = w;

        int measuredWidth;
        int measuredHeight;

        int wms = MeasureSpec.getMode(widthMeasureSpec);
        switch(wms) {
            case MeasureSpec.AT_MOST:
                measuredWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), w);
                break;

            case MeasureSpec.EXACTLY:
                measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;

            default:
                measuredWidth = w;
        }

        int hms = MeasureSpec.getMode(heightMeasureSpec);
        switch(hms) {
            case MeasureSpec.AT_MOST:
                measuredHeight = Math.min(MeasureSpec.getSize(heightMeasureSpec), h);
                break;

            case MeasureSpec.EXACTLY:
                measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;

            default:
                measuredHeight = h;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        invalidate();
    }

    public void setProgressWidth(int progressWidth) {
        // Takes effect on the next draw, because this setter does not invalidate.
        this.progressWidth = progressWidth;
    }

    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setValues(float[] values) {
        // An indeterminate view with a loop hands over to TRANSITION, which the loop finishes
        // after one second; without a loop the view jumps straight to PROGRESS.
        if (state == AnimationState.INDETERMINATE && animator != null) {
            state = AnimationState.TRANSITION;
            transitionStart = System.currentTimeMillis();
        } else if (state == AnimationState.INDETERMINATE) {
            state = AnimationState.PROGRESS;
        }

        this.total = 0;

        // Null becomes an empty array, which leaves total at 0 and draws no wedges.
        if (values == null) {
            values = new float[0];
        }

        for (float value : values) {
            total += value;
        }
        this.values = values;
        invalidate();
    }
}
