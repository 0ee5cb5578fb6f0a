/*
 * A file node that may be opened as a stream of a stated type.
 */
package node;

import android.content.Context;

import java.io.InputStream;

public interface StreamableNode extends FileNode {
  boolean isStreamable();
  String getStreamType();
  InputStream openStream(Context context);
}
