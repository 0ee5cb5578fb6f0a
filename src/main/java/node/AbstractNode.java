/*
 * Base for nodes that are equal when their paths are equal, and whose delete removes a container's
 * children depth first before handing the node itself to the subclass's deleteSelf. Delete checks
 * the current task's cancel flag before each step and throws CancelException when it is set, and
 * it reports a stack overflow from a very deep tree as a depth-limit ArchiveException. The display
 * path is labeled from the subpath at the last ArchiveDescriptor when the path has one.
 */
package node;

import android.content.Context;

import app.task.CancelException;
import app.task.TaskThread;
import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;

public abstract class AbstractNode implements BaseNode {
  /**
   * Throws instead of returning null, so callers can use the result directly; when several
   * elements match, the last one is used.
   */
  protected static <T extends ArchiveDescriptor> T findAncestor(Class<T> type, FilePath path) {
    T ancestor = path.findLastOfType(type);
    if (ancestor == null) {
      throw new IllegalArgumentException("Attempt to create directory node with invalid path: " + path);
    }
    return ancestor;
  }

  @Override
  public void delete(Context context, boolean sendEvents) throws ArchiveException, CancelException {
    if (TaskThread.isCurrentCancelled()) {
      throw new CancelException();
    }

    // Recursive delete of all children
    if (this instanceof ContainerNode) {
      try {
        ContainerNode container = (ContainerNode) this;
        if (TaskThread.isCurrentCancelled()) {
          throw new CancelException();
        }

        BaseNode[] children = container.getChildren(context, 6);
        for(BaseNode child: children) {
          if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
          }

          // Children are passed false for sendEvents whatever this node received.
          child.delete(context, false);
        }
      } catch (StackOverflowError e) {
        // Each nested container adds a recursion level, so a very deep tree can overflow the
        // stack; that case is reported as a depth-limit ArchiveException.
        throw ArchiveException.depthLimit(e);
      }

    }

    // Runs only after every child has been deleted, so a container is already empty when it is
    // removed.
    deleteSelf(context, sendEvents);
  }

  protected abstract void deleteSelf(Context c, boolean sendEvents) throws ArchiveException, CancelException;

  /**
   * Final, so no subclass can change path equality; hashCode hashes the same path to match it.
   */
  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AbstractNode)) return false;

    AbstractNode that = (AbstractNode) o;

    return this.getPath().equals(that.getPath());
  }

  @Override
  public String getDisplayPath(Context context) {
    FilePath path = getPath();

    int descriptorIndex = path.lastIndexOfType(ArchiveDescriptor.class);
    if(descriptorIndex != -1) {
      path = path.subpath(descriptorIndex);
    }

    return path.getLabel(context);
  }

  @Override
  public int hashCode() {
    return getPath().hashCode();
  }

  @Override
  public boolean isRemote() {
    return false;
  }

  @Override
  public boolean canDelete() {
    return true;
  }

  @Override
  public void release(Context context) {
  }
}
