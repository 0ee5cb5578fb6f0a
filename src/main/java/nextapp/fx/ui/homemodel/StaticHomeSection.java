/*
 * Holds a fixed item list, guarded by its own lock and kept sorted by priority on every add.
 * Readers and the loader copy the list under the lock and then work on the copy. This way register
 * can run from several threads while items are listed or initialized. Refreshing a fixed section
 * simply initializes every item again.
 */
package nextapp.fx.ui.homemodel;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A section of fixed items that add themselves (usually from a static block) with register.
 * The section registers itself with HomeRegistry when it is made.
 */
public abstract class StaticHomeSection implements HomeSection {

    /**
     * Always sorted by item priority. Every access locks on this list.
     */
    private final List<StaticHomeItem> items = new ArrayList<>();

    protected StaticHomeSection() {
        HomeRegistry.register(this);
    }

    public void register(StaticHomeItem item) {
        // Sorts the whole list after each add. The sort is stable, so items of equal priority keep
        // their order of registration.
        synchronized (items) {
            items.add(item);
            Collections.sort(items, new Comparator<StaticHomeItem>() {
                @Override
                public int compare(StaticHomeItem a, StaticHomeItem b) {
                    return Integer.compare(a.getPriority(), b.getPriority());
                }
            });
        }
    }

    @Override
    public String getDescription(Resources resources) {
        return null;
    }

    @Override
    public Collection<HomeItem> getItems(Filter filter) {
        // A new list, so callers keep a stable result after the lock is released.
        List<HomeItem> result = new ArrayList<>();
        synchronized (items) {
            for (StaticHomeItem item : items) {
                if (filter == null || filter.accept(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    @Override
    public void initialize(Context context) {
        List<StaticHomeItem> list;
        synchronized (items) {
            // Items are initialized from a copy, outside the lock, so a slow item does not block
            // register or getItems.
            list = new ArrayList<>(items);
        }
        for (StaticHomeItem item : list) {
            item.initialize(context);
        }
    }

    @Override
    public void refresh(Context context) {
        // Fixed items have nothing separate to reload, so refreshing runs the same per-item
        // initialize.
        initialize(context);
    }
}
