/*
 * A horizontally scrolling path bar. Its inner LinearLayout alternates crumb views at even child
 * indexes with arrow views at odd ones, so n crumbs give 2n-1 children. setContent compares the
 * new list with the current one, rebinds the views that exist, and appends or trims at the end.
 * Clicks report the crumb's tag, which is its value. Arrow clicks report the crumb on the side
 * that was pressed. Each content change scrolls to the right end on the next layout pass. Text
 * colour, size and typeface reach existing crumbs, while padding, background and leading padding
 * apply only to crumbs created afterwards.
 */
package app.ui.breadcrumb;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.core3.ObjectUtils;

import app.drawable.DrawableUtil;

import app.ui.util.ViewUtil;

import java.util.Collections;
import java.util.List;

public class BreadCrumb extends HorizontalScrollView {
    /**
     * Reports the clicked crumb's tag, which BreadCrumbItem.bind sets to the item's value.
     */
    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(selectListener == null) {
                return;
            }
            selectListener.onItemSelected(v.getTag());
        }
    };

    /**
     * Returns false without a listener, so the platform's default long-press handling still runs.
     */
    private final OnLongClickListener itemLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(contextListener == null) {
                return false;
            }
            contextListener.onItemContext(v.getTag());
            return true;
        }
    };

    private final LinearLayout container;
    private List<CrumbData> items = Collections.emptyList();
    private ItemSelectListener selectListener;
    private ItemContextListener contextListener;
    /**
     * A value of -1 means unset. While paddingLeft is -1, new crumbs keep their own default
     * padding.
     */
    private int paddingLeft = -1;
    private int paddingTop = -1;
    private int paddingRight = -1;
    private int paddingBottom = -1;
    private Typeface typeface;
    private int typefaceStyle = Typeface.NORMAL;
    private float textSize = 0;
    /**
     * Package-private because BreadCrumbArrow reads it each time it draws.
     */
    int textColor = 0xffffffff;
    private Drawable itemBackground;
    private boolean backgroundLight = false;
    /**
     * A value of -1 is treated as 0, through the Math.max call where it is used.
     */
    private int leadingPadding = -1;
    /**
     * Cleared on each content change so that the next onLayout scrolls to the end once the new
     * widths are known.
     */
    private boolean scrolled = false;
    private final LayoutTransition layoutTransition;
    private boolean animateTransitions = false;
    private boolean contentAnimationEnabled = false;

    /**
     * Maps an arrow's child index to a neighbouring crumb. For an arrow at index 3, the left half
     * gives (3-1)/2 = 1 and the right half gives (3+1)/2 = 2. Those are the crumbs at children 2
     * and 4.
     */
    private final BreadCrumbArrow.ArrowListener arrowListener = new BreadCrumbArrow.ArrowListener() {
        @Override
        public void onArrowSelected(BreadCrumbArrow arrow, boolean leftHalf) {
            if(selectListener == null) {
                return;
            }
            int index = container.indexOfChild(arrow);
            // Arrows never sit at index 0, and indexOfChild returns -1 for a view that is not a
            // child, so both cases are ignored.
            if(index < 1) {
                return;
            }
            index += (leftHalf ? -1 : 1);
            index = index / 2;
            if(index >= items.size()) {
                return;
            }
            CrumbData item = items.get(index);
            selectListener.onItemSelected(item.value);
        }
    };

    public BreadCrumb(Context context) {
        this(context, null);
    }

    public BreadCrumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        // The LinearLayout is this scroll view's only child, and every crumb and arrow is added to
        // it.
        addView(container);
        setHorizontalScrollBarEnabled(false);
        layoutTransition = createLayoutTransition();
    }

    private LayoutTransition createLayoutTransition() {
        return new LayoutTransition();
    }

    /**
     * Brings the children in line with targetItems without rebuilding crumbs that are already
     * shown.
     */
    private void renderItems(List<CrumbData> targetItems) {
        Context context = getContext();

        int itemViewCount = container.getChildCount();
        int itemDataCount = items.size();
        // Checks the 2n-1 rule. For example, 3 items expect 5 children and 0 items expect 0. On a
        // mismatch, everything is cleared and rebuilt from scratch.
        if(itemViewCount != Math.max(0, 2 * itemDataCount - 1)) {
            Log.e("nextapp.maui", "BreadCrumb state error, forcing re-render.");
            container.removeAllViews();
            itemViewCount = 0;
            itemDataCount = 0;
            items = Collections.emptyList();
        }

        // Animations run only when views already existed, so the first population appears without
        // a transition.
        setContentAnimationEnabled(itemViewCount > 0);

        int targetSize = targetItems.size();
        int changeSize = Math.min(itemDataCount, targetSize);
        // Rebinds the first min(old, new) crumbs in place. Their arrows sit between them and are
        // left as they are.
        for(int i = 0; i < changeSize; i++) {
            BreadCrumbItem view = (BreadCrumbItem) container.getChildAt(2 * i);
            view.bind(targetItems.get(i));
        }

        if(targetSize <= itemDataCount) {
            // Trims from the end. Going from 4 items (7 children) to 2 leaves 3 children, dropping
            // two crumbs and their arrows. A target of 0 clears everything.
            int newViewCount = Math.max(0, 2 * targetItems.size() - 1);
            while(container.getChildCount() > newViewCount) {
                container.removeViewAt(container.getChildCount() - 1);
            }
        } else {
            for(int i = itemDataCount; i < targetSize; i++) {
                boolean first = container.getChildCount() == 0;

                // An arrow goes before every appended crumb except when the container is empty.
                if(!first) {
                    BreadCrumbArrow bca = new BreadCrumbArrow(context, this);
                    bca.setLayoutParams(ViewUtil.linearLayoutParams(false, true));
                    bca.setBreadCrumb(arrowListener);
                    container.addView(bca);
                }
                CrumbData ci = targetItems.get(i);
                BreadCrumbItem crumbItem = new BreadCrumbItem(context, ci);
                crumbItem.setItemTextColor(textColor);
                if(itemBackground != null) {
                    // Each crumb gets its own copy of the drawable, so pressed or focus state is
                    // not shared between crumbs.
                    crumbItem.setBackground(DrawableUtil.copy(itemBackground, getResources()));
                }

                if(paddingLeft != -1) {
                    // The leading padding is added only to the first crumb, on top of the left
                    // padding.
                    int pl = paddingLeft + (first ? Math.max(0, leadingPadding) : 0);
                    crumbItem.setPadding(pl, paddingTop, paddingRight, paddingBottom);
                }
                crumbItem.setItemTextSize(textSize);
                crumbItem.setItemTypeface(typeface, typefaceStyle);
                LinearLayout.LayoutParams params = ViewUtil.linearLayoutParams(false, true);
                params.gravity = Gravity.CENTER;
                crumbItem.setLayoutParams(params);
                crumbItem.setOnClickListener(itemClickListener);
                crumbItem.setOnLongClickListener(itemLongClickListener);
                container.addView(crumbItem);
            }
        }

        // The caller's list is kept as given and is what the next setContent compares against.
        items = targetItems;

        scrolled = false;
        // Scrolls now with the current width. The reset flag above repeats the scroll after
        // layout, once the width includes the new crumbs.
        smoothScrollTo(container.getWidth(), 0);
    }

    protected boolean isBackgroundLight() {
        return backgroundLight;
    }

    /**
     * Records the wanted state even when animateTransitions is off. The transition is installed or
     * removed only when that flag is on.
     */
    private void setContentAnimationEnabled(boolean enabled) {
        if(contentAnimationEnabled == enabled) {
            return;
        }
        contentAnimationEnabled = enabled;
        if(animateTransitions) {
            setLayoutAnimationEnabledImpl(enabled);
        }
    }

    /**
     * Sets a focus on an item in the BreadCrumb display.
     * @param item - Use <code>-1</code> to focus the most recent item.
     */
    public void focusItem(int item) {
        // Crumb n is child 2n, so -1 picks the last crumb. For example, item 2 maps to child 4.
        int count = items.size();
        if(count <  1) {
            return;
        }
        if(item >= count) {
            return;
        }
        if(item == -1) {
            item = count - 1;
        }

        item *= 2;
        if(item >= container.getChildCount()) {
            return;
        }

        View view = container.getChildAt(item);
        view.requestFocus();
    }

    private void setLayoutAnimationEnabledImpl(boolean enabled) {
        container.setLayoutTransition(enabled ? layoutTransition : null);
    }

    /**
     * Applies only to crumbs created after this call. Existing crumbs keep their padding.
     */
    public void setItemPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setItemTypeface(Typeface typeface, int style) {
        // Changes are detected by typeface identity alone. A call that keeps the same typeface
        // with a new style returns here.
        if(this.typeface == typeface) {
            return;
        }
    	this.typeface = typeface;
    	this.typefaceStyle = style;
    	
        int viewCount = container.getChildCount();
        if(viewCount > 0) {
	        for(int i = 0; i < viewCount; i++) {
	            View view = container.getChildAt(i);
	            // Arrows are skipped because only crumb views carry text.
	            if(view instanceof BreadCrumbItem) {
	            	((BreadCrumbItem) view).setItemTypeface(typeface, style);
	            }
	        }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Scrolls once per content change, after the layout that sized the new children.
        if(!scrolled) {
            scrolled = true;
            smoothScrollTo(container.getWidth(), 0);
        }
    }

    public void setAnimateTransitions(boolean animateTransitions) {
        this.animateTransitions = animateTransitions;
    }

    /**
     * Invalidates so the view redraws. Subclasses read the flag through isBackgroundLight.
     */
    public void setBackgroundLight(boolean backgroundLight) {
        this.backgroundLight = backgroundLight;
        invalidate();
    }

    public void setContent(List<CrumbData> items) {
        // An unchanged list does nothing. A null list becomes empty, which removes every child.
        if(ObjectUtils.objectsEqual(this.items, items)) {
        	return;
        }
        if(items == null) {
            items = Collections.emptyList();
        }
        renderItems(items);
    }

    /**
     * Used only by crumbs created later, and each of them receives its own copy.
     */
    public void setItemBackground(Drawable itemBackground) {
        this.itemBackground = itemBackground;
    }

    public void setLeadingPadding(int leadingPadding) {
        this.leadingPadding = leadingPadding;
    }

    public void setOnItemContextListener(ItemContextListener contextListener) {
        this.contextListener = contextListener;
    }

    public void setOnItemSelectListener(ItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Existing crumbs are updated here. Arrows pick up the new colour the next time they draw.
     */
    public void setTextColor(int textColor) {
        if(this.textColor == textColor) {
            return;
        }
        this.textColor = textColor;

        int viewCount = container.getChildCount();
        if(viewCount > 0) {
            for(int i = 0; i < viewCount; i++) {
                View view = container.getChildAt(i);
                if(view instanceof BreadCrumbItem) {
                    ((BreadCrumbItem) view).setItemTextColor(textColor);
                }
            }
        }
    }

    /**
     * Stored even for values of 1 or below, which BreadCrumbItem does not apply to an existing
     * label.
     */
    public void setTextSize(float size) {
        if(textSize == size) {
            return;
        }
        textSize = size;
        
        int viewCount = container.getChildCount();
        if(viewCount > 0) {
	        for(int i = 0; i < viewCount; i++) {
	            View view = container.getChildAt(i);
	            if(view instanceof BreadCrumbItem) {
	            	((BreadCrumbItem) view).setItemTextSize(size);
	            }
	        }
        }
    }

    public interface ItemContextListener {
        void onItemContext(Object item);
    }

    public interface ItemSelectListener {
        void onItemSelected(Object item);
    }
}
