/*
 * Contract for a pool: acquire hands out an instance, and release returns one to the pool.
 */
package app.util3;

/**
 * A pool of reusable objects
 *
 * @param <T> the pooled type
 */
public interface ObjectPool<T> {
    T acquire();

    boolean release(T instance);
}
