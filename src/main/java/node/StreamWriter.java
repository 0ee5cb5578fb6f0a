/*
 * Writes a stream whole or as a range at an offset; supportsRange reports whether ranges are
 * supported.
 */
package node;

import android.content.Context;

import java.io.InputStream;

public interface StreamWriter {
  boolean supportsRange();
  void write(Context c, InputStream is, long estimatedLength);
  void writeRange(Context c, InputStream is, long rangeLength, long offset);
}
