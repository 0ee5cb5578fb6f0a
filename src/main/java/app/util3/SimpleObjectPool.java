/*
 * Bounded LIFO pool backed by an array, whose first size slots hold the pooled instances. release
 * pushes an instance onto the top. acquire pops the most recently released instance and clears its
 * slot, and an empty pool gives null rather than creating an object.
 */
package app.util3;

/**
 * A pool of reusable objects
 *
 * @param <T> the pooled type
 */
public class SimpleObjectPool<T> implements ObjectPool<T> {
    private final Object[] elements;
   
    private int size;

    /**
     * Creates a new instance.
     * 
     * @param maxPoolSize The max pool size.
     */
    public SimpleObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        elements = new Object[maxPoolSize];
    }

    @SuppressWarnings("unchecked")
    private boolean contains(T element) {
        for (int i = 0; i < size; i++) {
            // Comparison is by identity, so an equal but distinct object counts as new, while
            // releasing the same object twice throws.
            if (elements[i] == element) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean release(T instance) {
        if (contains(instance)) {
            throw new IllegalStateException("Already in the pool!");
        }
        if (size < elements.length) {
            elements[size] = instance;
            size++;
            return true;
        } else {
            // A full pool refuses the instance and returns false, so the caller keeps it.
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T acquire() {
        if (size > 0) {
            final int lastIndex = size - 1;
            Object instance = elements[lastIndex];
            elements[lastIndex] = null;
            size--;
            return (T) instance;
        }
        return null;
    }
}
