package app.core3;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class ObjectUtils {

    /**
     * Tests for equality in a way that prevents null pointer exceptions. If both objects are null, they are considered
     * equal.
     *
     * @param o1 Object
     * @param o2 Object
     * @return true, if the objects are equal, or both are null.
     */
    public static boolean objectsEqual(Object o1, Object o2) {
        // The reference check covers both-null and same-instance; otherwise o1's equals decides.
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    /**
     * Returns a set containing the given items, in the order given.
     */
    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        // Duplicates keep only their first position, so setOf(b, a, b) iterates b then a.
        LinkedHashSet<T> set = new LinkedHashSet<T>();
        Collections.addAll(set, items);
        return set;
    }

    /**
     * Rejects null with a NumberFormatException, so callers need to handle only one exception
     * type.
     */
    public static int parseIntOrThrow(String value, int radix) {
        if (value == null) {
            throw new NumberFormatException("Value is null.");
        }
        return Integer.parseInt(value, radix);
    }

    public static long parseLongOrThrow(String value) {
        if (value == null) {
            throw new NumberFormatException("Value is null.");
        }
        return Long.parseLong(value);
    }

    /**
     * Returns the value, throwing a NullPointerException if it is null.
     */
    public static <T> T requireNonNullValue(T value) {
        return Objects.requireNonNull(value);
    }
}
