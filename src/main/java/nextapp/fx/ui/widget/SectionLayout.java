/*
 * Arranges a list of items, headers and section breaks into a grid whose column count follows the
 * available width, the screen orientation, the zoom and any column limits. Callers only append to
 * items, and the child views are regenerated from that list by rebuildLayout. A rebuild runs on
 * attach, after a width change in onMeasure, from setAvailableWidth, and when a zoom change alters
 * the column count. Each rebuild removes all children: headers go straight into this layout, items
 * fill rows of columnCount cells inside Section containers, and a break pads the last row and
 * starts a new Section. Focusable items without ids receive ids from a per-group block, and focus
 * is restored at the end.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.card.TableTextView;

import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;
import app.ui.util.IdSequence;
import app.ui.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class SectionLayout extends LinearLayout {
    /**
     * Marks a section break in items and is matched by identity, so it can never be confused with
     * a real item.
     */
    private static final Object sectionBreak = new Object();

    /**
     * A result of zero or less imposes no limit; updateColumnCount uses it only when it is below
     * the width-based count.
     */
    public interface ColumnLimiter {
        public int getColumnLimit();
    }

    private class HeaderEntry {
        private final CharSequence title;
        private final CharSequence subtitle;

        private HeaderEntry(CharSequence title, CharSequence subtitle) {
            super();
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Holds one section as a vertical stack of horizontal rows, each row holding up to columnCount
     * item cells.
     */
    private class Section extends LinearLayout {
        public Section() {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setLayoutParams(ViewUtil.linearLayoutParams(true, false));
            setClipChildren(false);
            setClipToPadding(false);
            applyPadding();
        }

        /**
         * Reads the current padding fields, so applyZoom can call it again after the zoom changes
         * them.
         */
        private void applyPadding() {
            setPadding(sectionContentHorizontalPadding, sectionContentVerticalPadding, sectionContentHorizontalPadding,
                    sectionContentVerticalPadding);
        }
    }

    private final Context context;
    private final Resources resources;
    private final ThemeBuilder ui;
    private ColumnLimiter columnLimiter;

    private boolean focusLocked;
    /**
     * This list is the source of truth; the child views are discarded and rebuilt from it on each
     * rebuild.
     */
    private final List<Object> items = new ArrayList<>();

    /**
     * Stays 0 until a positive width is known, and rebuildLayout does nothing while it is below 1.
     */
    private int columnCount = 0;
    private int divisionSize = 150;
    private int itemHorizontalSpacing = 0;
    private int itemVerticalSpacing = 0;
    /**
     * -1, or any value of zero or less, means no maximum or minimum for that orientation.
     */
    private int maximumColumnsPortrait = -1;
    private int maximumColumnsLandscape = -1;
    private int minimumColumnsPortrait = -1;
    private int minimumColumnsLandscape = -1;

    private int itemNextFocusDownId = -1;

    /**
     * Offset of the next automatically assigned focus id within the group's block; it is reset to
     * 0 at each rebuild.
     */
    private int focusIdCounter;

    @SuppressWarnings("FieldCanBeLocal")
    private int divisionSizeMax = 300;

    private int divisionSizeMin = 150;
    /**
     * MIN_VALUE means no width is known yet; updateColumnCount refuses to compute a count until
     * the width is positive.
     */
    private int availableWidth = Integer.MIN_VALUE;

    private int sectionContentHorizontalPadding = 0;
    private int sectionContentVerticalPadding = 6;

    private int sectionSpacing = 6;

    private Zoom zoom = Zoom.FIXED;

    /**
     * Set whenever items change and cleared at the start of a rebuild; while it is set, lockFocus
     * and unlockFocus leave focus to the next rebuild.
     */
    private boolean needsRefresh = true;

    /**
     * The id to focus after a rebuild when focus is unlocked, or -1 for none; it is cleared only
     * once that view is found.
     */
    private int pendingFocusId = -1;

    private int focusGroupId = 0;

    public SectionLayout(Context context) {
        super(context);
        this.context = context;
        this.resources = getResources();
        this.ui = ThemeBuilder.from(context);
        // At this point items is empty and no width is known, so this call only sets the division
        // size, spacing and padding from the initial zoom.
        applyZoom();
        setOrientation(VERTICAL);
        setClipToPadding(false);
        setClipChildren(false);
    }

    private void addToSection(Section section, View view) {
        boolean newSectionRow;
        LinearLayout sectionRow;

        // Zoom-aware items take this layout's zoom before they are placed.
        if (view instanceof Zoom.ZoomListener) {
            ((Zoom.ZoomListener) view).setViewZoom(zoom);
        }

        int sectionChildCount = section.getChildCount();
        if (sectionChildCount == 0) {
            sectionRow = new LinearLayout(context);
            sectionRow.setClipChildren(false);
            sectionRow.setClipToPadding(false);
            section.addView(sectionRow);
            newSectionRow = true;
        } else {
            sectionChildCount--;
            sectionRow = (LinearLayout) section.getChildAt(sectionChildCount);
            // A row is full once it holds columnCount children. With 3 columns, for example, the
            // fourth item starts a new row with itemVerticalSpacing above it.
            if (sectionRow.getChildCount() >= columnCount) {
                sectionRow = new LinearLayout(context);
                sectionRow.setClipChildren(false);
                sectionRow.setClipToPadding(false);
                if (itemVerticalSpacing > 0) {
                    LinearLayout.LayoutParams params;
                    params = ViewUtil.linearLayoutParamsTopMargin(true, itemVerticalSpacing);
                    sectionRow.setLayoutParams(params);
                }
                section.addView(sectionRow);
                newSectionRow = true;
            } else {
                newSectionRow = false;
            }
        }

        LinearLayout.LayoutParams params;
        // Weight 1 makes every cell in a row the same width; padLastRow keeps this true for rows
        // that are not full.
        params = ViewUtil.linearLayoutParamsWeighted(true, true, 1);
        // Only cells after the first in a row get a left margin, so the spacing falls between
        // cells and not before the first one.
        if (!newSectionRow) {
            params.leftMargin = itemHorizontalSpacing;
        }
        view.setLayoutParams(params);
        sectionRow.addView(view);
    }

    private Section getLastSection() {
        int count = getChildCount();
        if (count == 0) {
            return null;
        }
        View view = getChildAt(count - 1);
        // Returns null when the last child is a header, so the next item starts a fresh Section
        // below that header.
        if (!(view instanceof Section)) {
            return null;
        }
        return (Section) view;
    }

    private void restoreFocus() {
        // While focus is locked, the first focusable View in item order gets focus, and any
        // pending id is ignored.
        if (focusLocked) {
            for (Object o : items) {
                if (!(o instanceof View)) {
                    continue;
                }
                View view = (View) o;
                if (view.isFocusable()) {
                    view.requestFocus();
                    return;
                }
            }
        } else {
            if (pendingFocusId == -1) {
                return;
            }
            View focusChild = findViewById(pendingFocusId);
            if (focusChild != null) {
                focusChild.requestFocus();
                // The pending id is kept when no view has it yet, so a later rebuild can try
                // again.
                pendingFocusId = -1;
            }
        }
    }

    private boolean updateColumnCount() {
        if (availableWidth <= 0) {
            return false;
        }

        boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        int newColumnCount;
        // The base count comes from the width and division size. The limiter, then the maximum,
        // then the minimum are applied in that order, so the minimum overrides both caps: a width
        // count of 5 with limiter 4, maximum 3 and minimum 4 ends at 4.
        newColumnCount = ViewUtil.columnCount(context, availableWidth, divisionSize - 8);

        if (columnLimiter != null) {
            int limitedColumns = columnLimiter.getColumnLimit();
            if ((limitedColumns > 0) && (limitedColumns < newColumnCount)) {
                newColumnCount = limitedColumns;
            }
        }
        int maxColumnCount = (landscape ? maximumColumnsLandscape : maximumColumnsPortrait);
        if (maxColumnCount > 0) {
            newColumnCount = Math.min(newColumnCount, landscape ? maximumColumnsLandscape : maximumColumnsPortrait);
        }
        int minColumnCount = (landscape ? minimumColumnsLandscape : minimumColumnsPortrait);
        if (minColumnCount > 0) {
            newColumnCount = Math.max(newColumnCount, landscape ? minimumColumnsLandscape : minimumColumnsPortrait);
        }

        // Reports whether the count changed, so updateIfNeeded can skip rebuilding when nothing
        // moved.
        boolean changed = newColumnCount != columnCount;
        columnCount = newColumnCount;
        return changed;
    }

    private void padLastRow() {
        Section section = getLastSection();
        if (section == null) {
            return;
        }
        int childCount = section.getChildCount();
        if (childCount <= 0) {
            return;
        }
        LinearLayout row = (LinearLayout) section.getChildAt(childCount - 1);
        // Fills the row with blank TextViews so its weighted cells keep the width of a full row; 2
        // items in 4 columns get 2 blanks.
        while (row.getChildCount() < columnCount) {
            TextView emptyCell = new TextView(context);
            LinearLayout.LayoutParams params;
            params = ViewUtil.linearLayoutParamsWeighted(true, true, 1);
            params.leftMargin = params.rightMargin = ViewUtil.spToPx(context, 5);
            emptyCell.setLayoutParams(params);
            row.addView(emptyCell);
        }
    }

    private void addHeaderEntry(HeaderEntry headerEntry) {
        TableTextView headerTextView;
        headerTextView = ui.createLabelText(ThemeBuilder.Surface.CONTENT, headerEntry.title);
        if (headerEntry.subtitle != null) {
            headerTextView.setTrailingText(headerEntry.subtitle);
        }
        addView(headerTextView);
        // The margins are applied after addView because applyItemMargins uses the header's index
        // to decide on a top margin.
        applyItemMargins(headerTextView);
    }

    private void placeItem(View view) {
        Section section = getLastSection();
        if (section == null) {
            section = new Section();
            addView(section);
        }
        // Only focusable views without an id get one, taken from this group's block of 4096 ids.
        if (view.getId() == NO_ID && view.isFocusable()) {
            view.setId(IdSequence.offsetByModulo(focusGroupId * 4096 + 13238272, 4096, focusIdCounter++));
        }
        if (itemNextFocusDownId != -1) {
            // Clears next-focus-down on every item; at the end of the rebuild, only the last row
            // is pointed at itemNextFocusDownId.
            view.setNextFocusDownId(View.NO_ID);
        }
        addToSection(section, view);
    }

    private void rebuildLayout() {
        // Nothing is built until a column count exists, so items stay pending and needsRefresh
        // stays set.
        if (columnCount < 1) {
            return;
        }

        focusIdCounter = 0;
        needsRefresh = false;

        removeAllViews();

        boolean startSection = false;
        for (Object item : items) {
            if (item == sectionBreak) {
                padLastRow();
                startSection = true;
            } else if (item instanceof View) {
                View view = (View) item;
                // A view can have only one parent, and an item may still sit in a row from the
                // previous build, so it is detached first.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // A break opens a new Section only when one already exists. A break at the start
                // or after a header adds nothing, since placeItem creates a Section whenever the
                // last child is not one.
                if (startSection && getLastSection() != null) {
                    addView(new Section());
                }
                startSection = false;
                placeItem(view);
            } else if (item instanceof HeaderEntry) {
                addHeaderEntry((HeaderEntry) item);
            }
        }

        // Only the cells of the very last row are pointed at itemNextFocusDownId.
        if (itemNextFocusDownId != -1) {
            LinearLayout row;
            Section section = getLastSection();
            if (section != null) {
                int childCount = section.getChildCount();
                if (childCount > 0) {
                    row = (LinearLayout) section.getChildAt(childCount - 1);
                    childCount = row.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        row.getChildAt(i).setNextFocusDownId(itemNextFocusDownId);
                    }
                }
            }
        }

        // Focus is applied last, once ids are assigned and all views are attached.
        restoreFocus();
    }

    /**
     * Rebuilds unconditionally, even when the column count did not change.
     */
    private void relayout() {
        updateColumnCount();
        rebuildLayout();
    }

    private void applyItemMargins(TableTextView headerTextView) {
        LinearLayout.LayoutParams params;
        params = ViewUtil.linearLayoutParams(true, false);
        params.leftMargin = sectionSpacing;
        // The bottom margin is half the section spacing in sp. Only headers after the first child
        // get a top margin, so with spacing 6 a later header gets 6sp above it and 3sp below.
        params.bottomMargin = ViewUtil.spToPx(context, sectionSpacing / 2);
        if (indexOfChild(headerTextView) > 0) {
            params.topMargin = ViewUtil.spToPx(context, sectionSpacing);
        }
        headerTextView.setLayoutParams(params);
    }

    private void updateIfNeeded() {
        // Rebuilds when the column count changed or when items were added since the last build.
        if (updateColumnCount() || needsRefresh) {
            rebuildLayout();
        }
    }

    public void addHeaderResource(int stringId) {
        addHeaderText(resources.getString(stringId));
    }

    public void addHeaderText(CharSequence headerText) {
        addTextEntry(headerText, null);
    }

    // Focus ids of each focus group start at a fixed base, 4096 ids apart.
    public int getFirstFocusId() {
        return focusGroupId * 4096 + 13238272;
    }

    public void addTextEntry(CharSequence headerText, CharSequence headerDetailText) {
        items.add(new HeaderEntry(headerText, headerDetailText));
        // Adding an entry only marks the layout dirty; the views appear at the next rebuild.
        needsRefresh = true;
    }

    public void addItem(View view) {
        items.add(view);
        needsRefresh = true;
    }

    public void addSectionBreak() {
        items.add(sectionBreak);
        needsRefresh = true;
    }

    public void lockFocus() {
        focusLocked = true;
        pendingFocusId = -1;
        // While a rebuild is pending, focus is left to restoreFocus at the end of that rebuild.
        if (needsRefresh) {
            return;
        }
        restoreFocus();
    }

    public void unlockFocus(int focusId) {
        focusLocked = false;
        pendingFocusId = focusId;
        if (needsRefresh) {
            return;
        }
        restoreFocus();
    }

    public void setAvailableWidth(int availableWidth) {
        // A width of zero or less is ignored; otherwise the layout always rebuilds, unlike the
        // change check done in onMeasure.
        if (availableWidth <= 0) {
            return;
        }
        this.availableWidth = availableWidth;
        relayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateIfNeeded();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The update is posted instead of run here, so the rebuild happens after this measure pass
        // and not inside it.
        if (widthSize > 0 && availableWidth != widthSize) {
            availableWidth = widthSize;
            post(this::updateIfNeeded);
        }
    }

    public void setColumnLimiter(ColumnLimiter columnLimiter) {
        this.columnLimiter = columnLimiter;
    }

    public void setDivisionSize(int divisionSize) {
        // applyZoom overwrites this value with one taken from the division size range.
        this.divisionSize = divisionSize;
    }

    public void setFocusGroupId(int focusGroupId) {
        this.focusGroupId = focusGroupId;
    }

    public void setItemHorizontalSpacing(int horizontalSpacing) {
        this.itemHorizontalSpacing = horizontalSpacing;
    }

    public void setItemNextFocusDownId(int nextFocusDownId) {
        this.itemNextFocusDownId = nextFocusDownId;
    }

    public void setItemVerticalSpacing(int verticalSpacing) {
        this.itemVerticalSpacing = verticalSpacing;
    }

    public void setMaximumColumns(int maximumColumns) {
        // Sets the same maximum for both orientations; it takes effect at the next column count
        // update.
        maximumColumnsLandscape = maximumColumnsPortrait = maximumColumns;
    }

    public void setMaximumColumnsLandscape(int maximumColumnsLandscape) {
        this.maximumColumnsLandscape = maximumColumnsLandscape;
    }

    public void setMaximumColumnsPortrait(int maximumColumnsPortrait) {
        this.maximumColumnsPortrait = maximumColumnsPortrait;
    }

    public void setMinimumColumns(int minimumColumns) {
        this.minimumColumnsLandscape = minimumColumnsPortrait = minimumColumns;
    }

    public void setSectionContentHorizontalPadding(int sectionContentHorizontalPadding) {
        this.sectionContentHorizontalPadding = sectionContentHorizontalPadding;
    }

    public void setSectionContentVerticalPadding(int sectionContentVerticalPadding) {
        this.sectionContentVerticalPadding = sectionContentVerticalPadding;
    }

    public void setSectionSpacing(int sectionSpacing) {
        this.sectionSpacing = sectionSpacing;
    }

    public void setViewZoom(Zoom viewZoom) {
        zoom = viewZoom;
        applyZoom();
    }

    public void setDivisionSizeRange(int divisionSizeMin, int divisionSizeMax) {
        this.divisionSizeMin = divisionSizeMin;
        this.divisionSizeMax = divisionSizeMax;
    }

    public void applyZoom() {
        // Derives the division size, section spacing and vertical padding from the zoom, each
        // eased between its range.
        setDivisionSize(zoom.interpolateIntEaseIn(divisionSizeMin, divisionSizeMax));
        setSectionSpacing(zoom.interpolateIntEaseIn(6, 12));
        setSectionContentVerticalPadding(zoom.interpolateIntEaseIn(6, 12));
        for (Object item : items) {
            if (item instanceof Zoom.ZoomListener) {
                ((Zoom.ZoomListener) item).onZoomUpdate();
            }
        }
        // A changed column count triggers a full rebuild; otherwise the existing headers and
        // sections get their new margins and padding in place.
        if (updateColumnCount()) {
            relayout();
        } else {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = getChildAt(i);
                if (childView instanceof TableTextView) {
                    applyItemMargins((TableTextView) childView);
                }
                if (childView instanceof Section) {
                    ((Section) childView).applyPadding();
                }
            }
        }
        invalidate();
        requestLayout();
    }
}
