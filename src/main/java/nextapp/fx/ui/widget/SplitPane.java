/*
 * Lays out up to two visible children with a splitter gap between them. onMeasure gives each child
 * an exact size from the clamped splitter position. onLayout places the second child after the
 * first child plus the gap. dispatchDraw paints the splitter drawable into that gap. A touch that
 * goes down on the splitter becomes a drag that moves it. Children marked GONE are skipped, so
 * hiding one gives the other the whole pane. Setting the fraction clears the pixel position, while
 * a pixel position of 0 or more takes priority over the fraction.
 */
package nextapp.fx.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Two children on either side of a splitter, side by side (orientation 0) or stacked (orientation
 * 1). A single visible child fills the pane. The splitter position is the centre of the splitter in
 * pixels from the left or top edge; until it is set, it follows a fraction of the size (half by
 * default). A movable splitter can be dragged; subclasses hear of the drag through onSplitterDrag.
 */
public class SplitPane extends ViewGroup {
    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;

    private int orientation = ORIENTATION_HORIZONTAL;
    private Drawable splitterDrawable;
    private boolean splitterMovable = true;
    private int splitterSize;
    /**
     * −1 means the position is not set and comes from splitterPositionPercent instead.
     */
    private int splitterPosition = -1;
    private float splitterPositionPercent = 0.5f;
    private boolean dragging = false;
    private final int touchSlop;

    public SplitPane(Context context) {
        super(context);
        // Eight density-independent pixels, rounded to whole pixels.
        splitterSize = Math.round(8 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    public void setSplitterDrawable(Drawable splitterDrawable) {
        this.splitterDrawable = splitterDrawable;
        invalidate();
    }

    public void setSplitterMovable(boolean splitterMovable) {
        this.splitterMovable = splitterMovable;
    }

    public int getSplitterSize() {
        return splitterSize;
    }

    public void setSplitterSize(int splitterSize) {
        this.splitterSize = splitterSize;
        requestLayout();
    }

    public int getSplitterPosition() {
        if (splitterPosition >= 0) {
            return splitterPosition;
        }
        // This falls back to the fraction of the outer width or height, not the size inside the
        // padding.
        return Math.round(splitterPositionPercent * getPaneSize());
    }

    public void setSplitterPosition(int splitterPosition) {
        // Negative values become 0, which also means the fraction stops being used.
        this.splitterPosition = Math.max(0, splitterPosition);
        requestLayout();
    }

    public void setSplitterPositionPercent(float splitterPositionPercent) {
        // Clamped to 0 to 1 and takes over from any pixel position.
        this.splitterPositionPercent = Math.max(0f, Math.min(1f, splitterPositionPercent));
        this.splitterPosition = -1;
        requestLayout();
    }

    /**
     * Called while the splitter is dragged (dragging true) and once when it is released (dragging
     * false), with the splitter position in pixels.
     */
    protected void onSplitterDrag(int position, boolean dragging) {
    }

    private int getPaneSize() {
        return orientation == ORIENTATION_HORIZONTAL ? getWidth() : getHeight();
    }

    /**
     * index counts only children that are not GONE; for example, with children A (GONE), B and C,
     * index 0 gives B and index 1 gives C.
     */
    private View getVisibleChild(int index) {
        int found = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (found == index) {
                    return child;
                }
                ++found;
            }
        }
        return null;
    }

    private boolean isSplit() {
        return getVisibleChild(1) != null;
    }

    /**
     * The splitter centre clamped so that it stays inside the pane of the given size.
     */
    private int clampPosition(int size) {
        int position = splitterPosition >= 0 ? splitterPosition : Math.round(splitterPositionPercent * size);
        // Keeps the whole splitter inside the pane. With size 1000 and splitterSize 8, the range
        // is 4 to 996, so the default half gives 500, the first child 496 px, and the second child
        // 1000 − 496 − 8 = 496 px. An odd size such as 9 gives the range 4 to size − 5.
        return Math.max(splitterSize / 2, Math.min(size - (splitterSize - splitterSize / 2), position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes whatever size the specs give, so an unspecified spec can give a size of 0.
        setMeasuredDimension(width, height);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());

        View first = getVisibleChild(0);
        View second = getVisibleChild(1);
        if (first == null) {
            return;
        }
        if (second == null) {
            // A single visible child gets the whole inner area and no splitter gap.
            measureExactly(first, innerWidth, innerHeight);
            return;
        }
        if (orientation == ORIENTATION_HORIZONTAL) {
            int position = clampPosition(innerWidth);
            int firstSize = position - splitterSize / 2;
            measureExactly(first, firstSize, innerHeight);
            measureExactly(second, innerWidth - firstSize - splitterSize, innerHeight);
        } else {
            int position = clampPosition(innerHeight);
            int firstSize = position - splitterSize / 2;
            measureExactly(first, innerWidth, firstSize);
            measureExactly(second, innerWidth, innerHeight - firstSize - splitterSize);
        }
    }

    private static void measureExactly(View child, int width, int height) {
        // Sizes below zero, for example from a pane narrower than the splitter, are measured as 0.
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View first = getVisibleChild(0);
        View second = getVisibleChild(1);
        if (first == null) {
            return;
        }
        first.layout(left, top, left + first.getMeasuredWidth(), top + first.getMeasuredHeight());
        if (second == null) {
            return;
        }
        if (orientation == ORIENTATION_HORIZONTAL) {
            // Adds the splitter size to the first child's measured width, which leaves the gap
            // that dispatchDraw paints.
            int secondLeft = left + first.getMeasuredWidth() + splitterSize;
            second.layout(secondLeft, top, secondLeft + second.getMeasuredWidth(), top + second.getMeasuredHeight());
        } else {
            int secondTop = top + first.getMeasuredHeight() + splitterSize;
            second.layout(left, secondTop, left + second.getMeasuredWidth(), secondTop + second.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the splitter is drawn on top of them.
        super.dispatchDraw(canvas);
        View first = getVisibleChild(0);
        if (splitterDrawable == null || first == null || !isSplit()) {
            return;
        }
        if (orientation == ORIENTATION_HORIZONTAL) {
            splitterDrawable.setBounds(first.getRight(), getPaddingTop(), first.getRight() + splitterSize,
                    getHeight() - getPaddingBottom());
        } else {
            splitterDrawable.setBounds(getPaddingLeft(), first.getBottom(), getWidth() - getPaddingRight(),
                    first.getBottom() + splitterSize);
        }
        splitterDrawable.draw(canvas);
    }

    private boolean isOnSplitter(MotionEvent event) {
        View first = getVisibleChild(0);
        if (first == null || !isSplit()) {
            return false;
        }
        float coordinate = orientation == ORIENTATION_HORIZONTAL ? event.getX() : event.getY();
        int start = orientation == ORIENTATION_HORIZONTAL ? first.getRight() : first.getBottom();
        // Touch slop widens the hit area on both sides. For example, with the first child's edge
        // at 496, splitterSize 8 and slop 16, touches from 480 to 520 count.
        return coordinate >= start - touchSlop && coordinate <= start + splitterSize + touchSlop;
    }

    private int eventPosition(MotionEvent event) {
        // Padding is taken off so that the position is measured from the same origin as
        // clampPosition uses in onMeasure.
        return Math.round(orientation == ORIENTATION_HORIZONTAL ? event.getX() - getPaddingLeft() : event.getY() - getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking over on the down event sends the rest of the gesture to onTouchEvent instead of
        // to the child under the finger.
        if (splitterMovable && event.getActionMasked() == MotionEvent.ACTION_DOWN && isOnSplitter(event)) {
            dragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when the touch is not on the splitter turns down the gesture, so
                // no move events follow.
                dragging = splitterMovable && isOnSplitter(event);
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    setSplitterPosition(eventPosition(event));
                    // Reports the stored value, which setSplitterPosition has already floored at
                    // 0.
                    onSplitterDrag(getSplitterPosition(), true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The release reports the raw event position, without the floor used during
                    // the drag.
                    onSplitterDrag(eventPosition(event), false);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any margin params are accepted; LinearLayout.LayoutParams, used below, is one of them.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Each child fills the pane by default; measuring ignores these sizes anyway and uses
        // exact specs.
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LinearLayout.LayoutParams(p);
    }
}
