/*
 * Base panel that adds a sort section to a menu: a title followed by five toggles for name, date,
 * folder, size and kind, grouped by spacers and dividers. Each toggle is built from the query's
 * current order and reverse flag. Choosing a toggle writes the new order and direction back into
 * the same query and then calls onSortChanged, which subclasses override to react.
 */
package nextapp.fx.ui.search;

import app.catalog.FileListOptions;
import items.Divider;
import items.Section;
import items.SimpleTitleItem;
import items.Spacer;
import nextapp.fx.ui.activitysupport.ToggleItem;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.ContentPanelBase;
import app.res.Strings;

abstract class SortMenuBase extends ContentPanelBase {
    SortMenuBase(ContentActivity activity) {
        super(activity);
    }

    void addSortItems(Section section, FileListOptions query) {
        // One listener instance serves all five toggles, because each toggle passes its own order
        // value back through it.
        ToggleItem.ValueChangeListener<FileListOptions.SortOrder> sortChangeListener =
                (sortOrder, reverseSort, hasMore) -> applySort(query, sortOrder, reverseSort, hasMore);
        section.addItem(new SimpleTitleItem(activity.getString(Strings.SORT_HEADER)));

        FileListOptions.SortOrder sortOrder = query.getSortOrder();
        boolean reverseSort = query.isReverse();
        section.addItem(new ToggleItem<>(activity, activity.getString(Strings.SORT_NAME), "action_sort_name",
                FileListOptions.SortOrder.NAME, 1, sortChangeListener, sortOrder, reverseSort));
        section.addItem(new Spacer());
        section.addItem(new ToggleItem<>(activity, activity.getString(Strings.SORT_DATE), "action_calendar",
                FileListOptions.SortOrder.DATE, 3, sortChangeListener, sortOrder, reverseSort));
        section.addItem(new Divider());
        section.addItem(new ToggleItem<>(activity, activity.getString(Strings.SORT_FOLDER), "action_folder",
                FileListOptions.SortOrder.LOCATION, 1, sortChangeListener, sortOrder, reverseSort));
        section.addItem(new Spacer());
        section.addItem(new ToggleItem<>(activity, activity.getString(Strings.SORT_SIZE), "action_size",
                FileListOptions.SortOrder.SIZE, 3, sortChangeListener, sortOrder, reverseSort));
        section.addItem(new Divider());
        section.addItem(new ToggleItem<>(activity, activity.getString(Strings.SORT_KIND), "action_kind",
                FileListOptions.SortOrder.KIND, 1, sortChangeListener, sortOrder, reverseSort));
    }

    private void applySort(FileListOptions query, FileListOptions.SortOrder sortOrder, boolean reverseSort, boolean hasMore) {
        // Order and direction are both written before onSortChanged, so the hook sees a fully
        // updated query.
        query.setSortOrder(sortOrder);
        query.setReverse(reverseSort);
        onSortChanged();
    }

    /**
     * Hook with an empty default; subclasses override it to act once the query holds the new sort.
     */
    void onSortChanged() {
    }
}
