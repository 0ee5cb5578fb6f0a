/*
 * A RecyclerView that hides its own vertical scrollbar and draws a ScrollBar over its children
 * instead. onScrollChanged samples the vertical scroll range, offset and extent into fields and
 * pushes them to the bar. onScrollStateChanged pushes the stored values again, so the bar shows
 * during a scroll and starts hiding when idle. Touches reach the bar first in both intercept and
 * touch handling, and a drag on it scrolls the list through RecyclerViewScrollCallbacks.
 */
package nextapp.maui.ui.scroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Enhances RecyclerView with a ScrollBar supporting fast scroll.
 */
public class FastScrollRecyclerView extends RecyclerView {

    /**
     * An implementation of ScrollCallbacks for use with RecyclerView.
     */
    public static class RecyclerViewScrollCallbacks implements ScrollBar.ScrollCallbacks {

        private final RecyclerView recyclerView;

        public RecyclerViewScrollCallbacks(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public void invalidate() {
            recyclerView.invalidate();
        }

        @Override
        public void setScroll(float position) {
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if(adapter == null) {
                return;
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if(layoutManager == null) {
                return;
            }

            int itemCount = adapter.getItemCount();
            int scrollPos = (int) (position * itemCount);
            layoutManager.scrollToPosition(scrollPos);
        }
    }

    private int scrollRange;
    private int scrollOffset;
    private int scrollExtent;
    protected final ScrollBar scrollBar;

    public FastScrollRecyclerView(Context context) {
        this(context, null, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Keeps the platform scrollbar from being drawn next to the custom one.
        setVerticalScrollBarEnabled(false);
        scrollBar = new ScrollBar(context, new RecyclerViewScrollCallbacks(this));
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // 0 is SCROLL_STATE_IDLE, so any other state counts as scrolling.
        scrollBar.update(getScrollState() != 0, scrollRange, scrollOffset, scrollExtent);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super so the bar lies over the items.
        scrollBar.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The bar looks first so that a drag on it is not taken by the list.
        return scrollBar.handleTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        scrollRange = computeVerticalScrollRange();
        scrollOffset = computeVerticalScrollOffset();
        scrollExtent = computeVerticalScrollExtent();
        // Integer division: a range of 4000 with an extent of 1000 gives 4 and enables fast
        // scroll, while 3999 gives 3 and does not.
        scrollBar.setFastScrollEnabled(scrollExtent > 0 && scrollRange / scrollExtent > 3);
        scrollBar.update(getScrollState() != 0, scrollRange, scrollOffset, scrollExtent);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollBar.handleTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
