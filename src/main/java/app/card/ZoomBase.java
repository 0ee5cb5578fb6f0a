/*
 * Turns a two-finger pinch over a FrameLayout into zoom callbacks when zoom is enabled.
 * onInterceptTouchEvent takes over any multi-pointer event, so the children lose the gesture once
 * a second finger lands. onTouchEvent then measures the distance between the first two pointers
 * and reports its change in density-independent units. It reports INITIAL once the change first
 * exceeds the touch slop, INTERMEDIATE after that, and FINAL when a finger lifts or the stream is
 * cancelled. distancePrevious and zoomInitialized carry the gesture state between events, with -1
 * marking that no baseline distance is set.
 */
package app.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class ZoomBase extends FrameLayout {

    private final float displayDensity;

    private final int touchSlopPx;

    private ZoomListener onZoomListener;

    /**
     * -1 means no baseline; real distances are never negative, so the sentinel cannot clash with
     * one.
     */
    private float distancePrevious = -1f;

    private boolean zoomInitialized = false;

    private boolean zoomEnabled = false;

    public ZoomBase(Context context) {
        this(context, null);
    }

    public ZoomBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlopPx = ViewConfiguration.get(context).getScaledTouchSlop();
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        displayDensity = dm.density;
    }

    private void zoom(ZoomPhase phase, int change) {
        if (this.onZoomListener != null) this.onZoomListener.onZoom(phase, change);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (zoomEnabled && ev.getPointerCount() > 1) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is consumed even when zoom is disabled.
        if (!zoomEnabled) return true;

        int action = event.getAction() & MotionEvent.ACTION_MASK;

        int pointerCount = event.getPointerCount();

        float x1 = event.getX(0);
        float y1 = event.getY(0);

        // A baseline is set from the current event whenever none exists, so the first move after a
        // reset yields a change of 0.
        if (distancePrevious == -1f && pointerCount > 1) {
            float x2 = event.getX(1);
            float y2 = event.getY(1);

            float distanceX = x2 - x1;
            float distanceY = y2 - y1;

            distancePrevious = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
        }

        switch (action) {

        case MotionEvent.ACTION_DOWN:
            distancePrevious = -1f;
            break;

        case MotionEvent.ACTION_MOVE:
            if (pointerCount > 1) {
                float x2 = event.getX(1);
                float y2 = event.getY(1);

                float distanceX = x2 - x1;
                float distanceY = y2 - y1;

                float distance = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);

                // The baseline only advances once an event is reported, so before the gesture
                // starts the change builds up from a fixed start point until it passes the slop.
                float change = distancePrevious > -1f ? distance - distancePrevious : 0f;

                if (zoomInitialized || Math.abs(change) > this.touchSlopPx) {
                    ZoomPhase phase = zoomInitialized ? ZoomPhase.INTERMEDIATE : ZoomPhase.INITIAL;
                    zoomInitialized = true;
                    // The pixel change is divided by density and truncated. Example: distance
                    // rising from 200 to 230 px at density 2 with a slop of 16 reports INITIAL
                    // with 15, while a 1.5 px step at density 2 reports 0.
                    int zoomLevel = (int) (change / displayDensity);
                    zoom(phase, zoomLevel);
                    distancePrevious = distance;
                }
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            // A new finger resets the baseline, so the jump in distance caused by adding a pointer
            // is not counted as zoom.
            distancePrevious = -1;
            break;

        // Lifting any finger, or a cancelled stream, ends a started gesture with FINAL and 0.
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (zoomInitialized) {
                zoom(ZoomPhase.FINAL, 0);
                zoomInitialized = false;
            }
            distancePrevious = -1f;
            break;
        }

        return true;
    }

    public void setOnZoomListener(ZoomListener zoomListener) {
        this.onZoomListener = zoomListener;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public interface ZoomListener {

        void onZoom(ZoomPhase phase, int zoomLevel);
    }

    public enum ZoomPhase {

        INITIAL,
        INTERMEDIATE,
        FINAL
    }
}
