/*
 * Converts the requested size to pixels, has ImageDecoder pick a sample size and decode the image,
 * and wraps the bitmap as a drawable. Every failure is turned into an ImageDecodeException.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.core3.MemoryAllocationException;
import app.ui.util.ViewUtil;
import app.util2.StreamSource;

import image.decode.ImageDecodeException;
import image.decode.ImageDecoder;

/**
 * A thumbnail decoded from an image stream, sampled down to about the requested size (given in sp).
 */
public class ThumbnailImage extends BitmapDrawable {

    private ThumbnailImage(Context context, Bitmap bitmap) {
        super(context.getResources(), bitmap);
    }

    /**
     * Decodes the image at the largest power-of-two sampling that keeps it at least the requested
     * size. A picture is sampled to cover the box; a page of text or a document (text true) to fit
     * in it, so the whole page stays readable.
     */
    public static ThumbnailImage create(Context context, StreamSource source, int width, int height, boolean text)
            throws ImageDecodeException {
        // Sizes are given in sp, so the thumbnail follows the user's font scale as well as the
        // screen density.
        int widthPx = ViewUtil.spToPx(context, width);
        int heightPx = ViewUtil.spToPx(context, height);
        int sampleSize = ImageDecoder.computeSampleSize(source, widthPx, heightPx, !text);
        Bitmap bitmap;
        try {
            bitmap = ImageDecoder.decodeSampled(source, sampleSize, 0);
        } catch (MemoryAllocationException e) {
            // Running out of memory is reported as a decode failure, so callers catch only one
            // exception type.
            throw new ImageDecodeException("Insufficient memory to decode thumbnail.", e);
        }
        if (bitmap == null) {
            // A decoder that returns no bitmap is reported the same way, instead of producing an
            // empty drawable.
            throw new ImageDecodeException("Could not decode image from stream.", null);
        }
        return new ThumbnailImage(context, bitmap);
    }
}
