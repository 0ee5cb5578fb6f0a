package node;

import android.content.Context;

import app.error.ArchiveException;

/**
 * Holds a size and a free byte count that are filled in by calculateSize.
 */
public interface Measurable {
  long getSize();
  long getFreeBytes();
  void calculateSize(Context context) throws ArchiveException;
}
