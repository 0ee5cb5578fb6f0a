/*
 * A BasicItem that adds a string tag and a selected flag. It keeps its own checked flag, seeded
 * from the constructor's defaultSelected argument.
 */
package items;

import android.graphics.drawable.Drawable;

public class TaggedStateItem extends BasicItem implements StatefulItem {
    private String tag;
    private boolean selected = false;
    /**
     * Shadows BasicItem's checked field; setChecked and isChecked are both overridden to use this
     * one, so the inherited field stays false.
     */
    private boolean checked;

    public TaggedStateItem(CharSequence title, Drawable icon, ClickableItem.ClickListener clickListener) {
        // Short form: no tag and starts unchecked.
        this(title, icon, null, false, clickListener);
    }

    public TaggedStateItem(CharSequence title, Drawable icon, String tag, boolean defaultSelected, ClickableItem.ClickListener clickListener) {
        super(title, icon, clickListener);
        this.tag = tag;
        this.checked = defaultSelected;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }
}
