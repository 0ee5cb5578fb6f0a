/*
 * Map that keeps at most maxSize entries, evicting the oldest inserted keys first. A HashMap holds
 * the data while an ArrayList records insertion order, and put moves a re-inserted key to the
 * newest position. Put and remove scan the order list, so they take time linear in its size.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoundedLinkedMap<K, V> implements Map<K, V> {
	private final List<K> order = new ArrayList<K>();
	private final Map<K, V> map = new HashMap<K, V>();
	private final int maxSize;

	public BoundedLinkedMap(int maxSize) {
		this.maxSize = maxSize;
	}
	
	// Drops the oldest inserted keys until the map fits its maximum size.
	private void evict() {
		// Example: with maxSize 2 holding keys a and b, putting c makes the size 3, so one pass
		// removes a.
		for(int i = map.size() - maxSize; i > 0 && order.size() > 0; i--) {
			K item = order.remove(0);
			map.remove(item);
		}
	}

	@Override
	public void clear() {
		map.clear();
		order.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Set<K> keySet() {
		return map.keySet();
	}

	@Override
	public V put(K key, V value) {
		// Removing before appending keeps each key once in the order list and makes an updated key
		// the newest.
		order.remove(key);
		order.add(key);
		
		V result = map.put(key, value);
		
		evict();
		return result;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> other) {
		for(Map.Entry<? extends K, ? extends V> entry : other.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		V item = map.remove(key);
		order.remove(key);
		return item;
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public Collection<V> values() {
		return map.values();
	}
}
