package image.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import app.core3.AppConstants;
import app.core3.IntPair;
import app.core3.MemoryAllocationException;
import app.core3.ThreadUtils;
import app.util2.StreamSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image decoding and scaling utility.
 */
public class ImageDecoder {

    /**
     * Save the input image scaled to cover the given width and height, keeping its aspect
     * ratio.
     *
     * @param fromImage the image input
     * @param toPath the path to write the scaled output
     * @param withinWidth the width to cover
     * @param withinHeight the height to cover
     *
     * @see #scaleAndSave(StreamSource, String, int, int, int, int, int, int, Bitmap.CompressFormat, int)
     */
    public static void saveScaledImage(final StreamSource fromImage, final String toPath,
            final int withinWidth, final int withinHeight)
    throws	MemoryAllocationException, ImageDecodeException {

        // Scales the image to cover the box. A 400x200 image in 100x100 becomes 200x100, and a
        // 200x400 image becomes 100x200.
        final float maxWidth = withinWidth;
        final float maxHeight = withinHeight;

        final IntPair dimensions = readDimensions(fromImage);
        final float aspectRatio = (float)dimensions.first / dimensions.second;

        final int imageWidth, imageHeight;
        if (aspectRatio > (maxWidth / maxHeight)) {
            imageWidth = (int)(maxHeight * aspectRatio);
            imageHeight = withinHeight;
        } else {
            imageWidth = withinWidth;
            imageHeight = (int)(maxWidth / aspectRatio);
        }

        // The -1 offsets mean no bound on any side, so the full covering size is used.
        scaleAndSave(fromImage, toPath, imageWidth, imageHeight, -1, -1, -1, -1, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Decode the stream with the given sample size, without performing any scaling transform.
     *
     * @param stream the source stream
     * @param sampleSize the bitmap sampling size
     * @param rotation the rotation in degrees
     *
     * @return the decoded image, <code>null</code> if the stream could not be decoded
     *
     * @throws MemoryAllocationException heap size exceeded
     */
    public static Bitmap decodeSampled(StreamSource stream, int sampleSize, int rotation)
    throws MemoryAllocationException {

        warnIfMainThread();

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 or less keeps the decoder default of 1.
            if (sampleSize > 1)
                options.inSampleSize = sampleSize;

            if (rotation == 0)
                return decodeAndClose(stream, options);
            else {
                Bitmap bitmap = decodeAndClose(stream, options);
                if (bitmap == null)
                    return null;

                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                Bitmap bitmapRotated = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                // createBitmap may return the source itself, which must not be recycled in that
                // case.
                if (bitmap != bitmapRotated)
                    bitmap.recycle();

                return bitmapRotated;
            }
        }
        catch (OutOfMemoryError e) {
            Log.d(AppConstants.logTag, "Failed to load image stream due to memory constraints, sample size=" + sampleSize);
            throw new MemoryAllocationException(e);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the largest power of two not above value: 5 gives 4, 8 gives 8 and 1 gives 1. Values
     * below 1 give 0. n ends as the bit length of value, found by halving the search for leading
     * zeros.
     */
    private static int roundToPowerOfTwo(int value) {

        if (value < 1) return 0;

        int mask = 0xFFFF0000;
        int n = 32;

        if ((value & mask) == 0) {
            value <<= 16;
            n -= 16;
        }
        mask <<= 8;
        if ((value & mask) == 0) {
            value <<= 8;
            n -= 8;
        }
        mask <<= 4;
        if ((value & mask) == 0) {
            value <<= 4;
            n -= 4;
        }
        mask <<= 2;
        if ((value & mask) == 0) {
            value <<= 2;
            n -= 2;
        }
        mask <<= 1;
        if ((value & mask) == 0)
            n -= 1;

        return 1 << n - 1;
    }

    /**
     * Read the image dimensions.
     *
     * @throws ImageDecodeException if the dimensions could not be obtained
     */
    public static IntPair readDimensions(StreamSource image) throws ImageDecodeException {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the bounds are read, so no pixel memory is allocated.
        opts.inJustDecodeBounds = true;

        try {
            decodeAndClose(image, opts);
        }
        catch (IOException e) {
            throw new ImageDecodeException(null, e);
        }

        // An outWidth of -1 means the header could not be decoded.
        if (opts.outWidth == -1)
            throw new ImageDecodeException("Could not decode image from stream.", null);
        else
            return new IntPair(opts.outWidth, opts.outHeight);
    }

    private static float computeScale(StreamSource input, int newSizeW, int newSizeH, boolean usePriority)
    throws ImageDecodeException {

        final IntPair dimensions = readDimensions(input);

        final float factorW = (float)newSizeW / dimensions.first,
                    factorH = (float)newSizeH / dimensions.second;

        // With usePriority the larger factor is used, so the image covers the target. Otherwise it
        // fits inside. For 1000x500 to 200x200, cover gives 0.4 and fit gives 0.2.
        if (usePriority)
            return Math.max(factorW, factorH);
        else
            return Math.min(factorW, factorH);
    }

    public static int computeSampleSize(StreamSource input, int newSizeW, int newSizeH, boolean usePriority)
    throws ImageDecodeException {

        final float factor = computeScale(input, newSizeW, newSizeH, usePriority);

        final int sampleSize;
        // The sample size is rounded down to a power of two, so the decoded image is never smaller
        // than the scaled target. A factor of 0.3 gives 3.33, then 3, then 2.
        if (factor > 1)
            sampleSize = 1;
        else {
            final float sampleExact = 1F / factor;
            sampleSize = roundToPowerOfTwo((int)sampleExact);
        }
        return sampleSize;
    }

    /**
     * Use the fastest possible sampling that results in an image as large as the given dimensions.
     *
     * (e.g., after calling this method, the image may be bilinear filtered to the ultimate desired
     * size.)
     *
     * @param input the image stream to decode
     * @param newSizeW the requested width
     * @param newSizeH the requested height
     *
     * @return the bitmap decode result
     * @throws ImageDecodeException stream could not be decoded
     * @throws MemoryAllocationException heap size exceeded
     */
    public static Bitmap decodeScaled(final StreamSource input, final int newSizeW, final int newSizeH)
    throws MemoryAllocationException, ImageDecodeException {

        warnIfMainThread();

        // Starts at 0 so the out-of-memory log has a value even if computeScale has not finished.
        float factor = 0F;
        try {

            // The stream is read twice, once for the dimensions and once for the pixels.
            factor = computeScale(input, newSizeW, newSizeH, true);

            final float sampleExact;
            final int sampleSize;

            if (factor > 1)
                sampleSize = 1;
            else {
                sampleExact = 1F / factor;
                sampleSize = roundToPowerOfTwo((int)sampleExact);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            // Densities of 0 apply no density scaling, so only the sample size sets the decoded
            // size.
            options.inDensity = 0;
            options.inTargetDensity = 0;

            final Bitmap decoded = decodeAndClose(input, options);
            if (decoded == null)
                throw new ImageDecodeException("Could not decode image.", null);
            else
                return decoded;
        }
        catch (OutOfMemoryError e) {
            Log.d(AppConstants.logTag, "Failed to prescale image due to memory constraints: " +
                    "factor=" + factor + ", " + "scaleSize=" + newSizeW + "x" + newSizeH);
            throw new MemoryAllocationException(e);
        }
        catch (IOException e) {
            throw new ImageDecodeException(null, e);
        }
    }

    /**
     * Save the scaled and crop image to the given path.
     *
     * @param fromImage the image input
     * @param toPath the output image path
     * @param withinWidth the output image width
     * @param withinHeight the output image height
     * @param offsetLeft the left starting pixel
     * @param offsetRight the right ending pixel
     * @param offsetTop the top pixel
     * @param offsetBottom the bottom pixel
     * @param encoderFormat the encoding format
     * @param encoderQuality the encoding quality
     *
     * @throws MemoryAllocationException heap size exceeded
     * @throws ImageDecodeException the image could not be decoded
     */
    private static void scaleAndSave(
            final StreamSource fromImage, final String toPath,
            final int withinWidth, final int withinHeight,
            final int offsetLeft, final int offsetTop, final int offsetRight, final int offsetBottom,
            final Bitmap.CompressFormat encoderFormat, final int encoderQuality)
    throws MemoryAllocationException, ImageDecodeException {

        // Negative offsets mean no bound on that side. The end values are widths counted from the
        // start, inclusive of the end pixel.
        final int displayHorizW = Math.max(offsetLeft, 0);
        final int displayHorizH = Math.max(offsetTop, 0);

        final int displayHorizEndX = offsetRight < 0 ? withinWidth : offsetRight - displayHorizW + 1;
        final int displayHorizEndY = offsetBottom < 0 ? withinHeight : offsetBottom - displayHorizH + 1;

        // Clamped to what fits after the start offset. Width 100, left 10 and right 120 give 111,
        // clamped to 90.
        final int innerWidth = displayHorizEndX > withinWidth - displayHorizW
                    ? withinWidth - displayHorizW : displayHorizEndX,
                  innerHeight = displayHorizEndY > withinHeight - displayHorizH
                    ? withinHeight - displayHorizH : displayHorizEndY;

        Bitmap decodedBitmap = null,
               scaledCroppedBitmap = null;
        try {

            decodedBitmap = decodeScaled(fromImage, withinWidth, withinHeight);
            scaledCroppedBitmap = Bitmap.createScaledBitmap(decodedBitmap, innerWidth, innerHeight, true);
            // createScaledBitmap may return the same instance, which must not be recycled.
            if (scaledCroppedBitmap != decodedBitmap)
                decodedBitmap.recycle();
            // Cleared so the finally block does not recycle it again.
            decodedBitmap = null;

            final File outputFile = new File(toPath);
            // Neither creates missing directories nor overwrites an existing file.
            if (outputFile.getParentFile() == null || !outputFile.getParentFile().exists())
                throw new ImageDecodeException("Containing path does not exist.", null);
            else if (outputFile.exists())
                throw new ImageDecodeException("Output file exists.", null);
            else
                try (FileOutputStream output = new FileOutputStream(toPath)) {
                    scaledCroppedBitmap.compress(encoderFormat, encoderQuality, output);
                }

            scaledCroppedBitmap.recycle();
            // Cleared after recycling so the finally block does not recycle it twice.
            scaledCroppedBitmap = null;

        }
        catch (IOException e) {
            throw new ImageDecodeException("I/O error", e);
        }
        catch (OutOfMemoryError e) {
            Log.d(AppConstants.logTag, "Failed to scale/crop image due to memory constraints: newSize=" +
                    innerWidth + "x" + innerHeight);
            throw new MemoryAllocationException(e);
        }
        finally {

            // Releases any bitmap still held when an exception leaves the try block.
            if (decodedBitmap != null)
                decodedBitmap.recycle();

            if (scaledCroppedBitmap != null)
                scaledCroppedBitmap.recycle();
        }
    }

    private static Bitmap decodeAndClose(StreamSource source, BitmapFactory.Options options)
    throws IOException {
        try (InputStream in = source.read()) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Only logs, with a stack trace showing the caller. The operation still proceeds.
     */
    private static void warnIfMainThread() {
        if (ThreadUtils.isMainThread())
            Log.w(AppConstants.logTag, "WARNING: Image operations being performed on main thread.", new Exception());
    }

}
