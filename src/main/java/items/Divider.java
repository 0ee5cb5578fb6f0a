/*
 * Separator item with no content; it always reports itself as visible.
 */
package items;

public class Divider implements Item {
    @Override
    public boolean isVisible() {
        return true;
    }
}
