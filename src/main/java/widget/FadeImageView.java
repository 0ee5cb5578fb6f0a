/*
 * Draws the image into an offscreen layer and paints a vertical gradient over it with DST_OUT,
 * which erases the image in proportion to the gradient's alpha. The gradient is rebuilt only when
 * the height changes.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.widget.ImageView;

/**
 * A center-cropped image whose top and bottom edges fade out to transparent, so that it blends
 * into whatever lies behind it.
 */
public class FadeImageView extends ImageView {
    private final Paint fadePaint = new Paint();
    /**
     * -1 matches no real height, so the first frame drawn builds the shader.
     */
    private int fadeShaderHeight = -1;

    public FadeImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }
        // Example: a height of 400 gives fadeLength 100 and stops at 0, 0.25, 0.75 and 1, so the
        // top and bottom 100 px fade out.
        int fadeLength = height / 4;
        if (fadeShaderHeight != height) {
            fadeShaderHeight = height;
            // Opaque mask at the edges (removes the image), clear in the middle (keeps it).
            fadePaint.setShader(new LinearGradient(0, 0, 0, height,
                    new int[]{0xff000000, 0x00000000, 0x00000000, 0xff000000},
                    new float[]{0f, fadeLength / (float) height, 1f - fadeLength / (float) height, 1f},
                    Shader.TileMode.CLAMP));
        }
        // Without the layer, DST_OUT would also erase whatever lies under the view in the window.
        int save = canvas.saveLayer(0, 0, width, height, null);
        super.onDraw(canvas);
        canvas.drawRect(0, 0, width, height, fadePaint);
        canvas.restoreToCount(save);
    }
}
