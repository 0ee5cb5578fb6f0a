/*
 * Decodes an image from an encoded path on a background task and shows it as header content. The
 * constructor picks one of two child views from the animation preference: a FadeImageView that
 * starts transparent and fades in, or a plain center-cropped ImageView. The task thread stores the
 * decoded result in the bitmap field and posts the display step through the handler. release
 * recycles that bitmap. Decode failures are only logged, so the view stays empty.
 */
package nextapp.fx.ui.tabactivity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.core2.Preferences;
import app.core3.MemoryAllocationException;
import app.dirlist.CatalogFactory;
import app.res.Strings;
import app.task.TaskThread;
import app.ui.util.ViewUtil;

import image.decode.ImageDecodeException;
import image.decode.ImageDecoder;

import widget.FadeImageView;

public class AsyncImageLayout extends FrameLayout implements HeaderContent {
    /**
     * Created on the thread that builds the view, normally the UI thread, so work posted from the
     * task thread runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Written by the task thread in decodeImage, wrapped for display by showBitmap on the handler
     * thread, and recycled by release.
     */
    private Bitmap bitmap;
    /**
     * Exactly one of fallbackImage and primaryImage is non-null, chosen in the constructor; every
     * method checks which one exists.
     */
    private final ImageView fallbackImage;
    private final FadeImageView primaryImage;
    private final int targetSize;

    private AsyncImageLayout(Context context, int targetSize) {
        super(context);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        this.targetSize = targetSize;

        boolean animations = Preferences.getInstance(context).isAnimation();
        if (animations) {
            primaryImage = new FadeImageView(context);
            // primaryImage is assigned first because setImageAlpha reads it; starting at alpha 0
            // lets fadeInImage ramp it up to 1.
            setImageAlpha(0f);
            primaryImage.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
            addView(primaryImage);
            fallbackImage = null;
        } else {
            fallbackImage = new ImageView(context);
            fallbackImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            fallbackImage.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
            addView(fallbackImage);
            primaryImage = null;
        }
    }

    public AsyncImageLayout(Context context, String encodedPath, int orientation, int targetSize) {
        this(context, targetSize);

        // The constructor returns at once and the decode runs on a TaskThread labelled with the
        // string resource.
        new TaskThread(AsyncImageLayout.class, context.getString(Strings.taskLoadImage), () -> loadImageAsync(encodedPath, orientation)).start();
    }

    private void fadeInImage() {
        // Animates the view's alpha property from 0 to 1 over 1000 ms.
        ValueAnimator animator = ObjectAnimator.ofFloat(primaryImage, "alpha", 0, 1f);
        animator.setDuration(1000);
        animator.start();
    }

    private void showDrawable(Drawable d) {
        if (primaryImage != null) {
            primaryImage.setImageDrawable(d);
            fadeInImage();
        } else if (fallbackImage != null) {
            fallbackImage.setImageDrawable(d);
        }
    }

    private void showBitmap(Resources resources) {
        Drawable d = new BitmapDrawable(resources, bitmap);
        showDrawable(d);
    }

    private void loadImageAsync(String path, int orientation) {
        decodeImage(path, orientation);
    }

    private void decodeImage(String path, int orientation) {
        // The default message covers MemoryAllocationException; ImageDecodeException replaces it
        // with "Invalid image.".
        String message = "Out of memory.";
        Exception error;
        try {
            Context context = getContext();
            Resources resources = getResources();

            int screenWidth = resources.getDisplayMetrics().widthPixels;

            // The sample size is computed from one stream source using the screen width and
            // orientation, and a fresh stream source is obtained for the decode itself.
            int sampleSize = ImageDecoder.computeSampleSize(CatalogFactory.getStreamSource(context, path), screenWidth, orientation, true);
            bitmap = ImageDecoder.decodeSampled(CatalogFactory.getStreamSource(context, path), sampleSize, targetSize);

            // The drawable is built and shown on the handler's thread rather than on this task
            // thread.
            handler.post(() -> showBitmap(resources));

            // Returning here skips the warning log used by both failure paths.
            return;
        } catch (ImageDecodeException e) {
            error = e;
            message = "Invalid image.";
        } catch (MemoryAllocationException e) {
            error = e;
        }

        Log.w("nextapp.fx", message, error);
    }

    @Override
    public void release() {
        // Clearing the field after recycling makes a second call a no-op.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void setBaseHeight(int baseHeight) {
        // Only the animated view is resized; the fallback keeps its match-parent layout.
        if (primaryImage == null) {
            return;
        }
        // Full width at the header's base height, centered in this layout.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, baseHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        primaryImage.setLayoutParams(params);
    }

    public void setImageAlpha(float alpha) {
        // No-op when animations are off.
        if (primaryImage == null) {
            return;
        }
        primaryImage.setAlpha(alpha);
    }
}
