/*
 * Contract for content reached through a source id, giving its MIME type, its size and a stream
 * opened at a byte offset, plus whether it is in use and its last access time.
 */
package app.media.source;

import android.content.Context;

import app.task.CancelException;

import java.io.IOException;
import java.io.InputStream;

public interface ContentSource {
    String getMimeType(Context context, String contentId) throws CancelException, IOException;
    boolean isInUse();
    long getSize(Context context, String contentSourceId) throws CancelException, IOException;
    InputStream openStream(Context context, String contentSourceId, long offset) throws CancelException, IOException;
    long getLastAccessTime();
    String getName();    
}
