package app.scan;

import android.content.Context;

import app.error.ArchiveException;
import app.task.CancelException;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

// Counts the nodes of a tree and sums the sizes of its files.
public class FileTreeCounter {
  /**
   * Not thread-safe; stop only sets a plain flag, checked at the start of each node.
   */
  private final Context context;
  private boolean stopped = false;

  // Sum of the length of all files under rootNode.
  private long totalSize = 0;
  private int count = 0;
  private boolean overflowed = false;

  public FileTreeCounter(Context context) {
    this.context = context;
  }

  // Recursively sum the length of all files (that can access the length),
  // and prepares the top node for access if requested.
  private void countNode(BaseNode node, boolean prepare) throws ArchiveException, CancelException {
    if (stopped) {
      return;
    }
    if (node instanceof ContainerNode) {
      ContainerNode parent = (ContainerNode)node;
      BaseNode[] children = parent.getChildren(context, 3);
      for (BaseNode child : children) {
        countNode(child, false);
      }
    } else if (node instanceof FileNode) {
      if (prepare) {
        node.create(context);
      }
      long size = ((FileNode)node).getSize();
      // A size of -1 means unknown; it is left out of the total and flagged instead.
      if (size == -1) {
        overflowed = true;
      } else {
        totalSize += size;
      }
    }
    // Every node counts once, container or file, including the root.
    count++;
  }

  public void count(BaseNode rootNode) throws ArchiveException, CancelException {
    try {
      countNode(rootNode, true);
    } catch (StackOverflowError e) {
      throw ArchiveException.depthLimit(e);
    }
  }

  public void stop() {
    stopped = true;
  }

  public int getCount() {
    return count;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public boolean isOverflowed() {
    return overflowed;
  }
}
