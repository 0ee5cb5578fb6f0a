/*
 * A node that holds children: it finds them by name as files or containers, optionally creating
 * the container, checks whether a name is free, lists all children and reloads.
 */
package node;

import android.content.Context;

import app.task.CancelException;
import app.error.ArchiveException;

public interface ContainerNode extends BaseNode {
  FileNode getFile(Context context, CharSequence childName) throws ArchiveException, CancelException;
  ContainerNode getContainer(Context context, CharSequence childName, boolean create) throws ArchiveException, CancelException;
  boolean isNameFree(Context context, CharSequence childName) throws ArchiveException, CancelException;

  BaseNode[] getChildren(Context context, int disposition) throws ArchiveException, CancelException;
  void reload();
}
