/*
 * A rectangle and a visibility flag are set by ContentSplitLayout while the splitter is dragged,
 * and draw fills that rectangle with a fixed color only while the flag is set.
 */
package nextapp.fx.ui.content;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Context for content view splitter overlays.
 */
class SplitterOverlay {
    final Rect bounds;
    private final Drawable overlayDrawable;
    boolean visible;

    SplitterOverlay() {
        bounds = new Rect();
        overlayDrawable = new ColorDrawable(0x7f6f0000);
    }

    void draw(Canvas canvas) {
        if (visible) {
            // The canvas is saved, clipped and restored so that the clip does not affect anything
            // drawn afterward.
            canvas.save();
            canvas.clipRect(bounds);
            overlayDrawable.setBounds(bounds);
            overlayDrawable.draw(canvas);
            canvas.restore();
        }
    }
}
