/*
 * Wraps an array of size breakpoints that icon entries walk in index order. equals compares
 * element by element, so wrappers around equal arrays count as equal.
 */
package nextapp.fx.ui.res;

class IconSizes {
    final int[] breakpoints;

    IconSizes(int[] sizes) {
        this.breakpoints = sizes;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof, so it returns false.
        if (!(o instanceof IconSizes)) return false;
        IconSizes other = (IconSizes) o;
        if (breakpoints.length != other.breakpoints.length) return false;
        for (int i = 0; i < breakpoints.length; i++) {
            if (breakpoints[i] != other.breakpoints[i]) return false;
        }
        return true;
    }
}
