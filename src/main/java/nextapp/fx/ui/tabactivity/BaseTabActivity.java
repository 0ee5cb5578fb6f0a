/*
 * Activity base that puts a collapsible header over a ViewPager of tab pages. onCreate stacks the
 * pager under headerLayout, which holds tabContainer for header content, the action bar main view
 * and a TabStrip along its bottom edge. Header height never drops below the measured height of the
 * action bar plus the strip. Pages report scrolling through headerScrollHost, which shrinks the
 * header from targetHeaderHeight either at once or through an ObjectAnimator. Subclasses install
 * pages with setTabAdapter and header views with setActiveContent; both release the previous
 * content, and onDestroy releases whatever is current. Window insets become page padding and the
 * shadow bounds.
 */
package nextapp.fx.ui.tabactivity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.viewpager.widget.ViewPager;

import app.pager.Page;
import app.pager.PageAdapter;
import app.pager.ScrollListener;
import app.popup.PopupMenuFactory;
import app.res.ColorIds;
import app.ui.layout.ShadowView;
import app.ui.util.IdSequence;
import app.ui.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.pager.android.TabStrip;
import nextapp.fx.ui.res.Theme;

public abstract class BaseTabActivity extends ContentActivity {
    public interface Callback {
        void run();
    }

    /**
     * Keeps its own list of added pages so releaseContent and indexOfItem can reach them; pages
     * must go through addPage to be tracked.
     */
    public static class TabPagerAdapter extends PageAdapter {
        private final List<Page> tabPages = new ArrayList<>();

        @Override
        public void addPage(Page page) {
            super.addPage(page);
            tabPages.add(page);
        }

        /**
         * Only TabPage instances are released. The list is not cleared, so a second call releases
         * the same pages again.
         */
        public void releaseContent() {
            for (Page page : tabPages) {
                if(page instanceof TabPage) {
                    ((TabPage)page).release();
                }
            }
        }

        /**
         * Returns -1 for a page that was never added.
         */
        public int indexOfItem(Page page) {
            return tabPages.indexOf(page);
        }
    }

    /**
     * The current header view, set only when it implements HeaderContent.
     */
    private HeaderContent activeContent;
    private AnimatorSet headerAnimator;
    /**
     * Left, right and bottom window insets with top forced to 0; shared by page padding and the
     * shadow bounds.
     */
    private final Rect contentInsets2 = new Rect();
    private FrameLayout headerLayout;
    /**
     * Current header height in pixels; setHeaderLayoutHeight keeps it at or above
     * measuredHeaderHeight.
     */
    private int headerHeight;
    protected FrameLayout rootLayout2;
    /**
     * Natural height of the action bar plus the tab strip from the last measure pass; the minimum
     * header height.
     */
    private int measuredHeaderHeight;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    private TabStrip tabStrip;
    /**
     * Fully expanded header height that scroll offsets are subtracted from.
     */
    private int targetHeaderHeight;

    private boolean lightActionBar;

    private FrameLayout tabContainer;

    /**
     * Facilitates animated changes to header height.
     *
     * @param newTarget The height in pixels.
     */
    private void animateHeaderHeight(int newTarget) {
        // Cancelling the running animation keeps it from writing a stale height after the new one
        // starts.
        if(headerAnimator != null) {
            headerAnimator.cancel();
            headerAnimator = null;
        }
        headerAnimator = new AnimatorSet();
        headerAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // ObjectAnimator calls setHeaderLayoutHeight through the "headerLayoutHeight" property
        // name, going from the current height to newTarget over 250 ms.
        Animator headerHeightAnimator = ObjectAnimator.ofInt(this, "headerLayoutHeight", headerHeight, newTarget);
        headerAnimator.play(headerHeightAnimator);
        headerAnimator.setDuration(250);
        headerAnimator.start();
    }

    private void updateHeaderLayoutParams() {
        // Pins headerLayout to the top at full width and the current headerHeight; reapplied after
        // every height change.
        FrameLayout.LayoutParams shutterLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight);
        shutterLayoutParams.gravity = Gravity.TOP;
        headerLayout.setLayoutParams(shutterLayoutParams);
    }

    @Override
    protected boolean isCompactLayout() {
        return lightActionBar;
    }

    protected int getCurrentTabIndex() {
        return pager.getCurrentItem();
    }

    protected int getTargetHeaderHeight() {
        return targetHeaderHeight;
    }

    public HeaderContent getActiveContent() {
        return activeContent;
    }

    protected int getTabStripHeight() {
        return tabStrip.getHeight();
    }

    protected void setCurrentTab(int tabIndex) {
        pager.setCurrentItem(tabIndex);
    }

    /**
     * The old header content is released before its views are removed. Only a HeaderContent view
     * becomes active content and is told the current header height.
     */
    protected void setActiveContent(View view, boolean animateIn) {
        if (activeContent != null) {
            activeContent.release();
            activeContent = null;
        }
        tabContainer.removeAllViews();
        tabContainer.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
        tabContainer.addView(view);
        if (view instanceof HeaderContent) {
            activeContent = (HeaderContent) view;
            activeContent.setBaseHeight(headerHeight);
        }
    }

    @Override
    protected boolean isActionBarLight() {
        // A theme flag, when present, overrides the base decision; onCreate applies the same rule
        // to lightActionBar.
        if (lifecycle.palette.hasFlag(Theme.ThemeFlag.tabActivityActionBarBackgroundLight)) {
            return lifecycle.palette.getFlag(Theme.ThemeFlag.tabActivityActionBarBackgroundLight);
        } else {
            return super.isActionBarLight();
        }
    }

    /**
     * While the header sits below its measured minimum, the target becomes that minimum. The
     * header height itself is then set from the argument, which setHeaderLayoutHeight clamps.
     */
    protected void setTargetHeaderHeight(int targetHeaderHeight) {
        if (headerHeight < measuredHeaderHeight) {
            this.targetHeaderHeight = measuredHeaderHeight;
        } else {
            this.targetHeaderHeight = targetHeaderHeight;
        }
        setHeaderLayoutHeight(targetHeaderHeight);
    }

    /**
     * The new adapter is set on the pager before the old adapter's pages are released, then gets
     * the current insets as padding.
     */
    protected void setTabAdapter(TabPagerAdapter adapter) {
        pager.setAdapter(adapter);
        if (pagerAdapter != null) {
            pagerAdapter.releaseContent();
            pagerAdapter = null;
        }
        pagerAdapter = adapter;
        pagerAdapter.setPadding(contentInsets2);
    }

    protected void onHeaderScroll(int dY, boolean animate) {
        // Example: target 600 and dY 250 give 350; dY 700 gives 0, which setHeaderLayoutHeight
        // raises to measuredHeaderHeight. An unchanged height returns early so no animation
        // restarts.
        int newHeight = Math.max(0, targetHeaderHeight - dY);
        if (headerHeight == newHeight) {
            return;
        }
        if (animate) {
            animateHeaderHeight(newHeight);
        } else {
            setHeaderLayoutHeight(newHeight);
        }
    }

    protected final ScrollListener headerScrollHost = new ScrollListener() {
        @Override
        public int getTopInset() {
            // Pages are told to leave room for the larger of the minimum and expanded header
            // heights.
            return Math.max(measuredHeaderHeight, targetHeaderHeight);
        }

        @SuppressWarnings("SuspiciousNameCombination")
        @Override
        public void onScrolled(int dY, boolean animate) {
            onHeaderScroll(dY, animate);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the current and the target height start at 15 base-size units.
        targetHeaderHeight = headerHeight = lifecycle.baseSize * 15;

        lightActionBar = lifecycle.palette.hasFlag(Theme.ThemeFlag.tabActivityActionBarBackgroundLight)
                ? lifecycle.palette.getFlag(Theme.ThemeFlag.tabActivityActionBarBackgroundLight)
                : lifecycle.actionBarLight;

        rootLayout2 = new FrameLayout(this);

        // After the normal measure, the main view is measured again to get its natural height.
        // That height plus the strip becomes the minimum, and a change reapplies headerHeight so
        // the clamp takes effect.
        headerLayout = new FrameLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // An UNSPECIFIED height spec lets the main view report its natural height, not one
                // limited by the header.
                mainView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                int nms = mainView.getMeasuredHeight() + tabStrip.getMeasuredHeight();
                if (measuredHeaderHeight != nms) {
                    measuredHeaderHeight = nms;
                    setHeaderLayoutHeight(headerHeight);
                    updateHeaderLayoutParams();
                }
            }
        };
        headerLayout.setBackgroundColor((lifecycle.palette.hasColor(Theme.ThemeColor.tabActivityActionBarBackground)
                ? lifecycle.palette.getColor(resources, Theme.ThemeColor.tabActivityActionBarBackground)
                : lifecycle.actionBarColor(resources, true)));
        updateHeaderLayoutParams();

        tabContainer = new FrameLayout(this);
        // Added first, so header content draws beneath the action bar and the tab strip.
        headerLayout.addView(tabContainer);

        setMainView(new PopupMenuFactory(this, lifecycle).createMenu(PopupMenuFactory.PopupStyle.ACTIVITY, rootLayout2));
        // Transparent so the header background shows through the action bar.
        mainView.setBackgroundColor(0);
        // Text color changes only when the theme flag gives a different lightness from the
        // lifecycle default.
        if (lightActionBar != lifecycle.actionBarLight) {
            mainView.setTextColor(resources.getColor(lightActionBar ? ColorIds.ACTION_TEXT_LIGHT : ColorIds.ACTION_TEXT_DARK));
        }
        FrameLayout.LayoutParams viewLayoutParams = ViewUtil.frameLayoutParams(true, false);
        viewLayoutParams.gravity = Gravity.TOP;
        mainView.setLayoutParams(viewLayoutParams);
        headerLayout.addView(mainView);

        tabStrip = new TabStrip(this);
        // Translucent dark strip with white text and indicator, drawn over the header content.
        tabStrip.setBackgroundColor(0x2f000000);
        tabStrip.setTextColor(0xffffffff);
        tabStrip.setTabIndicatorColor(0xffffffff);
        tabStrip.setDrawFullUnderline(false);
        FrameLayout.LayoutParams tabStripLayoutParams = ViewUtil.frameLayoutParams(true, false);
        tabStripLayoutParams.gravity = Gravity.BOTTOM;
        tabStrip.setLayoutParams(tabStripLayoutParams);
        headerLayout.addView(tabStrip);

        pager = new ViewPager(this);
        pager.setId(IdSequence.nextId());
        pager.setOnPageChangeListener(pageChangeListener);
        FrameLayout.LayoutParams pagerLayoutParams = ViewUtil.frameLayoutParams(true, true);
        pager.setLayoutParams(pagerLayoutParams);
        rootLayout2.addView(pager);

        // Added after the pager, so the header overlays the pager's top; pages use getTopInset to
        // start below it.
        rootLayout2.addView(headerLayout);

        tabStrip.setTargetPager(pager);

        showView(rootLayout2);
    }

    @Override
    protected void onDestroy() {
        // Pages and header content are released before the base class tears down.
        if (pagerAdapter != null) {
            pagerAdapter.releaseContent();
        }

        if (activeContent != null) {
            activeContent.release();
        }

        super.onDestroy();
    }

    @Keep
    protected void setHeaderLayoutHeight(int newHeaderLayoutHeight) {
        headerHeight = Math.max(measuredHeaderHeight, newHeaderLayoutHeight);
        updateHeaderLayoutParams();
        insetsView.updateGradient();
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Do nothing.
        }

        @Override
        public void onPageSelected(int position) {
            // Selection can be reported before any adapter is set.
            if (pagerAdapter == null) {
                return;
            }
            pagerAdapter.getPage(position).saveScrollPosition();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Do nothing.
        }
    };

    @Override
    protected void onInsetsUpdated(Rect inInsets) {
        super.onInsetsUpdated(inInsets);
        // Top is 0 because the header covers the top of the content.
        contentInsets2.set(inInsets.left, 0, inInsets.right, inInsets.bottom);
        if (pagerAdapter != null) {
            pagerAdapter.setPadding(contentInsets2);
        }
        // Relayout so the pager applies the new padding.
        pager.requestLayout();
    }

    @Override
    protected ShadowView.ShadowHost createInsetsProvider() {
        return new ShadowView.ShadowHost() {
            @Override
            public int getPrimaryColor() {
                return 0;
            }

            @Override
            public int getTintColor() {
                return lifecycle.windowBackgroundColor();
            }

            @Override
            public Rect getHostBounds() {
                // The shadow area starts at the header's current bottom edge, so it follows the
                // collapsing header.
                return new Rect(contentInsets2.left, headerHeight, contentInsets2.right, contentInsets2.bottom);
            }

            @Override
            public boolean isShadowVisible() {
                return true;
            }
        };
    }
}
