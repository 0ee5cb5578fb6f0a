/*
 * Base item type; every item only has to report whether it is visible.
 */
package items;

public interface Item {
    boolean isVisible();
}
