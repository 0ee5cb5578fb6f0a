/*
 * Rounds a view's corners through its outline, which shapes both the clip and the shadow.
 */
package app.ui.util;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public class RoundedCorners {

    private RoundedCorners() {
    }

    /**
     * Clips the view (and its shadow) to its bounds with corners of the given radius in pixels.
     */
    public static void apply(View view, final int radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The size is read each time the outline is asked for, so the shape follows later
                // resizes.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Without this, only the shadow follows the rounded outline and the content still draws
        // square.
        view.setClipToOutline(true);
    }
}
