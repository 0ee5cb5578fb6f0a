/*
 * Reports the filtered count, the total count, and whether selected nodes lie outside the filter.
 */
package app.fileitem;

public interface SelectionCountListener {
  void onCountChanged(int itemCount, int itemTotal, boolean selectionOutside);
}
