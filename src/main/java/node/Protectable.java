/*
 * A node that reports whether it is protected.
 */
package node;

public interface Protectable extends BaseNode {
  boolean isProtected();
}
