package insets;

/**
 * Insets are used to represent margins at the edge of a rectangular area.
 *
 * <p>Insets are immutable.</p>
 */
@SuppressWarnings("unused")
public final class EdgeInsets {

    /** No insets. */
    public static final EdgeInsets EMPTY = new EdgeInsets(0, 0, 0, 0);

    /** The left dimension. */
    public final int left;
    /** The top dimension. */
    public final int top;
    /** The right dimension. */
    public final int right;
    /** The bottom dimension. */
    public final int bottom;

    /**
     * Construct a new EdgeInsets instance.
     *
     * @param left   the left dimension
     * @param top    the top dimension
     * @param right  the right dimension
     * @param bottom the bottom dimension
     */
    private EdgeInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Return an Insets instance with the appropriate values.
     *
     * @param left   the left dimension
     * @param top    the top dimension
     * @param right  the right dimension
     * @param bottom the bottom dimension
     * @return An Insets object with the specified dimensions
     */
    public static EdgeInsets of(int left, int top, int right, int bottom) {
        // All-zero values return the shared EMPTY instance rather than a new object.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return EMPTY;
        } else {
            return new EdgeInsets(left, top, right, bottom);
        }
    }

    /**
     * android.graphics.Insets exists only on API 29 and later.
     */
    public android.graphics.Insets toInsets() {
        return android.graphics.Insets.of(left, top, right, bottom);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes exactly is enough here, because the class is final.
        if (o == null || getClass() != o.getClass()) return false;
        EdgeInsets insets = (EdgeInsets) o;
        return bottom == insets.bottom &&
               left == insets.left &&
               right == insets.right &&
               top == insets.top;
    }

    @Override
    public int hashCode() {
        // The fields are combined in the order left, top, right, bottom with multiplier 31, for
        // example (1,0,0,0) gives 29791.
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }

    @Override
    public String toString() {
        return "Insets{" +
               "left=" + left +
               ", top=" + top +
               ", right=" + right +
               ", bottom=" + bottom +
               '}';
    }

}
