/*
 * Shows a list of values as a RecyclerView grid, with an optional full-width header view, optional
 * full-width section rows, a fast-scroll bar and multi-value selection. A CellRenderer supplies
 * the cells and the data count, and a SectionProvider supplies the section views and their start
 * indexes. setRendererImpl builds a RendererAdapter from both, plus a GridLayoutManager and, when
 * there are sections, a sticky-header overlay driven by ScrollCallbacks. Adapter positions mix
 * header, section rows and data cells, so the adapter, the span lookup and the sticky-header
 * callbacks each map them back to data or section indexes by counting the earlier section rows.
 * The column count is recomputed in onMeasure from the width or the fixed per-orientation counts.
 * Selection is held in selectionData and mirrored onto visible cells when it changes or a cell is
 * bound.
 */
package nextapp.maui.ui.dataview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.GridLayoutAnimationController;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.util.IdSequence;
import app.ui.util.ScrollPositionUtil;
import app.ui.util.SynchronizedOrderedSet;
import app.ui.util.SystemInsetsListener;
import app.ui.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nextapp.maui.ui.scroll.ScrollBar;

import listener.ActionListener;
import listener.ContextListener;
import listener.SelectListener;

/**
 * A grid view, a visual representation of data values.
 */
public class DataGridView<T> extends RecyclerView implements ScrollBar.ScrollCallbacks, ScrollBar.FastScrollLabelSource, SystemInsetsListener {

    public interface ReorderListener<T> {
        public void onReorder(T value, Collection<T> reference, int delta, int position);
    }

    public interface SectionActionListener {
        public void onSectionAction(int index);
    }

    public interface SelectionContextListener<T> {
        public void onSelectionContext(Collection<T> selection, T contextValue);
    }

    /**
     * Holds one data cell and, when created, copies the grid's current backgrounds, listeners and
     * selection flag into it. Cells created earlier keep the values they were given, so setters
     * called later reach only cells created afterwards.
     */
    private class CellViewHolder extends RecyclerView.ViewHolder {

        private final CellView<T> cell;

        private CellViewHolder(CellView<T> cell) {
            super(cell);
            this.cell = cell;
            cell.setDefaultBackground(defaultBackground);
            cell.setSelectedBackground(selectedBackground);
            cell.setFocusedOverlayBackground(focusedOverlayBackground);
            cell.setSelectedOverlayBackground(selectedOverlayBackground);
            cell.setOnIconEffectActionListener(iconEffectListener);
            cell.setOnActionListener(actionDispatcher);
            cell.setOnContextListener(contextDispatcher);
            cell.setCellSelectionEnabled(selectionEnabled);
        }
    }

    /**
     * Maps adapter positions onto three row kinds, in order: an optional header spacer at position
     * 0, then data cells with a section row placed before the cell at each section's start index.
     */
    private class RendererAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Data index at which each section starts, one entry per section, filled with
         * getItemHeight(i) from the provider; null when there is no provider.
         */
        private final int[] sectionStarts;
        private final CellRenderer<T> renderer;
        private final View header;
        /**
         * Renderer count fixed when the adapter is built, so a new data count only takes effect
         * once setRendererImpl or refreshRenderer builds a new adapter.
         */
        private final int count;
        private final SectionProvider sections;

        private RendererAdapter(CellRenderer<T> renderer, SectionProvider sections, View header) {
            this.renderer = renderer;
            this.header = header;
            this.sections = sections;
            count = renderer.getCount();
            if (sections == null) {
                this.sectionStarts = null;
            } else {
                this.sectionStarts = new int[sections.getCount()];
                for (int i = 0; i < sectionStarts.length; i++) {
                    sectionStarts[i] = sections.getItemHeight(i);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Example: 4 data values, a header and sections starting at 0 and 3 give 4 + 1 + 2 = 7
            // positions.
            return count + (header == null ? 0 : 1) + (sectionStarts == null ? 0 : sectionStarts.length);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && header != null) {
                return VIEW_TYPE_SPACER;
            }
            if (sectionStarts == null) {
                return VIEW_TYPE_CELL;
            }
            // Drops the header so the position counts only section rows and cells.
            if (header != null) {
                position--;
            }
            // Section i sits at its start index plus the i section rows before it. With starts [0,
            // 3] and a header, positions 1 and 5 are section rows. The early break relies on the
            // starts ascending.
            for (int i = 0; i < sectionStarts.length; i++) {
                if (sectionStarts[i] + i == position) {
                    return VIEW_TYPE_SECTION;
                }
                if (sectionStarts[i] + i > position) {
                    break;
                }
            }
            return VIEW_TYPE_CELL;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case VIEW_TYPE_CELL:
                    // The unadjusted position is kept for the view id, while position is turned
                    // into a data index below.
                    int adapterPosition = position;
                    if (header != null) {
                        position--;
                    }
                    // Subtracts one for each section row at or before this cell. Example with a
                    // header and starts [0, 3]: position 6 becomes 5, then 4 after section 0, then
                    // 3 after section 1, giving data index 3.
                    if (sectionStarts != null) {
                        for (int i = 0; i < sectionStarts.length; i++) {
                            if (sectionStarts[i] > position) {
                                break;
                            } else {
                                position--;
                            }
                        }
                    }
                    CellViewHolder cvh = (CellViewHolder) holder;
                    renderer.bindCell(position, cvh.cell);
                    // The view id is derived from the adapter position through IdSequence, and a
                    // cell whose id equals focusId takes focus when bound.
                    int id = IdSequence.offsetByModulo(13369344, 65536, adapterPosition);
                    cvh.cell.setId(id);
                    cvh.cell.setListIndex(position);
                    T value = cvh.cell.getValue();
                    // Only cells with a value get a selection state; they become actionable when
                    // the selection holds exactly one value.
                    if (value != null) {
                        cvh.cell.setSelected(selectionData.contains(value), selectionData.size() == 1);
                    }
                    if (id == focusId) {
                        cvh.cell.requestFocus();
                    }
                    break;
                case VIEW_TYPE_SECTION:
                    SectionViewHolder svh = (SectionViewHolder) holder;
                    if (header != null) {
                        position--;
                    }
                    // Same counting as for cells: position drops by one for each earlier section
                    // until it equals a start, and the provider then binds that section's index.
                    if (sectionStarts != null) {
                        for (int i = 0; i < sectionStarts.length; i++) {
                            if (sectionStarts[i] == position) {
                                sections.bindView(svh.itemView, i);
                                svh.sectionIndex = i;
                            } else {
                                position--;
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                // A spacer row is only requested when a header exists, so the fresh View is a
                // fallback.
                case VIEW_TYPE_SPACER: return new SpacerViewHolder(header == null ? new View(getContext()) : header);
                case VIEW_TYPE_SECTION: return new SectionViewHolder(sections.createView());
                default: return new CellViewHolder(renderer.getCellView());
            }
        }
    }

    /**
     * Holds one section row; sectionIndex stays -1 until the row is bound and is passed as-is to
     * the section action listener on click.
     */
    private class SectionViewHolder extends RecyclerView.ViewHolder {

        private int sectionIndex = -1;

        private SectionViewHolder(View view) {
            super(view);
            // Section rows fill the width and wrap their height, matching the full-row span the
            // span lookup gives them.
            view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setOnClickListener(clickView -> {
                onHeaderClick(clickView);
            });
        }

        private void onHeaderClick(View view2) {
            if (sectionActionListener != null) {
                sectionActionListener.onSectionAction(sectionIndex);
            }
        }
    }

    /**
     * Answers the sticky-header overlay's questions about the current adapter. Each method returns
     * a neutral value (-1, 0, null or false) when no adapter or sections are set.
     */
    private class ScrollCallbacks implements StickyHeaderOverlay.StickyHeaderCallbacks {

        @Override
        public int getLeadingCount() {
            // Number of adapter positions before the first section row, counting the header spacer
            // when present.
            if (adapter == null || adapter.sectionStarts == null || adapter.sectionStarts.length == 0) {
                return -1;
            } else {
                return adapter.sectionStarts[0] + (headerView == null ? 0 : 1);
            }
        }

        @Override
        public int getHeaderHorizontalOffset() {
            // Lines the sticky header up with the cells' left edge: the configured left padding
            // plus one cell's horizontal spacing.
            return paddingLeft + cellSpacingHorizontal;
        }

        @Override
        public int getHeaderBackgroundColor() {
            if (DataGridView.this.adapter == null || DataGridView.this.adapter.sections == null) {
                return 0;
            } else {
                return DataGridView.this.adapter.sections.getColumnCount();
            }
        }

        @Override
        public View getHeaderView() {
            if (adapter == null || adapter.sectionStarts == null || adapter.sections == null) {
                return null;
            } else {
                return adapter.sections.createView();
            }
        }

        /**
         * Returns the adapter position of the last section row at or before position, or -1 when
         * none comes before it. offset grows by one per section passed so each start is compared
         * in adapter positions. Example with a header and starts [0, 3]: position 6 yields 1 and
         * then 5; position 3 yields 1.
         */
        @Override
        public int getHeaderPosition(int position) {
            if (adapter == null || adapter.sectionStarts == null) {
                return -1;
            } else {
                int offset = headerView == null ? 0 : 1;
                int result = -1;
                int[] sectionStarts = adapter.sectionStarts;
                for (int sectionStart : sectionStarts) {
                    if (sectionStart > position - offset) {
                        break;
                    } else {
                        result = sectionStart + offset;
                        offset++;
                    }
                }
                return result;
            }
        }

        /**
         * Finds the section index for position with the same walk as getHeaderPosition. It passes
         * -1 when position comes before the first section.
         */
        @Override
        public void onHeaderClick(int position) {
            if (adapter != null && adapter.sectionStarts != null && sectionActionListener != null) {
                int offset = headerView == null ? 0 : 1;
                int sectionIndex = -1;
                for (int i = 0; i < adapter.sectionStarts.length; i++) {
                    if (adapter.sectionStarts[i] > position - offset) {
                        break;
                    } else {
                        sectionIndex = i;
                        offset++;
                    }
                }
                sectionActionListener.onSectionAction(sectionIndex);
            }
        }

        /**
         * Binds the section owning position into the overlay's canvasView and reports true. It
         * reports false when position precedes every section.
         */
        @Override
        public boolean isStickyHeader(View canvasView, int position) {
            if (adapter == null || adapter.sectionStarts == null || adapter.sections == null) {
                return false;
            } else {
                int offset = headerView == null ? 0 : 1;
                int sectionIndex = -1;
                for (int i = 0; i < adapter.sectionStarts.length; i++) {
                    if (adapter.sectionStarts[i] > position - offset) {
                        break;
                    } else {
                        sectionIndex = i;
                        offset++;
                    }
                }
                if (sectionIndex == -1) {
                    return false;
                } else {
                    adapter.sections.bindView(canvasView, sectionIndex);
                    return true;
                }
            }
        }
    }

    /**
     * Wraps the header view as a full-width, wrap-height row at adapter position 0.
     */
    private static class SpacerViewHolder extends RecyclerView.ViewHolder {

        private SpacerViewHolder(View view) {
            super(view);
            view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Default desired cell width in sp, used when no fixed column count applies.
     */
    private static final int CELL_WIDTH_NORMAL = 232;
    private static final int VIEW_TYPE_CELL = 1;
    private static final int VIEW_TYPE_SECTION = 3;
    private static final int VIEW_TYPE_SPACER = 2;
    /**
     * Records the value and bounds of the last cell that reported an icon effect, for
     * getValueBounds.
     */
    private final CellView.CellIconEffectListener<T> iconEffectListener = new CellView.CellIconEffectListener<T>() {
        @Override
        public void onIconEffect(T value, Rect bounds) {
            lastValueBounds = bounds;
            lastValue = value;
        }
    };
    /**
     * Coalesces cell actions. While one action is posted and not yet delivered, further actions
     * are dropped. Delivery runs later on the view's handler.
     */
    private final ActionListener<T> actionDispatcher = new ActionListener<T>() {

        private final Object lock = new Object();

        private boolean pending;

        @Override
        public void onAction(T value) {
            synchronized (lock) {
                if (pending) {
                    return;
                }
                // The flag is set under the lock before posting, so two calls racing here cannot
                // both post.
                pending = true;
            }
            getHandler().post(() -> deliver(value));
        }

        private void deliver(T value) {
            dispatchAction(value);
            // Cleared only after the listener returns, so actions arriving during delivery are
            // also dropped.
            synchronized (lock) {
                pending = false;
            }
        }
    };
    /**
     * Decides which values a context request covers. An empty selection covers only the touched
     * value. A touched value already selected covers the whole selection. Otherwise the touched
     * value is added to the selection and the select listener is told before the context listener
     * runs.
     */
    private final ContextListener<T> contextDispatcher = new ContextListener<T>() {

        @Override
        public void onContext(T contextValue) {
            Collection<T> contextSelection;
            if (selectionData.size() == 0) {
                contextSelection = Collections.singleton(contextValue);
            } else {
                if (selectionData.contains(contextValue)) {
                    contextSelection = getSelection();
                } else {
                    List<T> selection = new ArrayList<>(getSelection());
                    selection.add(contextValue);
                    setSelection(selection);
                    contextSelection = selection;
                    if (selectListener != null) {
                        selectListener.onSelect(contextValue, true);
                    }
                }
            }
            if (selectionContextListener != null) {
                selectionContextListener.onSelectionContext(contextSelection, contextValue);
            }
        }
    };
    /**
     * Every cell gets the horizontal spacing on both sides, so neighbouring cells sit twice the
     * spacing apart. The overlay padding is added to the top and bottom offsets of every row.
     */
    private final RecyclerView.ItemDecoration cellSpacingDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
            outRect.left = outRect.right = cellSpacingHorizontal;
            outRect.top = cellSpacingVertical + overlayPaddingTop;
            outRect.bottom = cellSpacingVertical + overlayPaddingBottom;

        }
    };
    private final ScrollBar scrollBar;
    /**
     * Selected values in the order they were selected; getLast gives the most recent.
     */
    private final SynchronizedOrderedSet<T> selectionData;
    /**
     * Scroll-bar fraction last applied by setScroll; -1 until the first call.
     */
    float lastScrollFraction;
    private int desiredCellWidth;
    private GridLayoutManager layoutManager;
    private DataGridView<T>.RendererAdapter adapter;
    private CellRenderer<T> renderer;
    private View headerView;
    private int columns;
    private int landscapeColumns;
    private int portraitColumns;
    private Drawable defaultBackground;
    private Drawable selectedBackground;
    private Drawable focusedOverlayBackground;
    private Drawable selectedOverlayBackground;
    /**
     * Width from the last measure. -1 forces the next onMeasure to recompute columns, since a real
     * width never equals it.
     */
    private int measuredWidth;
    private StickyHeaderOverlay stickyHeader;
    private DataGridView.TouchDragProcessor touchDragProcessor;
    private int cellSpacingHorizontal;
    private int cellSpacingVertical;
    private boolean selectionEnabled;
    private ScrollBar.LabelDecorator fastScrollLabelDecorator;
    private int fastScrollMinimumRowCount;
    private ActionListener<T> actionListener;
    private SelectListener<T> selectListener;
    private SelectionContextListener<T> selectionContextListener;
    private int overlayPaddingTop;
    private int overlayPaddingBottom;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private ReorderListener<T> reorderListener;
    private DataGridView.SectionActionListener sectionActionListener;
    /**
     * Position to reapply if the column count changes before the next layout; Integer.MIN_VALUE
     * means none.
     */
    private int pendingScrollPosition;
    private Rect systemInsets;
    /**
     * View id of the cell to focus when bound; -1 until setFocusId is called.
     */
    private int focusId;
    private T lastValue;
    private Rect lastValueBounds;
    /**
     * Scroll offset, range and extent cached in onScrollChanged and reused when only the scroll
     * state changes.
     */
    private int scrollOffset;
    private int scrollRange;
    private int scrollExtent;
    DividerItemDecoration dividerDecoration;

    public DataGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.selectionData = new SynchronizedOrderedSet<>();
        this.desiredCellWidth = CELL_WIDTH_NORMAL;
        this.columns = 1;
        this.portraitColumns = -1;
        this.landscapeColumns = -1;
        this.measuredWidth = 0;
        this.lastScrollFraction = -1;
        this.cellSpacingHorizontal = 0;
        this.cellSpacingVertical = 0;
        this.fastScrollMinimumRowCount = 25;
        this.overlayPaddingTop = 0;
        this.overlayPaddingBottom = 0;
        this.paddingLeft = 0;
        this.paddingRight = 0;
        this.paddingTop = 0;
        this.paddingBottom = 0;
        this.pendingScrollPosition = Integer.MIN_VALUE;
        this.focusId = -1;
        this.systemInsets = new Rect();

        this.scrollBar = new ScrollBar(context, this);
        this.scrollBar.setLabelSource(this);
        // Children and content may draw into the padding, so cells scroll beneath the inset area.
        setClipChildren(false);
        setClipToPadding(false);
        addItemDecoration(cellSpacingDecoration);
        // The platform scroll bar is turned off because the ScrollBar is drawn in draw().
        setVerticalScrollBarEnabled(false);
    }

    private void applyPadding() {
        Rect p = systemInsets;
        // Each side is the system inset plus the configured padding, and the scroll thumb is kept
        // clear of the insets alone.
        setPadding(p.left + paddingLeft, p.top + paddingTop, p.right + paddingRight, p.bottom + paddingBottom);
        scrollBar.setThumbPadding(systemInsets);
    }

    private void dispatchAction(T value) {
        if (actionListener != null) {
            actionListener.onAction(value);
        }
    }

    private CellView<T> toCellView(CellView cellView) {
        return (CellView<T>) cellView;
    }

    /**
     * Depth-first search through children in child order for the first CellView whose hit
     * rectangle contains the point. Returns its list index, or -1 when none does.
     */
    private int findCellInGroup(ViewGroup view, int x, int y) {
        Rect bounds = new Rect();
        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = view.getChildAt(i);
            child.getHitRect(bounds);
            if (bounds.contains(x, y)) {
                if (child instanceof CellView) {
                    return ((CellView<?>) child).getListIndex();
                } else if (child instanceof ViewGroup) {
                    int foundInChild = findCellInGroup((ViewGroup) child, x, y);
                    if (foundInChild != -1) {
                        return foundInChild;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Example: a width of 1080 px and a cell width of 300 px give 3 columns. A width of -1 or a
     * width under one cell gives 1.
     */
    private int computeColumns(int cellWidthSp) {
        int cellWidthPx = ViewUtil.spToPx(getContext(), cellWidthSp);
        if (cellWidthPx <= 0) {
            return 1;
        } else {
            return Math.max(1, measuredWidth / cellWidthPx);
        }
    }

    private void drawFirstCellOverlay(Canvas canvas) {
        if (renderer instanceof FastScrollCellRenderer) {
            int firstCellIndex = getCellIndexFirst();
            if (firstCellIndex == -1) {
                return;
            }
            ((FastScrollCellRenderer) renderer).drawSection(firstCellIndex, canvas);
        }
    }

    /**
     * List index of the first CellView in child order, skipping the header and section rows, or -1
     * when no cell is attached.
     */
    private int getCellIndexFirst() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof CellView) {
                return ((CellView<?>) view).getListIndex();
            }
        }
        return -1;
    }

    /**
     * Updates only the cells whose selected or actionable state differs from selectionData. A cell
     * is actionable when it is selected and the selection has exactly one value.
     */
    private void updateCellStates() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof CellView<?>) {
                @SuppressWarnings("unchecked")
                CellView<T> cellView = (CellView<T>) child;
                T cellValue = cellView.getValue();
                boolean cellValueSelected = cellValue != null && selectionData.contains(cellValue);
                boolean cellValueSingleSelected = cellValueSelected && selectionData.size() == 1;

                if (cellView.isCellSelected() != cellValueSelected || cellView.isActionable() != cellValueSingleSelected) {
                    cellView.setSelected(cellValueSelected, cellValueSingleSelected);
                }
            }
        }
    }

    private void updateColumns() {
        if (layoutManager == null) {
            return;
        }

        // A fixed count for the current orientation wins; a value below 1 means the count comes
        // from the width.
        int configurationOrientation = getResources().getConfiguration().orientation;
        int columns;
        if (configurationOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = landscapeColumns;
        } else {
            columns = portraitColumns;
        }
        if (columns < 1) {
            columns = computeColumns(desiredCellWidth);
        }
        this.columns = columns;
        layoutManager.setSpanCount(this.columns);
        if (adapter != null) {
            // Fast scroll is offered only when the data fills at least fastScrollMinimumRowCount
            // rows. Example: 25 rows times 4 columns needs 100 values.
            scrollBar.setFastScrollEnabled(!(adapter.count < (fastScrollMinimumRowCount * columns)));
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Reuses the values cached by onScrollChanged and tells the scroll bar whether scrolling
        // is in progress.
        scrollBar.update(state != RecyclerView.SCROLL_STATE_IDLE, scrollRange, scrollOffset, scrollExtent);
    }

    /**
     * Walks up from dispatchView through its parents and returns the nearest CellView ancestor, or
     * null.
     */
    CellView<T> findCellView(View dispatchView) {
        ViewParent vp = dispatchView.getParent();
        while (vp != null) {
            if (vp instanceof CellView) {
                return toCellView((CellView) vp);
            }
            vp = vp.getParent();
        }
        return null;
    }

    public Rect getValueBounds(T value) {
        // Bounds come back only for the very instance last reported by an icon effect (reference
        // equality); any other value gets null.
        return value == lastValue ? lastValueBounds : null;
    }

    int findCellAt(int x, int y) {
        return findCellInGroup(this, x, y);
    }

    /**
     * The grid row of the cell whose vertical extent holds y, whatever the column; -1 when no cell
     * spans y.
     */
    int getRowAt(int x, int y) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof CellView && y >= child.getTop() && y < child.getBottom()) {
                return ((CellView<?>) child).getListIndex() / Math.max(1, columns);
            }
        }
        return -1;
    }

    /**
     * Scrolls smoothly by dy pixels over the given time in milliseconds.
     */
    void autoScroll(int dy, int durationMs) {
        smoothScrollBy(0, dy, null, durationMs);
    }

    @Override
    protected void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        LayoutManager layoutManager = getLayoutManager();
        Adapter adapter = getAdapter();
        if ((adapter != null) && (layoutManager instanceof GridLayoutManager)) {
            GridLayoutAnimationController.AnimationParameters animationParams = (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;
            // Parameters are created once per child and reused on later layout passes.
            if (animationParams == null) {
                animationParams = new GridLayoutAnimationController.AnimationParameters();
                params.layoutAnimationParameters = animationParams;
            }
            animationParams.count = count;
            animationParams.index = index;

            int columns = ((GridLayoutManager) layoutManager).getSpanCount();
            animationParams.columnsCount = columns;
            animationParams.rowsCount = count / columns;

            // Rows and columns are counted back from the last child so it lands in the
            // bottom-right slot. Example: 6 children in 3 columns put index 0 at row 0, column 0
            // and index 5 at row 1, column 2.
            final int invertedIndex = count - 1 - index;
            animationParams.column = columns - 1 - (invertedIndex % columns);
            animationParams.row = animationParams.rowsCount - 1 - invertedIndex / columns;
        } else {
            super.attachLayoutAnimationParameters(child, params, index, count);
        }
    }

    /**
     * Looks up the attached view at the given adapter position; returns null when that view is
     * absent or is not a cell.
     */
    CellView<T> getCellAt(int listIndex) {
        if (layoutManager == null) {
            return null;
        }
        View view = layoutManager.findViewByPosition(listIndex);
        if (!(view instanceof CellView<?>)) {
            return null;
        }
        return toCellView((CellView) view);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after the content so the scroll bar sits on top of the cells.
        scrollBar.draw(canvas);
    }

    public boolean isValueSelected(T value) {
        return selectionData.contains(value);
    }

    public void refresh() {
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        // Rebinds the visible rows; the item count stays the one captured when the adapter was
        // built.
        adapter.notifyDataSetChanged();
    }

    public int getColumns() {
        return columns;
    }

    @Override
    public String getFastScrollLabel() {
        if (!(renderer instanceof FastScrollCellRenderer)) {
            return null;
        }

        int topCellIndex = getCellIndexFirst();
        if (topCellIndex == -1) {
            return null;
        }

        return ((FastScrollCellRenderer) renderer).getSectionTitle(topCellIndex);
    }

    @Override
    public ScrollBar.LabelDecorator getFastScrollLabelDecorator() {
        if (!(renderer instanceof FastScrollCellRenderer)) {
            return null;
        }

        if (fastScrollLabelDecorator == null) {
            // Built once and then reused; it draws the section of the first visible cell.
            fastScrollLabelDecorator = (canvas) -> drawFirstCellOverlay(canvas);
        }

        return fastScrollLabelDecorator;
    }

    @Override
    public String getFastScrollLabelMeasureText() {
        if (!(renderer instanceof FastScrollCellRenderer)) {
            return null;
        }
        return ((FastScrollCellRenderer) renderer).getTitle();
    }

    public CellRenderer<T> getRenderer() {
        return renderer;
    }

    /**
     * Screen bounds of the grid, with the top moved down by the sticky header's height when an
     * overlay exists.
     */
    public Rect getScreenBoundsUnencumbered() {
        Rect bounds = ViewUtil.getScreenBounds(this);
        StickyHeaderOverlay shv = stickyHeader;
        if (shv != null) {
            bounds.top += shv.getHeaderHeight();
        }
        return bounds;
    }

    public int getScrollPosition() {
        // The position accounts for the system insets, the top padding and the top overlay
        // padding.
        return ScrollPositionUtil.getScrollPosition(this, systemInsets, paddingTop, overlayPaddingTop);
    }

    public Collection<T> getSelection() {
        return selectionData.snapshotUnordered();
    }

    SynchronizedOrderedSet<T> getSelectionData() {
        return selectionData;
    }

    public Collection<T> getSelectionOrdered() {
        return selectionData.snapshotOrdered();
    }

    public int getSelectionSize() {
        return selectionData.size();
    }

    public void refreshRenderer() {
        if (renderer == null) {
            return;
        }
        // Rebuilds the adapter around the same renderer, keeping its sections and header, so a new
        // renderer count takes effect. The renderer is not cleared because it is the same
        // instance.
        setRendererImpl(renderer, adapter == null ? null : adapter.sections, headerView);
    }

    void notifyReorder(T value, Collection<T> reference, int delta, int upToPosition) {
        if (reorderListener != null) {
            reorderListener.onReorder(value, reference, delta, upToPosition);
        }
    }

    public void setValueSelected(T value, boolean selection) {
        if (isValueSelected(value) == selection) {
            return;
        }

        // Before the selection changes, the cell of the most recently selected value is shown as
        // selected but not actionable. The final setSelected call below restores the right state
        // when that cell is the one changing.
        T lastValue = selectionData.getLast();
        if (lastValue != null) {
            // Cells are found by a view tag equal to their value; values without a matching
            // attached view get no visual update here.
            View view = findViewWithTag(lastValue);
            if (view instanceof CellView<?>) {
                ((CellView<?>) view).setSelected(true, false);
            }
        }

        if (selection) {
            selectionData.add(value);
        } else {
            selectionData.remove(value);
        }

        View view = findViewWithTag(value);
        if (view instanceof CellView<?> cellView) {
            // The changed cell is actionable only when it leaves the selection at exactly one
            // value.
            cellView.setSelected(selection, selectionData.size() == 1);
        }
    }

    /**
     * Sets the desired cell width; returns whether the resulting column count differs from the current one.
     */
    public boolean setCellWidth(int cellWidthSp) {
        desiredCellWidth = cellWidthSp;
        // Compared against the current count; when it differs, the fixed orientation counts are
        // dropped and the width is marked stale so the next measure recomputes columns.
        int columns = computeColumns(cellWidthSp);
        if (this.columns == columns) {
            return false;
        }
        this.portraitColumns = -1;
        this.landscapeColumns = -1;
        measuredWidth = -1;
        invalidate();
        return true;
    }

    public void setOrientationColumns(int portrait, int landscape) {
        if (portraitColumns == portrait && landscapeColumns == landscape) {
            return;
        }

        this.portraitColumns = portrait;
        this.landscapeColumns = landscape;
        // Marks the width stale so the next onMeasure applies the new counts.
        this.measuredWidth = -1;
        invalidate();
    }

    public void setDivider(int size, final int color) {
        if (dividerDecoration != null) {
            removeItemDecoration(dividerDecoration);
            dividerDecoration = null;
        }
        // A size of 0 just removes any existing divider.
        if (size == 0) {
            return;
        }
        dividerDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // DividerItemDecoration sizes the divider from the drawable's intrinsic size, which a
        // plain ColorDrawable does not set.
        Drawable drawable = new ColorDrawable(color) {
            @Override
            public int getIntrinsicHeight() {
                return size;
            }

            @Override
            public int getIntrinsicWidth() {
                return size;
            }
        };
        dividerDecoration.setDrawable(drawable);
        addItemDecoration(dividerDecoration);
    }

    public void setRendererWithHeader(CellRenderer<T> renderer, View header) {
        setRendererImpl(renderer, null, header);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        // The scroll bar gets the first chance at the gesture, then the sticky header, before
        // normal list handling.
        if (scrollBar.handleTouchEvent(ev)) {
            return true;
        }

        StickyHeaderOverlay shv = stickyHeader;
        if (shv != null && shv.onHeaderTouch(ev)) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A remembered scroll position only survives until the next layout completes.
        pendingScrollPosition = Integer.MIN_VALUE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Columns are recomputed only when the measured width changes or was marked stale with -1.
        if (this.measuredWidth == measuredWidth) {
            return;
        }
        this.measuredWidth = measuredWidth;
        int oldColumns = this.columns;
        updateColumns();
        if (oldColumns != this.columns) {
            updateColumns();
            // A changed column count moves cells between rows, so a position set before this
            // layout is applied again.
            if (pendingScrollPosition != Integer.MIN_VALUE) {
                setScrollPositionImpl(pendingScrollPosition);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Caches the scroll metrics so onScrollStateChanged can update the bar without recomputing
        // them.
        scrollRange = computeVerticalScrollRange();
        scrollOffset = computeVerticalScrollOffset();
        scrollExtent = computeVerticalScrollExtent();
        scrollBar.update(getScrollState() != SCROLL_STATE_IDLE, scrollRange, scrollOffset, scrollExtent);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TouchDragProcessor touchDragProcessor = this.touchDragProcessor;
        if (touchDragProcessor != null) {
            // An installed drag processor that consumes the event wins over the scroll bar and
            // normal scrolling.
            if (touchDragProcessor.processTouch(event)) {
                return true;
            }
        }
        if (scrollBar.handleTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setRendererImpl(CellRenderer<T> renderer, SectionProvider sectionProvider, View header) {
        // The outgoing renderer is cleared only when a different one replaces it.
        if (this.renderer != null && this.renderer != renderer) {
            this.renderer.clear();
        }
        this.renderer = renderer;
        this.headerView = header;
        RendererAdapter adapter = new RendererAdapter(renderer, sectionProvider, header);
        this.adapter = adapter;
        setAdapter(adapter);

        // Uses the current column count; updateColumns repeats this check when the count changes.
        scrollBar.setFastScrollEnabled(adapter.count >= (fastScrollMinimumRowCount * columns));
        if (renderer instanceof FastScrollCellRenderer) {
            scrollBar.setLabelPadding(((FastScrollCellRenderer) renderer).getSectionSize());
        }

        if (stickyHeader != null) {
            removeItemDecoration(stickyHeader);
            stickyHeader = null;
        }
        if (sectionProvider != null) {
            // The overlay is told stickiness is enabled only while the scroll-bar thumb is being
            // dragged. It is given the same vertical padding as the cell decoration so the header
            // lines up with rows.
            stickyHeader = new StickyHeaderOverlay(new ScrollCallbacks()) {
                @Override
                boolean isStickyEnabled() {
                    return scrollBar.isDragging();
                }
            };
            stickyHeader.setHeaderPadding(0, cellSpacingVertical + overlayPaddingTop, 0,
                    cellSpacingVertical + overlayPaddingBottom);
            addItemDecoration(stickyHeader);
        }

        Context context = getContext();
        // A new layout manager starts with the current column count; later measures change it
        // through setSpanCount.
        layoutManager = new GridLayoutManager(context, columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int vt = adapter.getItemViewType(position);
                switch (vt) {
                    case VIEW_TYPE_SPACER:
                    case VIEW_TYPE_SECTION:
                        // Reads the columns field at lookup time, so header and section rows keep
                        // spanning the full width after the count changes.
                        return columns;
                    default:
                        return 1;
                }
            }
        });
        setLayoutManager(layoutManager);
    }

    public void setOverlayPadding(int top, int bottom) {
        overlayPaddingTop = top;
        overlayPaddingBottom = bottom;
    }

    public void setCellSpacing(int spacing) {
        // The spacing and overlay padding setters only store values, which the decorations read on
        // the next layout.
        cellSpacingVertical = spacing;
        cellSpacingHorizontal = spacing;
    }

    public void setCellSpacingHorizontal(int spacingCellSpacingHorizontal) {
        cellSpacingHorizontal = spacingCellSpacingHorizontal;
    }

    public void setCellSpacingVertical(int spacingCellSpacingVertical) {
        cellSpacingVertical = spacingCellSpacingVertical;
    }

    public void setColumns(int n) {
        setOrientationColumns(n, n);
    }

    public void setDefaultBackground(Drawable defaultBackground) {
        this.defaultBackground = defaultBackground;
    }

    public void setFastScrollMinimumRowCount(int minimumRowCount) {
        fastScrollMinimumRowCount = minimumRowCount;
    }

    public void setFocusId(int focusId) {
        this.focusId = focusId;
    }

    public void setFocusedOverlayBackground(Drawable focusedOverlayBackground) {
        this.focusedOverlayBackground = focusedOverlayBackground;
    }

    public void setOnActionListener(ActionListener<T> actionListener) {
        this.actionListener = actionListener;
    }

    public void setOnReorderListener(ReorderListener<T> reorderListener) {
        this.reorderListener = reorderListener;
    }

    public void setOnSectionActionListener(SectionActionListener sectionActionListener) {
        this.sectionActionListener = sectionActionListener;
    }

    public void setOnSelectListener(SelectListener<T> selectListener) {
        this.selectListener = selectListener;
    }

    public void setOnSelectionContextListener(SelectionContextListener<T> selectionContextListener) {
        this.selectionContextListener = selectionContextListener;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
        applyPadding();
    }

    public void setPaddingHorizontal(int paddingHorizontal) {
        this.paddingRight = paddingHorizontal;
        this.paddingLeft = paddingHorizontal;
        applyPadding();
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
        applyPadding();
    }

    public void setRenderer(CellRenderer<T> renderer) {
        setRendererImpl(renderer, null, null);
    }

    @Override
    public void setScroll(float scrollX) {
        CellRenderer<T> renderer = this.renderer;
        RendererAdapter adapter = this.adapter;
        LinearLayoutManager layoutManager = this.layoutManager;
        // Nothing happens until a renderer, adapter and layout manager are all set.
        if (adapter == null || renderer == null || layoutManager == null) {
            return;
        }

        int sectionCount = adapter.sectionStarts == null ? 0 : adapter.sectionStarts.length;
        int dataCount = renderer.getCount();
        // Changes smaller than a tenth of one item's share of the fraction are ignored. With 200
        // values that is 0.0005.
        float breakRatio = 1f / Math.max(1, dataCount);

        int contentHeight = getHeight();
        int scrollHeight = computeVerticalScrollRange();
        // The target scale is 1 minus three quarters of the visible height over the scroll range,
        // clamped to [0.8, 1]. Example: a height of 1000 and a range of 10000 give 0.925. A zero
        // range makes the factor infinite, so the scale clamps to 0.8.
        float headerFactor = ((float) contentHeight * 0.75f) / (float) scrollHeight;
        float scrollTarget = Math.max(0.8f, Math.min(1, 1f - headerFactor));

        int totalNormalizedRows = dataCount + sectionCount + (headerView == null ? 0 : 1);
        int headerHeight = stickyHeader == null ? 0 : stickyHeader.getHeaderHeight();
        // Example: 200 rows, a scale of 0.925 and a fraction of 0.5 give position 92.
        int approximateScrollPosition = (int) (scrollTarget * scrollX * totalNormalizedRows);
        if (Math.abs(lastScrollFraction - scrollX) < (breakRatio / 10)) {
            return;
        }
        lastScrollFraction = scrollX;
        // The target row is offset by the sticky header's height so it lands just below the
        // header.
        layoutManager.scrollToPositionWithOffset(approximateScrollPosition, headerHeight);
    }

    public void setScrollHandleColor(int scrollHandleColor) {
        scrollBar.setThumbColor(scrollHandleColor);
    }

    public void setScrollPosition(int position) {
        setScrollPositionImpl(position);
        // Applied now and remembered until the next layout, in case a measure changes the column
        // count first.
        pendingScrollPosition = position;
    }

    protected final void setScrollPositionImpl(int position) {
        ScrollPositionUtil.scrollToPosition(this, position);
    }

    public void setSelectedBackground(Drawable selectedBackground) {
        this.selectedBackground = selectedBackground;
    }

    public void setSelectedOverlayBackground(Drawable selectedOverlayBackground) {
        this.selectedOverlayBackground = selectedOverlayBackground;
    }

    public void setSelection(Collection<T> selection) {
        // Cells are refreshed only when replaceAll reports that the selection changed.
        if (selectionData.replaceAll(selection)) {
            updateCellStates();
        }
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    @Override
    public void setSystemInsets(Rect libInsets) {
        // Keeps the given Rect itself; later changes to that object take effect on the next
        // applyPadding.
        systemInsets = libInsets;
        applyPadding();
    }

    void setTouchEventDragProcessor(TouchDragProcessor touchDragProcessor) {
        this.touchDragProcessor = touchDragProcessor;
    }

    /**
     * Gets each touch event before the scroll bar and the list; returning true consumes it.
     */
    interface TouchDragProcessor {
        public boolean processTouch(MotionEvent event);
    }
}
