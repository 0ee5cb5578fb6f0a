/*
 * Set of strings that can ignore case: when case-insensitive, add and contains both lowercase
 * their argument first, so "ABC" and "abc" are one entry.
 */
package app.scan;

import java.util.HashSet;
import java.util.Set;

public class CaseSet {
    private final boolean caseSensitive;
    private final Set<String> values;

    public CaseSet(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        this.values = new HashSet<>();
    }

    public void add(String value) {
        Set<String> set = this.values;
        if (!this.caseSensitive) {
            // Lowercasing uses the default locale; a null value throws here but is accepted in
            // case-sensitive mode.
            value = value.toLowerCase();
        }
        set.add(value);
    }

    public boolean contains(String value) {
        Set<String> set = this.values;
        if (!this.caseSensitive) {
            value = value.toLowerCase();
        }
        return set.contains(value);
    }

    @Override
    public String toString() {
        return this.values.toString();
    }
}
