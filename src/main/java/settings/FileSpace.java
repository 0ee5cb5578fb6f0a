/*
 * Holds a settings group's id and title resource, and sorts groups by their order value.
 */
package settings;

/**
 * A group of settings headers: its id, the title resource of its category (0 = no category) and
 * its place among the groups.
 */
public class FileSpace implements Comparable<FileSpace> {
    public final String id;
    public final int titleResource;
    private final int order;

    public FileSpace(String id, int titleResource, int order) {
        this.id = id;
        this.titleResource = titleResource;
        this.order = order;
    }

    @Override
    public int compareTo(FileSpace other) {
        // Integer.compare avoids the overflow that subtracting two orders could cause; equal
        // orders compare as equal whatever the ids.
        return Integer.compare(order, other.order);
    }
}
