/*
 * Mutable bookmark record whose natural ordering sorts by explicit order first and then by path,
 * ignoring case. LocationType maps each kind of location to a fixed integer code and back.
 */
package bookmarks;

public class Bookmark
implements Comparable<Bookmark> {
    public static enum LocationType {

        GROUP(1),
        LOCAL(2),
        NETWORK(3),
        ROOT(5),
        STORAGE(7);

        private final int code;

        LocationType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over the values; an unknown code such as 4 or 6 yields null rather than an
         * exception.
         */
        public static LocationType fromCode(int code) {
            for (LocationType b : values()) {
                if (b.code == code) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * Fixed at construction; it has no setter.
     */
    private final LocationType location;
    private String label;
    private String summary;
    private String detail;
    private long timestamp;
    private String path;
    /**
     * A bookmark never given an order keeps MAX_VALUE and so sorts after every bookmark that has
     * one.
     */
    private int order = Integer.MAX_VALUE;
    private boolean visible = true;
    /**
     * Stays -1 until setPosition stores a value.
     */
    private long position = -1;
    private String subtitle;
    private long size;

    public Bookmark(LocationType location) {
        this.location = location;
    }

    @Override
    public int compareTo(Bookmark another) {
        // Equal orders fall back to the path; String.valueOf turns a null path into the text
        // "null", so a null path sorts like that word instead of throwing.
        if (order == another.order) {
            return String.valueOf(path).compareToIgnoreCase(String.valueOf(another.path));
        }
        // Integer.compare keeps the correct sign even when orders lie far apart, for example a
        // negative order against MAX_VALUE.
        return Integer.compare(order, another.order);
    }

    public String getLabel() {
        return label;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetail() {
        return detail;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPath() {
        return path;
    }

    public int getOrder() {
        return order;
    }

    public long getPosition() {
        return position;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getSize() {
        return size;
    }

    public LocationType getLocation() {
        return location;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Setting a timestamp also marks the bookmark not visible, and no method of this class makes
     * it visible again.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        this.visible = false;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public String toString() {
        return "Bookmark: " + timestamp + ", " + path + ", " + subtitle;
    }

    public void setSize(long size) {
        this.size = size;
    }

}
