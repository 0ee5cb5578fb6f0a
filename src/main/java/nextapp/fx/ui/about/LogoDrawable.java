/*
 * Draws a striped logo in three horizontal bands, with colors taken from resource IDs that are
 * looked up on every draw. The top band covers the upper 75 percent of the height with seven
 * stripes. A thin middle band, from 75 to 80 percent, repeats some of those colors between
 * separators, and the bottom band fills the rest with six stripes. Each band splits the full width
 * evenly among its colors.
 */
package nextapp.fx.ui.about;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.res.ColorIds;

class LogoDrawable extends Drawable {
    
    private static final int[] stripeColorsTop = new int[] {
        ColorIds.logo_stripe_first, ColorIds.logo_stripe_second, 
        ColorIds.logo_stripe_third, ColorIds.logo_stripe_fourth, 
        ColorIds.logo_stripe_fifth, ColorIds.logo_stripe_sixth,
        ColorIds.logo_stripe_seventh
    };

    private static final int[] stripeColorsMiddle = new int[ ] {
        ColorIds.logo_stripe_seventh, ColorIds.logo_separator, 
        ColorIds.logo_stripe_fifth, ColorIds.logo_separator, 
        ColorIds.logo_stripe_third, ColorIds.logo_separator, 
        ColorIds.logo_stripe_first
    };

    private static final int[] stripeColorsBottom = new int[] {
        ColorIds.logo_base_first, ColorIds.logo_base_second, 
        ColorIds.logo_base_third, ColorIds.logo_separator, 
        ColorIds.logo_separator, ColorIds.logo_separator
    };
    
    private final Resources resources;
    /**
     * One Paint is reused for every stripe, and its color is reset before each rectangle.
     */
    private final Paint paint = new Paint();

    LogoDrawable(Resources resources) {
        this.resources = resources;
    }

    @Override
    public void draw(Canvas canvas) {

        Rect bounds = getBounds();

        float w;
        float pos;

        // Example at the intrinsic 1600 by 900 size: each top stripe is about 228.6 px wide and
        // 675 px tall.
        w = (float) bounds.width() / (float) stripeColorsTop.length;
        int h = (int) ((float) bounds.height() * (0.75f));
        for (int i = 0; i < stripeColorsTop.length; ++i) {
            paint.setColor(resources.getColor(stripeColorsTop[i]));
            pos = w * i;
            // The left and right edges come from w*i and w*(i+1), each truncated separately, so
            // neighbours share an edge with no gap: stripe 1 ends at 457 and stripe 2 starts
            // there.
            canvas.drawRect((int) pos, 0, (int) (w * (i + 1)), h, paint);
        }
        
        w = (float) bounds.width() / (float) stripeColorsMiddle.length;
        // y is the band height, 5 percent of the bounds: at 900 px this band runs from 675 to 720.
        int y = (int) ((float) bounds.height() * (0.05f));
        int top = (int) ((float) bounds.height() * (0.75f));
        for (int i = 0; i < stripeColorsMiddle.length; ++i) {
            paint.setColor(resources.getColor(stripeColorsMiddle[i]));
            pos = w * i;
            canvas.drawRect((int) pos, top, (int) (w * (i + 1)), top + y, paint);
        }
        
        w = (float) bounds.width() / (float) stripeColorsBottom.length;
        // Runs from 80 percent to the bottom: at 900 px, from 720 to 900, with six stripes about
        // 266.7 px wide.
        top = (int) ((float) bounds.height() * (0.8f));
        for (int i = 0; i < stripeColorsBottom.length; ++i) {
            paint.setColor(resources.getColor(stripeColorsBottom[i]));
            pos = w * i;
            canvas.drawRect((int) pos, top, (int) (w * (i + 1)), bounds.bottom, paint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        // Together with the width this gives a 16:9 natural size.
        return 900;
    }

    @Override
    public int getIntrinsicWidth() {
        return 1600;
    }

    @Override
    public int getOpacity() {
        // Reported as opaque; the alpha and color filter calls below are ignored, so drawing never
        // becomes translucent or tinted.
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Do nothing.
    }
}
