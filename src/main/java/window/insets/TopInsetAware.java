/*
 * Lets a view receive window insets and whether a top inset exists.
 */
package window.insets;

interface TopInsetAware {
    void onTopInsetChanged(Object insets, boolean hasTopInset);
}
