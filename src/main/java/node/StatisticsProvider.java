/*
 * Lets a folder report the total and free space of its storage, and whether it is that storage's
 * root.
 */
package node;

/**
 * A folder that reports the space of the storage it lies on.
 */
public interface StatisticsProvider {

    /**
     * The space figures, or null when none are known.
     */
    Statistics getStatistics();

    /**
     * True when the folder is the root of its storage (or a mount point), so that its figures
     * describe a storage of its own.
     */
    boolean isStorageRoot();

    /**
     * Immutable pair of figures, both set once by the constructor.
     */
    class Statistics {
        public final long total;
        public final long free;

        public Statistics(long total, long free) {
            this.total = total;
            this.free = free;
        }
    }
}
