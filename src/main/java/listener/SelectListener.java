/*
 * A callback that passes a value together with its new selected state.
 */
package listener;

public interface SelectListener<T> {

    public void onSelect(T value, boolean selected);
}
