/*
 * Lets the user drag bookmarks into a new order and store it. The constructor loads either every
 * bookmark or all children of one folder and copies them into the items list. The list is shown in
 * a single-column DataGridView whose renderer reads items by index. A drop calls moveItem, which
 * edits items and refreshes the grid. The confirm action runs saveOrder and dismisses, while the
 * other action cancels without touching the store.
 */
package app.bookmark;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.ui.layout.LayoutMode;
import app.ui.layout.ThemeBuilder;
import app.res.Strings;
import app.bookmark2.BookmarkStore;
import app.ui.util.ViewUtil;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.ListItemView;
import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataGridView;
import nextapp.maui.ui.dataview.ItemDragHandler;
import nextapp.maui.ui.dataview.TouchImageView;

public class BookmarkReorderDialog extends ActionBarDialog {
    private final DataGridView<Bookmark> reorderList;
    /**
     * Working copy in display order. The grid, moveItem and saveOrder all read it, and nothing is
     * written to the store until saveOrder.
     */
    private final List<Bookmark> items;
    private final ItemDragHandler<Bookmark> adapter;

    /**
     * Each row pairs a description-mode BookmarkView with a drag handle wired to the adapter
     * field. Rows are created only by the renderer, which is installed after adapter is assigned,
     * so the handle never sees an unset adapter.
     */
    private class ReorderItemView extends LinearLayout {
        final BookmarkView bookmarkView;

        ReorderItemView(Context context) {
            super(context);

            bookmarkView = new BookmarkView(context, null, ListItemView.Mode.DESCRIPTION, ui.light);
            bookmarkView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, false, 1));

            TouchImageView dragHandleView = new TouchImageView(context);
            dragHandleView.setManager(adapter);
            dragHandleView.setAlpha(0.25f);
            dragHandleView.setImageDrawable(ActionIcons.getIcon(context.getResources(), "action_sort_handle", backgroundLight));
            dragHandleView.setBackground(
                    ui.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.EFFECT_ONLY));

            addView(bookmarkView);
            addView(dragHandleView);
        }
    }

    /**
     * Logs the focused view on key release and otherwise keeps the default behaviour; onTouchEvent
     * does the same for touches.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("filemanager", "k-FOCUS:" +getCurrentFocus());
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("filemanager", "t-FOCUS:" + getCurrentFocus());
        return super.onTouchEvent(event);
    }

    public BookmarkReorderDialog(Context context, bookmarks.Bookmark folderDescriptor) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);

        setHeader(Strings.bookmark_rearrange_title);
        BookmarkStore bookmarkStore = new BookmarkStore(context);
        Collection source;
        if (folderDescriptor == null) {
            source = bookmarkStore.listAll();
        } else {
            // Children are listed with hidden and system entries included, so those entries also
            // receive a position when the order is saved.
            source = bookmarkStore.listChildren(folderDescriptor.getTimestamp(), true, true);
        }
        items = new ArrayList<>(Bookmark.createBookmarks(context, source));
        reorderList = ui.createDataView();
        LayoutMode.LIST.applyTo(ThemeBuilder.Surface.WINDOW, reorderList);
        // Created before the renderer so that the row drag handles can refer to it.
        adapter = new ItemDragHandler<>(context, reorderList);
        reorderList.setColumns(1);
        reorderList.setRenderer(new CellRenderer<Bookmark>() {
            @Override
            public void clear() {
            }

            @Override
            public CellView<Bookmark> getCellView() {
                CellView<Bookmark> cellView = new CellView<>(context);
                cellView.setContentView(new ReorderItemView(context));
                return cellView;
            }

            // Rows are recycled, so both the shown bookmark and the cell's value are reset for
            // each index.
            @Override
            public void bindCell(int index, CellView<Bookmark> cellView) {
                ((ReorderItemView) cellView.getInstalledContentView()).bookmarkView.setBookmarkDescriptor(items.get(index));
                cellView.setValue(items.get(index));
            }

            @Override
            public int getCount() {
                return items.size();
            }
        });
        reorderList.setOnReorderListener((item, collection, originalIndex, insertionIndex) -> {
            moveItem(item, collection, originalIndex, insertionIndex);
        });
        setContentLayout(reorderList);

        setMenuModel(new ActionBarDialog.ConfigurableActionMenuModel(context) {
            @Override
            public void performSecondAction() {
                BookmarkReorderDialog.this.cancel();
            }

            @Override
            public void performFirstAction() {
                BookmarkReorderDialog.this.saveOrder();
                BookmarkReorderDialog.this.dismiss();
            }
        });
    }

    /**
     * When the drop point is below the original slot, removing the item first shifts the later
     * positions up by one, hence the decrement. Example with five items: moving index 1 to
     * insertion index 4 gives 3, so after the remove and add it sits just before the item that was
     * at 4. Out-of-range indexes leave the list unchanged, but the grid is refreshed either way.
     */
    private void moveItem(Bookmark item, Collection selection, int originalIndex, int insertionIndex) {
        if (insertionIndex > originalIndex) {
            insertionIndex--;
        }
        if (insertionIndex >= 0 && insertionIndex < items.size()) {
            items.remove(item);
            items.add(insertionIndex, item);
        }
        reorderList.refreshRenderer();
    }

    /**
     * Writes each bookmark's list position as its order value, starting at 0 and counting up, and
     * saves one record per item.
     */
    private void saveOrder() {
        BookmarkStore bookmarkStore = new BookmarkStore(getContext());
        int order = 0;
        for (Bookmark bookmarkDescriptor : items) {
            bookmarks.Bookmark bookmark = bookmarkDescriptor.getLocation();
            bookmark.setOrder(order);
            bookmarkStore.save(bookmark);
            order++;
        }
    }
}
