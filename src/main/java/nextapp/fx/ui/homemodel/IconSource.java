/*
 * Supplies the free space and total size that a storage item's fill-level icon is drawn from.
 */
package nextapp.fx.ui.homemodel;

/**
 * A home item for a storage whose icon shows how full it is.
 */
public interface IconSource {

    long getFreeSpace();

    long getTotalSize();
}
