/*
 * A node that exposes a NodeWatcher for observing its changes.
 */
package node;

public interface Monitored extends BaseNode {
  NodeWatcher getWatcher();
}
