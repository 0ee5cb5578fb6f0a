/*
 * Adapts a list of Page objects for a ViewPager, using each position as the key object and the
 * page's own view as the item. Each page view is added to the container when instantiated and
 * removed when destroyed. The shared padding is applied whenever a page is instantiated or becomes
 * the primary item.
 */
package app.pager;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.viewpager.widget.PagerAdapter;

@SuppressWarnings("Convert2Diamond")
public class PageAdapter extends PagerAdapter {
    private final List<Page> pages = new ArrayList<Page>();
    /**
     * Maps a position to the view last added for it; entries are kept after destroyItem and
     * replaced on the next instantiateItem.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer,View> views = new HashMap<Integer,View>();
    private final Rect padding = new Rect();

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = views.get(position);
        if (view != null) {
            container.removeView(view);
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence cs = pages.get(position).getTitle();
        // A null title stays null; any other title is upper-cased.
        return cs != null ? String.valueOf(cs).toUpperCase() : cs;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Page page = pages.get(position);
        View view = page.getView();
        // A view can have only one parent, so a view still attached elsewhere is detached before
        // being added.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        views.put(position, view);
        page.applyPadding(padding);
        container.addView(view);
        // The Integer position is the key that isViewFromObject later matches against the stored
        // view.
        return position;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (!(object instanceof Integer)) {
            return false;
        }
        int position = (Integer) object;
        return views.get(position) == view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        Page page = pages.get(position);
        // Re-applied here so that padding set with setPadding reaches the shown page, since
        // setPadding alone updates no views.
        page.applyPadding(padding);
    }

    public void addPage(Page page) {
        pages.add(page);
    }

    public Page getPage(int position) {
        return pages.get(position);
    }

    public void setPadding(Rect padding) {
        // Copies the values, so later changes to the caller's Rect have no effect.
        this.padding.set(padding);
    }
}
