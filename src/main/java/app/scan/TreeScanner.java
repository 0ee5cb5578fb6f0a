/*
 * Walks one or more node trees on the calling thread, counting folders and files and summing file
 * sizes. Progress goes to ScanListener at most about once a second, followed by a final onProgress
 * with finished set to true. A depth overflow and inaccessible folders are reported through
 * onError and skipped, and removed folders are skipped silently, so only cancellation and other
 * ArchiveExceptions escape. The returned instance tells whether inaccessible or unsized items were
 * seen.
 */
package app.scan;

import android.content.Context;

import app.error.ArchiveException;
import app.task.CancelException;
import app.task.TaskThread;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Recursively counts the folders, files and file sizes of node trees,
 * reporting progress and problems to a listener.
 */
public class TreeScanner {
  public interface ScanListener {
    void onProgress(long totalSize, int itemCount, int fileCount, boolean finished);
    void onError(ScanError errorMsg);
  }

  public enum ScanError {
    MAX_DEPTH_EXCEEDED,
    INACCESSIBLE_ITEMS
  }

  private static final int MAX_DEPTH = 64;

  private final Context context;
  private final ScanListener listener;
  private long totalSize;
  private int itemCount;
  private int fileCount;

  private long lastProgressTime = 0;
  private boolean depthExceeded = false;
  private boolean inaccessibleFound = false;
  private boolean unsizedFound = false;

  private TreeScanner(Context context, ScanListener listener) {
    this.context = context;
    this.listener = listener;
  }

  // Recursively visit all nodes.
  // May throw if the file system is inaccessible.
  private void visit(BaseNode node, final int depth) throws ArchiveException, CancelException {
    if (TaskThread.isCurrentCancelled()) {
      throw new CancelException();
    } else if (depth > MAX_DEPTH) {
      // The depth error is reported once per scan, and every later overflow is skipped without a
      // call.
      if (this.depthExceeded) {
        return;
      }
      depthExceeded = true;
      listener.onError(ScanError.MAX_DEPTH_EXCEEDED);
      return;
    }
    if (node instanceof ContainerNode) {
      // itemCount counts only containers, while files are counted in fileCount.
      ++itemCount;
      try {
        for (BaseNode child : ((ContainerNode)node).getChildren(context, 7)) {
          visit(child, depth + 1);
        }
      } catch (ArchiveException e) {
        // Recursion runs inside the try, so a listing error that a deeper level rethrows passes up
        // through here again. An inaccessible folder calls onError each time one is found.
        switch (e.getErrorType()) {
          case NO_ACCESS:
          case NO_ACCESS_FOLDER_ANDROID_VERSION:
            inaccessibleFound = true;
            listener.onError(ScanError.INACCESSIBLE_ITEMS);
            // Nothing can be done about the inaccessible folder.
            return;
          case NOT_FOUND:
            // Nothing can be done about the removed folder.
            return;
          default:
            throw e;
        }
      }
    } else if (node instanceof FileNode) {
      // The node is prepared before getSize is read, and a size of -1 is left out of the total and
      // only flagged.
      node.create(context);

      FileNode fileNode = (FileNode)node;
      long size = fileNode.getSize();
      if (size == -1) {
        this.unsizedFound = true;
      } else {
        totalSize += fileNode.getSize();
      }
      ++fileCount;
    }
    long now = System.currentTimeMillis();
    if (now - this.lastProgressTime > 1000) {
      this.lastProgressTime = now;
      listener.onProgress(totalSize, itemCount, fileCount, false);
    }
  }

  // Reports the progress as a series of events.
  public static TreeScanner scan(Context context, BaseNode root, ScanListener listener) throws ArchiveException, CancelException {
    return scanAll(context, Collections.singleton(root), listener);
  }

  public static TreeScanner scanAll(Context context, Collection<BaseNode> roots, ScanListener listener) throws ArchiveException, CancelException {
    TreeScanner result = new TreeScanner(context, listener);
    // The roots are copied before the walk, and the counters keep adding up across all roots.
    for (BaseNode root : new ArrayList<>(roots)) {
      result.visit(root, 0);
    }
    listener.onProgress(result.totalSize, result.itemCount, result.fileCount, true);
    return result;
  }

  public boolean hasInaccessibleItems() {
    return this.inaccessibleFound;
  }

  public boolean hasUnsizedItems() {
    return this.unsizedFound;
  }
}
