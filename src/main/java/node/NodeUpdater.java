/*
 * Receives a collection of nodes to update together under one context.
 */
package node;

import android.content.Context;

import java.util.Collection;

public interface NodeUpdater {
  void updateNodes(Context context, Collection<BaseNode> nodes);
}
