package node;

/**
 * An item of a document listing that a path may hold as an element.
 */
public interface ListItem {
}
