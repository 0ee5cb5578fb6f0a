/*
 * A file node that opens an output stream at an offset with a new length; opening may fail or be
 * cancelled.
 */
package node;

import android.content.Context;

import app.task.CancelException;
import app.error.ArchiveException;

import java.io.OutputStream;

public interface WritableFileNode extends FileNode {
  OutputStream openRangeOutputStream(Context context, long newLength, long offset) throws ArchiveException, CancelException;
}
