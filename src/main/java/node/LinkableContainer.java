/*
 * A special container that can create a child node from a link name and a target.
 */
package node;

import android.content.Context;

import app.task.CancelException;
import app.error.ArchiveException;

public interface LinkableContainer extends SpecialNode, ContainerNode {
  BaseNode createNode(Context context, CharSequence linkName, CharSequence target) throws ArchiveException, CancelException;
}
