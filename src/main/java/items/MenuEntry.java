/*
 * Marker that combines the titled and clickable item shapes without adding members.
 */
package items;

public interface MenuEntry extends TitledItem, ClickableItem {
}
