package app.error;

import android.content.Context;

import java.io.InputStream;

/**
 * Named image whose stream is opened with a context.
 */
public interface Image {
    String getName();
    /**
     * The image's full local path (for nodes, Titled.getTitle); thumbnails are cached under it.
     */
    String getTitle();
    InputStream openStream(Context context);
}
