/*
 * A node that reports its creation and modification times as longs.
 */
package node;

public interface TimedNode extends BaseNode {
  long getCreated();
  long getModified();
}
