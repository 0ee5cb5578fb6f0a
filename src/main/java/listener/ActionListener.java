/*
 * A callback that passes a value when an action is performed on it.
 */
package listener;

public interface ActionListener<T> {

    public void onAction(T value);
}
