/*
 * Resolves a node on demand; the lookup may fail or be cancelled.
 */
package node;

import android.content.Context;

import app.task.CancelException;
import app.error.ArchiveException;

public interface ChildResolver {
  BaseNode resolveNode(Context context) throws ArchiveException, CancelException;
}
