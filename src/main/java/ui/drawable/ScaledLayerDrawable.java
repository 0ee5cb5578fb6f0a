/*
 * Builds a two-layer drawable with a backdrop image below and a faded, enlarged app icon above.
 * Both layers are tilted six degrees counterclockwise when a user preference, read once at
 * construction, is set. Each layer is an anonymous Drawable that wraps a resource drawable and
 * passes alpha, color filter and opacity on to it. Each layer applies its rotation and scaling to
 * the canvas between save and restore, so the transforms don't carry over to the other layer. The
 * backdrop reports a fixed 1920 by 1080 intrinsic size instead of its resource's size.
 */
package ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

import app.core2.Preferences;

import app.res.DrawableIds;

import androidx.core.content.res.ResourcesCompat;

public class ScaledLayerDrawable extends LayerDrawable {

    public ScaledLayerDrawable(Context context) {
        // Array order sets draw order: the backdrop is index 0 and is drawn first, with the icon
        // on top.
        super(new Drawable[]{createBackdropLayer(context), createIconLayer(context)});
    }

    private static Drawable createIconLayer(final Context context) {
        // Read once here, so a later change to the preference only affects drawables built after
        // it.
        final boolean rotate = Preferences.getInstance(context).isIconRotated();
        Drawable srcDrawable = ResourcesCompat.getDrawable(context.getResources(), DrawableIds.ICON, null);
        if (srcDrawable == null) {
            Log.d("nextapp.fx", "NO SRC DRAWABLE");
            // A missing icon resource gives a transparent layer, so the backdrop is still drawn on
            // its own.
            return new ColorDrawable(Color.TRANSPARENT);
        }
        // mutate gives this icon its own state, so the alpha set next doesn't change other
        // drawables loaded from the same resource.
        final Drawable icon = srcDrawable.mutate();
        // 79 out of 255, roughly 31 percent opacity.
        icon.setAlpha(79);

        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                if(rotate) {
                    // Rotation and scaling turn around the canvas origin, not the layer's center,
                    // so the scaled icon grows toward the right and bottom.
                    canvas.rotate(-6);
                }
                canvas.scale(1.15F, 1.15F);
                // The icon takes this layer's current bounds on every draw, so it follows whatever
                // bounds the LayerDrawable assigns.
                icon.setBounds(getBounds());
                icon.draw(canvas);
                canvas.restore();
            }

            @Override
            public int getIntrinsicHeight() {
                return icon.getIntrinsicHeight();
            }

            @Override
            public int getIntrinsicWidth() {
                return icon.getIntrinsicWidth();
            }

            @Override
            public int getOpacity() {
                return icon.getOpacity();
            }

            @Override
            public void setAlpha(int alpha) {
                icon.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(final ColorFilter cf) {
                icon.setColorFilter(cf);
            }
        };
    }

    private static Drawable createBackdropLayer(final Context context) {
        final boolean rotate = Preferences.getInstance(context).isIconRotated();
        final Drawable backdrop = context.getResources().getDrawable(DrawableIds.BACKDROP_ICON);
        // A scratch rectangle filled again on each draw, so drawing allocates nothing.
        final Rect bounds = new Rect();
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                if (rotate) {
                    canvas.rotate(-6);
                    // When tilted, the backdrop is enlarged 15 percent about its center; otherwise
                    // it uses the layer bounds unchanged.
                    scaleBoundsAround(getBounds(), bounds, 1.15F);
                } else {
                    bounds.set(getBounds());
                }
                backdrop.setBounds(bounds);
                backdrop.draw(canvas);
                canvas.restore();
            }

            @Override
            public int getIntrinsicHeight() {
                // A fixed value, not taken from the backdrop resource.
                return 1080;
            }

            @Override
            public int getIntrinsicWidth() {
                return 1920;
            }

            @Override
            public int getOpacity() {
                return backdrop.getOpacity();
            }

            @Override
            public void setAlpha(int alpha) {
                backdrop.setAlpha(alpha);
            }

            @Override
            public void setBounds(Rect bounds) {
                // Only calls the superclass; draw reads the stored bounds through getBounds.
                super.setBounds(bounds);
            }

            @Override
            public void setColorFilter(final ColorFilter cf) {
                backdrop.setColorFilter(cf);
            }
        };
    }

    private static void scaleBoundsAround(Rect bounds, Rect modifiedBounds, float scale) {
        int centerX = bounds.centerX();
        int centerY = bounds.centerY();
        // Example: bounds 0,0 to 100,200 have center 50,100. The scaled sizes 115 and 230 halve to
        // 57 and 115, giving -7, -15, 107, 215. Truncating the halves can leave the result a pixel
        // narrower than the scaled size.
        int newWidth = (int) (bounds.width() * scale);
        int newHeight = (int) (bounds.height() * scale);
        int halfWidth = newWidth / 2;
        int halfHeight = newHeight / 2;
        modifiedBounds.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    }
}
