/*
 * A file node that reports a subtype and tests itself against one.
 */
package node;

public interface NamedFileNode extends FileNode {
  boolean isOfType(String subtype);
  String getSubtype();
}
