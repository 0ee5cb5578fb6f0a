package node;

import android.content.Context;

import app.error.ArchiveException;

/**
 * Holds a size and disk usage that are filled in by calculateSize.
 */
public interface Measurable {
  long getSize();
  long getDiskUsage();
  void calculateSize(Context context) throws ArchiveException;
}
