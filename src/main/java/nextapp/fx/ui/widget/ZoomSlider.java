/*
 * Maps gesture steps from ZoomBase onto a zoom level and shows a circular percentage indicator
 * while zooming. Optional notch bands in the gesture track hold the level steady. Each event moves
 * an integer position, converts it to a level, debounces delivery to the subclass's onZoom, and
 * hides the indicator after a pause. setZoom runs the conversion backwards, and
 * setZoomNotchConfiguration recomputes the track geometry before re-deriving the position.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.card.ZoomBase;
import app.drawable.ColorUtil;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

public abstract class ZoomSlider extends ZoomBase {
    private static final int DEFAULT_SIZE = 100;
    private static final int DEFAULT_STEP_COUNT = 1;

    private static class IndicatorView extends FrameLayout {
        private final TextView labelView;
        private final CircularProgressView progressView;
        private final float[] values = new float[] { 0, 0 };

        IndicatorView(Context context) {
            super(context);

            ThemeBuilder theme = ThemeBuilder.from(context);
            progressView = new CircularProgressView(getContext());
            int backgroundInnerColor = theme.contentBackgroundColor();
            int textColor = theme.trimBaseColor();
            int progressBackgroundColor;
            if (theme.contentLight) {
                progressBackgroundColor = Color.WHITE;
            } else {
                progressBackgroundColor = ColorUtil.interpolate(backgroundInnerColor, Color.WHITE, 0.15f, false);
            }
            progressView.setColors(new int[]{textColor, progressBackgroundColor});
            progressView.setFillColor(backgroundInnerColor);
            progressView.setSize(6 * theme.baseSize);
            progressView.setStartAngle(135f);
            progressView.setProgressWidth(theme.baseSize);
            FrameLayout.LayoutParams params = ViewUtil.frameLayoutParams(false, false);
            params.gravity = Gravity.CENTER;
            progressView.setLayoutParams(params);
            addView(progressView);

            labelView = theme.createDefaultTextView(ThemeBuilder.TextStyle.CONTENT_TEXT, null);
            params = ViewUtil.frameLayoutParams(false, false);
            params.gravity = Gravity.CENTER;
            labelView.setLayoutParams(params);
            addView(labelView);
        }

        void setValue(float value, boolean inNotch) {
            String label = ((int) value) + "%";
            values[0] = value;
            // The two ring values always sum to 266.67, so one part grows as the other shrinks.
            // The DEFAULT typeface marks a level that sits in a notch.
            values[1] = 266.66666f - value;
            progressView.setValues(values);
            labelView.setText(label);
            labelView.setTypeface(inNotch ? Typeface.DEFAULT : Fonts.regular);
        }
    }

    private final long messageDuration = 750;
    /**
     * Starts at Integer.MIN_VALUE so the first scheduled apply always reaches onZoom.
     */
    private int appliedZoom = Integer.MIN_VALUE;
    private final Runnable applyZoomRunnable;
    private final Runnable clearZoomRunnable;

    private IndicatorView indicatorView;
    private final ThemeBuilder theme;
    private final Handler uiHandler;

    private int notchCount;
    private int notchSize;
    private int gradientSize;
    private int totalRange;
    private int segmentSize;
    private int position;
    private int zoom;
    private boolean inNotch;
    private int minimumValue = -1000;
    private int maximumValue = 1000;
    /**
     * Computed once from the initial bounds, 1000 - (-1000) = 2000. setBounds changes minimumValue
     * and maximumValue but not range or totalRange.
     */
    private final int range = maximumValue - minimumValue;

    public ZoomSlider(Context context) {
        super(context);
        totalRange = range;

        applyZoomRunnable = () -> applyZoomUpdate();
        clearZoomRunnable = () -> hideZoom();

        theme = ThemeBuilder.from(context);
        setOnZoomListener(new ZoomListener() {
            @Override
            public void onZoom(ZoomPhase phase, int deltaSteps) {
                // Each step moves the position by 5 units, clamped to 0..totalRange. On the FINAL
                // phase, setZoom snaps the position to the canonical spot for the current level,
                // such as the middle of a notch.
                position = Math.min(Math.max(0, position + 5 * deltaSteps), totalRange);
                updateZoom(position);

                if (phase == ZoomPhase.FINAL) setZoom(zoom);

                // Both runnables are reposted on every event. The indicator hides 750 ms after the
                // last event, and onZoom runs 10 ms after the last event in a burst.
                uiHandler.removeCallbacks(clearZoomRunnable);
                uiHandler.postDelayed(clearZoomRunnable, messageDuration);
                uiHandler.removeCallbacks(applyZoomRunnable);
                uiHandler.postDelayed(applyZoomRunnable, 10);
                updateZoom();
            }
        });
        uiHandler = new Handler();
        setZoomNotchConfiguration(DEFAULT_STEP_COUNT, DEFAULT_SIZE);
    }

    private void applyZoomUpdate() {
        // A level that has already been delivered is not sent to onZoom again.
        if (appliedZoom == this.zoom) {
            return;
        }
        appliedZoom = this.zoom;
        onZoom(this.zoom);
    }

    private void hideZoom() {
        if (indicatorView == null) return;
        indicatorView.setVisibility(GONE);
    }

    private void updateZoom() {
        if (indicatorView == null) {
            indicatorView = new IndicatorView(getContext());
            FrameLayout.LayoutParams layoutParams = ViewUtil.frameLayoutParams(false, false);
            layoutParams.topMargin = theme.baseSize * 7 / 2;
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
            indicatorView.setLayoutParams(layoutParams);
            addView(indicatorView);
        } else {
            int indicatorIndex = indexOfChild(indicatorView);
            // Re-adds the indicator when another child was added after it, keeping it the last
            // child so it draws above the others.
            if (indicatorIndex != getChildCount() - 1) {
                if (indicatorIndex != -1) removeView(indicatorView);
                addView(indicatorView);
            }
            indicatorView.setVisibility(VISIBLE);
        }

        // Each 1000 units doubles the factor, so level 0 shows 100%, 1000 shows 200% and -1000
        // shows 50%.
        double zoomFactor = Math.pow(2, ((double) zoom) / 1000);
        int zoomValue = (int) (100 * zoomFactor);
        indicatorView.setValue(zoomValue, inNotch);
    }

    private void updateZoom(int zoomPosition) {
        int newZoom;
        if (notchCount < 1) {
            newZoom = zoomPosition + minimumValue;
            inNotch = false;
        } else {
            // With the defaults (one notch of 100), gradientSize is 1000 and segmentSize is 1100.
            // Before clampLevel, position 500 gives -500, 1050 falls in the notch and gives 0, and
            // 1600 gives 1000 + 500 - 1000 = 500. Positions 0 and 2100 also count as in a notch.
            int notchNumber = zoomPosition / segmentSize;
            int notchRemainder = zoomPosition % segmentSize;
            if (notchRemainder < gradientSize) {
                newZoom = (notchNumber * gradientSize) + notchRemainder;
                inNotch = false;
            } else {
                newZoom = (notchNumber + 1) * gradientSize;
                inNotch = true;
            }
            newZoom += minimumValue;
            if (newZoom == minimumValue) inNotch = true;
        }
        zoom = Zoom.clampLevel(newZoom);
    }

    protected abstract void onZoom(int zoom);

    public void setBounds(int minimum, int maximum) {
        minimumValue = minimum;
        maximumValue = maximum;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        // Only stores the level and moves the position; it neither redraws the indicator nor calls
        // onZoom.
        this.zoom = zoom;
        int newPosition;
        if (notchCount < 1) {
            newPosition = zoom - minimumValue;
        } else {
            // This is the inverse of updateZoom(int). Level 0 gives notch 1 with remainder 0, so
            // the position is 1100 - 50 = 1050, the notch middle. Level -1000 gives -50, which is
            // clamped to 0 below.
            int notch = (zoom - minimumValue) / (range / (notchCount + 1));
            int remainder = (zoom - minimumValue) % (range / (notchCount + 1));
            if (remainder == 0) {
                newPosition = (notch * segmentSize) - (notchSize / 2);
            } else {
                newPosition = notch * segmentSize + remainder;
            }
        }
        position = Math.max(0, Math.min(totalRange, newPosition));
    }

    protected void setZoomNotchConfiguration(int notchCount, int notchSize) {
        this.notchSize = notchSize;
        this.notchCount = notchCount;
        // With one notch of 100, totalRange becomes 2100, gradientSize 1000 and segmentSize 1100;
        // the position is then re-derived from the current level.
        totalRange = range + (notchCount * notchSize);
        gradientSize = range / (notchCount + 1);
        segmentSize = gradientSize + notchSize;
        setZoom(this.zoom);
    }
}
