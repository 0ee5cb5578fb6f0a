/*
 * Loads a bitmap from an HTTP(S) URL or a content URI, retrying with coarser sampling when memory
 * runs out. loadImage chooses how to open the stream by scheme and hands a StreamSource to
 * loadSampled. loadSampled calls decodeBitmap, doubles the sample size after each memory failure,
 * and wraps the outcome in an ImageResult. Each attempt reopens the stream through the source.
 */
package image.decode;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import app.core3.AppConstants;
import app.core3.MemoryAllocationException;
import app.util2.StreamSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDecoder2 {

    /**
     * Result of an image decode.
     */
    public static class ImageResult {

        /**
         * The loaded image.
         */
        public final Bitmap bitmap;

        /**
         * Whether memory ran out while decoding at a smaller sample size.
         */
        public final boolean memoryLimited;

        /**
         * The sample size.
         */
        public final int sampleSize;

        /**
         * The image scale.
         */
        public final float scale;

        private ImageResult(Bitmap bitmap, int sampleSize, float scale, boolean memoryLimited) {
            this.bitmap = bitmap;
            this.sampleSize = sampleSize;
            this.memoryLimited = memoryLimited;
            this.scale = scale;
        }

        /**
         * A failed result has no bitmap and reports sample size 1 and scale 1.0, whatever size was
         * tried.
         */
        private static ImageResult failure(boolean memoryLimited) {
            return new ImageResult(null, 1, 1.0f, memoryLimited);
        }

        private static ImageResult success(Bitmap bitmap, int sampleSize, float scale) {
            return new ImageResult(bitmap, sampleSize, scale, false);
        }

    }

    /**
     * Options stay null for a sample size of 1 or less, so decodeStream uses its defaults. A
     * failure to close the stream is only logged, so an already decoded bitmap is still returned.
     * OutOfMemoryError becomes MemoryAllocationException so that loadSampled can retry.
     */
    private static Bitmap decodeBitmap(Context context, StreamSource streamSource,
            int sampleSize, int rotation)
    throws IOException, MemoryAllocationException {
        try {
            BitmapFactory.Options options = null;
            if (sampleSize > 1) {
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
            }
            Bitmap bitmap;
            InputStream input = null;
            try {
                input = streamSource.read();
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            finally {
                if (input != null)
                    try {
                        input.close();
                    }
                    catch (IOException e) {
                        Log.d(AppConstants.logTag, "Unable to close input stream.", e);
                    }
            }
            if (bitmap != null) {
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, false);
                    bitmap.recycle();
                    bitmap = transformed;
                }
            }
            return bitmap;

        } catch (OutOfMemoryError e) {
            throw new MemoryAllocationException(e);
        }
    }

    private static InputStream openHttpStream(Uri uri) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)new URL(uri.toString()).openConnection();

        int responseCode;
        // Any status other than 200, such as 404, is raised as an IOException that names the code.
        if ((responseCode = conn.getResponseCode()) != HttpURLConnection.HTTP_OK)
            throw new IOException("Invalid HTTP response: " + responseCode);

         return conn.getInputStream();
    }

    private static InputStream openContentStream(ContentResolver contentResolver, Uri uri)
    throws IOException {
        try {
            InputStream stream;
            if ((stream = contentResolver.openInputStream(uri)) == null)
                throw new FileNotFoundException();
            return stream;
        }
        catch (RuntimeException e) {
            // Runtime failures from the resolver are rethrown as IOException carrying only the
            // message, so callers handle a single checked type.
            throw new IOException(e.getMessage());
        }
    }

    public static ImageResult loadImage(Context context, Uri uri, int sampleSize,
            int maxDimension, float scale, int rotation)
    throws IOException {

        ContentResolver contentResolver = context.getContentResolver();
        String scheme = uri.getScheme();

        // The scheme test is exact and case-sensitive; a null scheme or any other scheme goes to
        // the content resolver. Both lambdas open their stream only when read() is called.
        StreamSource streamSource = "http".equals(scheme) || "https".equals(scheme)
                ? () -> { return openHttpStream(uri); }
                : () -> { return openContentStream(contentResolver, uri); };

        return loadSampled(context, streamSource, sampleSize, maxDimension, scale, rotation);
    }

    /** Load the bitmap with the given sample size, doubling it while memory runs out. */
    public static ImageResult loadSampled(Context context,
            StreamSource streamSource, int sampleSize, int maxDimension, float scale, int rotation)
    throws IOException {

        // A sample size of 0 would never grow by doubling, and the loop below would not end.
        if (sampleSize < 1) throw new IllegalArgumentException("Invalid sample size: " + sampleSize);

        boolean memoryLimited = false;
        // Example: sample size 1 and maxDimension 8 tries 1, 2, 4 and 8. If 8 also runs out of
        // memory, the size becomes 16 and a failure with memoryLimited true is returned. A
        // starting size above maxDimension returns a failure without decoding.
        while (sampleSize <= maxDimension) {
            try {
                Bitmap bitmap = decodeBitmap(context, streamSource, sampleSize, rotation);
                // A null bitmap means the data could not be decoded, so there is no retry. An
                // IOException from opening the stream also leaves the loop.
                if (bitmap == null) return ImageResult.failure(memoryLimited);

                return ImageResult.success(bitmap, sampleSize, scale);
            }
            catch (MemoryAllocationException e) {
                memoryLimited = true;
                sampleSize *= 2;
            }
        }

        return ImageResult.failure(memoryLimited);
    }

}
