/*
 * A titled group that keeps its child items in insertion order, exposes them by index and size,
 * and tracks a selected index that callers set and read back. Visibility, enabled state, detail
 * icon and summary keep their field values because nothing here changes them.
 */
package items;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class Section implements ItemGroup {
    private CharSequence title;
    private Drawable icon;
    private boolean enabled = true;
    private boolean visible = true;
    private Drawable detailIcon;
    private CharSequence summary;
    /**
     * -1 means no item is selected until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    private final List<Item> items = new ArrayList<Item>();

    public Section() {
        this(null, null);
    }

    public Section(CharSequence title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public Drawable getDetailIcon() {
        return detailIcon;
    }

    /**
     * Does nothing, so the items and the selection stay as they are.
     */
    @Override
    public void reset() {
    }

    @Override
    public CharSequence getSummary() {
        return summary;
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public Item getItem(int i) {
        return items.get(i);
    }

    public void addItem(Item item) {
        items.add(item);
    }

    /**
     * Returns true at the first item that is neither a Spacer nor a Divider. An empty section, or
     * one holding only spacers and dividers, gives false. For [Divider, BasicItem], the divider is
     * skipped and the BasicItem returns true.
     */
    public boolean hasContentItems() {
        for (Item item : items) {
            if ((item instanceof Spacer) || (item instanceof Divider)) {
                continue;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public int size() {
        return items.size();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }
}
