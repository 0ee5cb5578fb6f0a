/*
 * A container node that can also report whether it has a title.
 */
package node;

public interface NamedContainer extends ContainerNode, Titled {
}
