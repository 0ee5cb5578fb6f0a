package app.core3;

/**
 * Wrapper to permit holding/passing a value outside the scope where it was set.
 * @param <T> Value type.
 */
public class ValueHolder<T> {
    /**
     * Starts out null until setValue is called.
     */
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
