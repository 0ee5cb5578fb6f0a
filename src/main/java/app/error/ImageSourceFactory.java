/*
 * Adapts an Image into a StreamSource whose calls open the image's stream, turning cancel and
 * archive failures into IOException.
 */
package app.error;

import android.content.Context;

import app.task.CancelException;
import app.util2.StreamSource;

import java.io.IOException;
import java.io.InputStream;

public class ImageSourceFactory {

    private static InputStream openStreamOrThrow(Image image, Context context) throws IOException {
        try {
            return image.openStream(context);
        } catch (Exception e) {
            // openStream declares nothing: CancelException and ArchiveException arrive sneaky-thrown.
            if (e instanceof CancelException || e instanceof ArchiveException) {
                throw new IOException(e);
            }
            throw e;
        }
    }

    /**
     * Nothing is opened here; each call on the returned source opens a new stream from the image.
     */
    public static StreamSource createLoader(Context context, Image image) {
        return () -> ImageSourceFactory.openStreamOrThrow(image, context);
    }
}
