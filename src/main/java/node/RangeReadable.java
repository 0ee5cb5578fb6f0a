package node;

import android.content.Context;

import java.io.InputStream;

/**
 * This is a parcelable file node which allows range reads.
 */
public interface RangeReadable extends FileNode {
  /**
   * Reading starts at the given byte offset.
   */
  InputStream openInputStreamAt(Context context, long offset);
}
