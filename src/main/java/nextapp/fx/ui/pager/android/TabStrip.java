/*
 * Shows one equal-width title cell per adapter page in a horizontal row and draws a sliding
 * indicator under them. setTargetPager hooks page-change and adapter-change listeners on the
 * pager. Each adapter change or data change rebuilds every cell with update. Scroll callbacks
 * store position and positionOffset, which onDraw uses to place the indicator between two tabs.
 * Page selection only restyles the cells.
 */
package nextapp.fx.ui.pager.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tab titles for a ViewPager that lives outside the pager (unlike PagerTabStrip, which
 * must be the pager's child). Tapping a title selects its page; an indicator line follows the
 * selected page while the pager scrolls.
 */
public class TabStrip extends LinearLayout {

    private final Paint indicatorPaint = new Paint();
    private final Paint underlinePaint = new Paint();
    private final int indicatorHeight;
    private final int underlineHeight;
    private final int tabPadding;
    /**
     * Opaque white by default. It is applied to each tab that update creates as well as to
     * existing tabs.
     */
    private int textColor = 0xffffffff;
    private boolean drawFullUnderline = true;
    private ViewPager pager;
    private PagerAdapter adapter;
    /**
     * The leftmost visible page while scrolling. It is -1 or past the last tab only in cases
     * onDraw skips.
     */
    private int position;
    /**
     * From 0 up to 1: how far the scroll has moved from position towards the next page.
     */
    private float positionOffset;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Page count or titles changed, so all tabs are rebuilt.
            update();
        }
    };

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Stored for onDraw only. A redraw moves the indicator without touching the tabs.
            TabStrip.this.position = position;
            TabStrip.this.positionOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // Restyles the tabs for the page now selected. The indicator position still comes from
            // scroll events.
            updateSelection();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public TabStrip(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.0 this gives a 6 px indicator, a 2 px underline and 24 px padding. At 0.25,
        // 3 × 0.25 = 0.75 truncates to 0, so Math.max keeps 1 px.
        indicatorHeight = Math.max(1, (int) (3 * density));
        underlineHeight = Math.max(1, (int) density);
        tabPadding = (int) (12 * density);
        // Both lines start white. The underline is a faint copy of the indicator.
        setTabIndicatorColor(0xffffffff);
    }

    public void setTextColor(int color) {
        textColor = color;
        // Every child is a TextView made by update, so the cast holds.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(color);
        }
    }

    public void setTabIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        // Keeps the RGB and sets the alpha to 0x40. For example, 0xff2196f3 becomes 0x402196f3,
        // about a quarter as opaque.
        underlinePaint.setColor((color & 0x00ffffff) | 0x40000000);
        invalidate();
    }

    public void setDrawFullUnderline(boolean drawFullUnderline) {
        this.drawFullUnderline = drawFullUnderline;
        invalidate();
    }

    public void setTargetPager(ViewPager pager) {
        if (this.pager != null) {
            // The old pager stops sending page events here. Only one pager drives the strip.
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
                setAdapter(newAdapter);
            }
        });
        // Takes the pager's current adapter now. Later adapter swaps arrive through the listener
        // above.
        setAdapter(pager.getAdapter());
    }

    private void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            // Detaches from the old adapter first, so its data changes no longer rebuild this
            // strip.
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // Always rebuilds, even for a null adapter, which leaves no tabs.
        update();
    }

    private void update() {
        // All tabs are rebuilt from scratch, so the child index always equals the page index.
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(textColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
            // Zero width with weight 1 gives every tab the same share of the row.
            tab.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pager != null) {
                        // Selecting the page moves the indicator through the pager's own scroll
                        // and selection callbacks.
                        pager.setCurrentItem(index);
                    }
                }
            });
            addView(tab);
        }
        if (pager != null) {
            // Jumps the indicator to the current page with no offset, because a rebuild may have
            // changed the tab positions.
            position = pager.getCurrentItem();
            positionOffset = 0;
        }
        updateSelection();
    }

    private void updateSelection() {
        // With no pager, the first tab is shown as selected.
        int current = pager == null ? 0 : pager.getCurrentItem();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == current);
            // Unselected tabs are drawn at 70% opacity.
            getChildAt(i).setAlpha(i == current ? 1f : 0.7f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        if (drawFullUnderline) {
            // The underline spans the full width along the bottom edge, under the indicator.
            canvas.drawRect(0, height - underlineHeight, getWidth(), height, underlinePaint);
        }
        // No indicator when position names no tab, for example with no tabs at all.
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        View tab = getChildAt(position);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (positionOffset > 0 && position + 1 < getChildCount()) {
            View next = getChildAt(position + 1);
            // The edges are moved between two tabs. With tab 1 at 100–200, tab 2 at 200–300 and
            // offset 0.25, left = 100 + 100 × 0.25 = 125 and right = 225.
            left += (next.getLeft() - left) * positionOffset;
            right += (next.getRight() - right) * positionOffset;
        }
        // Drawn after the underline, so it covers it where they meet.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }
}
