/*
 * Groups two archive entry names with an optional position as an immutable value, and any of the
 * three fields may be null. Because ArchiveEntryName equality uses only the rank, two pairs whose
 * entries share ranks are equal even when their labels differ.
 */
package app.util2;

import java.util.Objects;

public class ItemPair {

    public final ArchiveEntryName first;
    public final ArchiveEntryName second;
    public final Integer position;

    public ItemPair(ArchiveEntryName first, ArchiveEntryName second, Integer position) {
        this.first = first;
        this.second = second;
        this.position = position;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The getClass check means an instance of a subclass is never equal to a plain ItemPair.
        if (obj == null || getClass() != obj.getClass()) return false;
        ItemPair itemPair = (ItemPair) obj;
        return Objects.equals(first, itemPair.first) && Objects.equals(second, itemPair.second) && Objects.equals(position, itemPair.position);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, position);
    }
}
