package app.ui.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * A thread-safe set that guarantees access order is the order that elements were added.
 */
public class SynchronizedOrderedSet<T> {
  /**
   * Every access goes through synchronized methods, and the snapshots are copies, so callers can
   * iterate them without holding the lock.
   */
  private final LinkedHashSet<T> items = new LinkedHashSet<T>();
  
  public synchronized void add(T t) {
    items.add(t);
  }
  
  public synchronized boolean contains(T t) {
    return items.contains(t);
  }
  
  public synchronized Collection<T> snapshotOrdered() {
    return new LinkedHashSet<T>(items);
  }
  
  public synchronized Collection<T> snapshotUnordered() {
    return new HashSet<T>(items);
  }
  
  /**
   * Returns null unless exactly one item is held.
   */
  public synchronized T getSingle() {
    if (items.size() != 1) return null;
    return items.iterator().next();
  }
  
  /**
   * The most recently added item still held, or null when empty.
   */
  public synchronized T getLast() {
    T last = null;
    for (T t : items) {
      last = t;
    }
    return last;
  }

  public synchronized void remove(T t) {
    items.remove(t);
  }
  
  /**
   * Replaces the entire contents of this set
   * @param newItems The items which will be added.  The items are copied, so future updates to this collection will not be seen.
   * @return False if both the current contents and newItems are empty, true otherwise.
   */
  public synchronized boolean replaceAll(Collection<T> newItems) {
    // Returns false, with no change, only when both the old and new contents are empty, so callers
    // can skip needless updates.
    if (items.size() == 0 && (newItems == null || newItems.size() == 0)) {
      return false;
    }
    items.clear();
    if (newItems != null) {
      items.addAll(newItems);
    }
    return true;
  }
  
  public synchronized int size() {
    return items.size();
  }
}
