/*
 * Content-free placeholder item that always reports itself as visible.
 */
package items;

public class Spacer implements Item {

    @Override
    public boolean isVisible() {
        return true;
    }
}
