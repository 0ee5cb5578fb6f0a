/*
 * Contract for creating cell views, binding the item at an index, counting and clearing.
 */
package nextapp.maui.ui.dataview;

public interface CellRenderer<T> {
    void clear();

    CellView<T> getCellView();

    void bindCell(int i, CellView<T> cellView);

    int getCount();
}
