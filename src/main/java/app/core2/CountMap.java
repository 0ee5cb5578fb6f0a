/*
 * Keeps an integer count per string key and compares two instances by their underlying maps.
 */
package app.core2;

import java.util.HashMap;
import java.util.Map;

public class CountMap {

    private final Map<String, Integer> counts;

    public CountMap() {
        counts = new HashMap<>();
    }

    public int getCount(String type) {
        Integer value = counts.get(type);
        // A key never set reads as 0, just like a key set to 0, yet equals still tells those two
        // maps apart.
        return value == null ? 0 : value;
    }

    public void setCount(String type, int count) {
        counts.put(type, count);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CountMap)) return false;

        CountMap that = (CountMap) o;
        return counts.equals(that.counts);
    }

    @Override
    public int hashCode() {
        return counts.hashCode();
    }
}
