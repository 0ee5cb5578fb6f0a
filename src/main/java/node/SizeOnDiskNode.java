/*
 * A file node that can report its size as stored on disk.
 */
package node;

import android.content.Context;

public interface SizeOnDiskNode extends FileNode {
  public long getSizeOnDisk(Context context);
}
