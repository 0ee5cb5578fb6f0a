/*
 * Marker interface: a FileNode that adds no members of its own.
 */
package node;

public interface BasicFileNode extends FileNode {
}
