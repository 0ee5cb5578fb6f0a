/*
 * Indexed, titled group of items with a selected index and reset hook.
 */
package items;

public interface ItemGroup extends TitledItem, DetailItem {
    public void reset();
    public int getSelectedIndex();
    public Item getItem(int i);
    public int size();
}
