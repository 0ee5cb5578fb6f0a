/*
 * Measures and places children in wrapping rows, using one rule in both passes. A child joins the
 * current row unless the row already holds something and adding the spacing and the child's
 * margin-inclusive width would go past the width inside the padding. onMeasure reports the widest
 * row and the summed row heights, and onLayout repeats the walk against the final width to set
 * positions. Changing the spacing through a setter requests a new layout.
 */
package app.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, wrapping to a new row when the next child does not fit the
 * width. Children are separated by the child spacing within a row and by the row spacing between
 * rows.
 */
public class FlowLayout extends ViewGroup {

    private int childSpacing = 0;
    private float rowSpacing = 0;

    public FlowLayout(Context context) {
        super(context);
    }

    public void setChildSpacing(int childSpacing) {
        this.childSpacing = childSpacing;
        requestLayout();
    }

    public void setRowSpacing(float rowSpacing) {
        this.rowSpacing = rowSpacing;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit the available width is Integer.MAX_VALUE, so every child stays on
        // one row.
        int available = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int maxRowWidth = 0;
        int totalHeight = 0;
        int rows = 0;
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // No width or height is counted as used, so each child is measured against the whole
            // spec less padding and its own margins, not against the space left in the row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The rowWidth > 0 test keeps a child that is wider than the whole width on a row of
            // its own instead of wrapping before it. Example: with width 100, spacing 10 and
            // children 40, 40 and 30, the row width goes to 40, then 90, then 130 > 100, so the
            // third child starts row two.
            if (rowWidth > 0 && rowWidth + childSpacing + childWidth > available) {
                maxRowWidth = Math.max(maxRowWidth, rowWidth);
                totalHeight += rowHeight;
                ++rows;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? childSpacing : 0) + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        // Closes the last row, which the loop itself never wraps.
        if (rowWidth > 0) {
            maxRowWidth = Math.max(maxRowWidth, rowWidth);
            totalHeight += rowHeight;
            ++rows;
        }
        if (rows > 1) {
            // Row spacing goes only between rows, so three rows add two gaps.
            totalHeight += Math.round(rowSpacing * (rows - 1));
        }

        int width = maxRowWidth + getPaddingLeft() + getPaddingRight();
        int height = totalHeight + getPaddingTop() + getPaddingBottom();
        // An exact width is kept even when the rows are narrower; otherwise the widest row plus
        // padding is fitted to the spec.
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        boolean rowEmpty = true;
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Uses the same wrap test as onMeasure, with x less the left padding standing in for
            // rowWidth.
            if (!rowEmpty && x - getPaddingLeft() + childSpacing + childWidth > available) {
                x = getPaddingLeft();
                y += rowHeight + Math.round(rowSpacing);
                rowHeight = 0;
                rowEmpty = true;
            }
            if (!rowEmpty) {
                x += childSpacing;
            }
            // Margins are added inside the slot, and x then moves past the whole margin-inclusive
            // width.
            child.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + child.getMeasuredWidth(),
                    y + lp.topMargin + child.getMeasuredHeight());
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            rowEmpty = false;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // onMeasure and onLayout cast every child's params to MarginLayoutParams, so only those
        // are accepted here and others are converted by generateLayoutParams.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(android.util.AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
