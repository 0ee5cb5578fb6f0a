/*
 * A node with an optional title and a flag saying whether one exists.
 */
package node;

public interface Titled extends BaseNode {
  boolean hasTitle();
  String getTitle();
}
