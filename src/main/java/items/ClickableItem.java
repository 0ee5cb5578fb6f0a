/*
 * Clickable item whose listener is called with the item itself on click.
 */
package items;

public interface ClickableItem extends Item {
    public interface ClickListener {
        public void onClick(ClickableItem item);
    }

    public ClickListener getClickListener();
}
