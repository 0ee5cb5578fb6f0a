package app.ui.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

import app.drawable.ColorUtil;
import app.ui.util.ViewUtil;

/**
 * Draws a gradient shadow under the host's top edge plus divider lines and tint fills around the
 * host bounds.
 */
public class ShadowView extends View {

    /**
     * This interface represents an object which can "host" a ShadowView.
     */
    public interface ShadowHost {
        /**
         * Retrieve the Rectangular boundaries to which the Shadow should be applied.
         *
         * @return The space in which to display the shadow.
         */
        Rect getHostBounds();

        /**
         * Determines whether the shadow should be drawn
         *
         * @return True if the drop shadow should be drawn.
         */
        boolean isShadowVisible();

        /**
         * Retrieve the current primary color for the host, used to fill the area above the host bounds.
         *
         * @return primary application color, or 0 for no fill.
         */
        int getPrimaryColor();

        /**
         * Gets the color that should be used as the background below the host bounds.
         *
         * @return The tint color for this shadow view, or 0 to use the theme's color.
         */
        int getTintColor();
    }

    /**
     * Alpha fades from 0x2F to fully transparent, paired one-to-one with SHADOW_STOPS; both arrays
     * must stay the same length.
     */
    private final static int[] SHADOW_COLORS =
            { 0x2F000000, 0x27000000, 0x1F000000, 0x17000000, 0x0F000000, 0x07000000, 0x0 };

    private final static float[] SHADOW_STOPS = { 0, .09f, .21f, .36f, .54f, .75f, 1 };

    private final Paint linePaint = new Paint();

    private final Paint fillPaint = new Paint();

    private final Paint shadowPaint = new Paint();

    private final Rect clipRect = new Rect();

    private final Rect shadowRect = new Rect();

    private final Rect hostRect = new Rect();

    private final ThemeBuilder settings;

    private final float strokeWidth;

    private final int shadowHeight;

    private Shader gradientShader;

    private ShadowHost host;

    /**
     * Construct a new ShadowView.
     *
     * @param context The Context to be used.
     * @param host    The host on which to draw a shadow.
     */
    public ShadowView(final Context context, final ShadowHost host) {
        super(context);
        this.host = host;
        this.settings = ThemeBuilder.from(context);
        // At least one pixel wide so the line never vanishes on low-density screens.
        this.strokeWidth = Math.max(1f, ViewUtil.dpToPx(context, 1f));
        setWillNotDraw(false);

        linePaint.setColor(0x1F000000);
        linePaint.setStrokeWidth(strokeWidth);

        shadowHeight = ViewUtil.dpToPxInt(context, 3);
    }

    /**
     * Must be called whenever host bounds change, since onDraw only uses the copy stored in
     * hostRect.
     */
    public void updateGradient() {
        hostRect.set(host.getHostBounds());
        // The gradient runs vertically over shadowHeight pixels starting at the host top; CLAMP
        // keeps edge colors outside that band.
        gradientShader = new LinearGradient(0, hostRect.top, 0, hostRect.top + shadowHeight, SHADOW_COLORS, SHADOW_STOPS,
                Shader.TileMode.CLAMP);
        shadowPaint.setShader(gradientShader);

        // It's going to be drawn next.
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        canvas.getClipBounds(clipRect);
        // Nothing is drawn above the host when its top is at 0.
        if (host.isShadowVisible() && hostRect.top > 0) {
            final int primaryColor = host.getPrimaryColor();
            // A primary color of 0 means no fill above the host.
            if (primaryColor != 0) {
                fillPaint.setColor(ColorUtil.replaceAlpha(primaryColor, 0xdf));
                canvas.drawRect(clipRect.left, clipRect.top, clipRect.right, clipRect.top + hostRect.top, fillPaint);
            }
            // Before the first updateGradient no shader exists, so the shadow band is skipped.
            if (gradientShader != null) {
                shadowRect.set(clipRect.left, clipRect.top + hostRect.top, clipRect.right, clipRect.top + hostRect.top + shadowHeight);
                canvas.drawRect(shadowRect, shadowPaint);
            }
        }

        if (landscape) {
            if (hostRect.right > 0) {
                // Half the stroke width is added so the line sits just outside the host edge
                // rather than centered on it.
                canvas.drawLine(clipRect.right - hostRect.right + (strokeWidth / 2), hostRect.top,
                        clipRect.right - hostRect.right + (strokeWidth / 2), clipRect.bottom, linePaint);
            }
            if (hostRect.left > 0) {
                canvas.drawLine(clipRect.left + hostRect.left - (strokeWidth / 2), hostRect.top,
                        clipRect.left + hostRect.left - (strokeWidth / 2), clipRect.bottom, linePaint);
            }
        } else {
            // In portrait the bottom divider and tint only appear when the space below the host is
            // at least 1.5 times the theme base size.
            if (hostRect.bottom >= 3 * settings.baseSize / 2) {
                canvas.drawLine(clipRect.left, clipRect.bottom - hostRect.bottom + (strokeWidth / 2),
                        clipRect.right, clipRect.bottom - hostRect.bottom + (strokeWidth / 2), linePaint);
                int tintColor;
                // A tint of 0 falls back to the theme's content background color.
                if (host.getTintColor() == 0) {
                    tintColor = settings.contentBackgroundColor();
                } else {
                    tintColor = host.getTintColor();
                }
                fillPaint.setColor(ColorUtil.replaceAlpha(tintColor, 0xaf));
                canvas.drawRect(clipRect.left, clipRect.bottom - hostRect.bottom + (strokeWidth / 2), clipRect.right, clipRect.bottom, fillPaint);
            }
        }
    }

    /**
     * Sets the active ShadowHost for this view.
     *
     * @param host The host to be used.
     */
    public void setHost(ShadowHost host) {
        this.host = host;
        // Recomputes the gradient and redraws for the new host's bounds.
        updateGradient();
    }
}
