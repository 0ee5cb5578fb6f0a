/*
 * Receives scroll offsets from pages and supplies the top inset they pad for.
 */
package app.pager;

public interface ScrollListener {
    void onScrolled(int topSpace, boolean forceFlush);
    int getTopInset();
}
