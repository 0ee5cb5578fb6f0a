package app.error;

import android.content.Context;

import java.io.InputStream;

/**
 * Named image whose stream is opened with a context.
 */
public interface Image {
    String getName();
    InputStream openStream(Context context);
}
