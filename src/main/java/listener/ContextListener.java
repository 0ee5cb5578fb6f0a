/*
 * A callback that passes a value when its context action is requested.
 */
package listener;

public interface ContextListener<T> {

    public void onContext(T value);
}
