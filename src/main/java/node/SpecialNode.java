/*
 * A node with owner, group, mode and link target, a FileType of normal, block device, character
 * device or named pipe, and checks of an action or of read and write access for a given
 * ArchiveEntryName.
 */
package node;

import android.content.Context;

import app.task.CancelException;
import app.error.ArchiveException;
import app.util2.ArchiveEntryName;

public interface SpecialNode extends BaseNode {
  enum FileType {
    NORMAL, BLOCK_DEVICE, CHARACTER_DEVICE, NAMED_PIPE
  };

  boolean canPerform(Context context, int action) throws ArchiveException, CancelException;
  boolean canRead(Context context, ArchiveEntryName e) throws ArchiveException, CancelException;
  boolean canWrite(Context context, ArchiveEntryName e) throws ArchiveException, CancelException;
  ArchiveEntryName getOwner();
  ArchiveEntryName getGroup();

  int getMode();
  FileType getFileType();
  String getLinkTarget();
}
