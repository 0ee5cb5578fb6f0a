/*
 * Package-private contract for items that carry a string tag and a selected flag.
 */
package items;

interface StatefulItem {
    String getTag();
    void setSelected(boolean selected);
    boolean isSelected();
}
