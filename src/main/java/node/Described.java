/*
 * A node that supplies a description string without needing a context.
 */
package node;

public interface Described extends BaseNode {
  String getDescription();
}
