/*
 * Menu item that toggles a boolean for a given value and reports changes to a listener, drawing an
 * up or down overlay on its icon while selected. A click runs toggle, which notifies with explicit
 * false. The context action reports the current state with explicit true and does not change it.
 * Deselecting resets the toggle, so the first click after reselection starts again from the
 * initial value set by the flags.
 */
package nextapp.fx.ui.activitysupport;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.ui.layout.ThemeBuilder;

import items.ClickableItem;
import items.ContextItem;
import items.TaggedStateItem;

import nextapp.fx.ui.res.ActionIcons;

public class ToggleItem<T> extends TaggedStateItem {
    public interface ValueChangeListener<T> {
        void onValueChanged(T value, boolean state, boolean explicit);
    }

    private final Context context;
    private final String iconName;
    private final boolean overlayIcon;
    private final T value;
    private final boolean initialValue;
    private final ValueChangeListener<T> listener;

    private final ThemeBuilder settings;
    private boolean checked;
    private boolean toggleStarted = false;

    public ToggleItem(Context context, CharSequence title, String iconName, T value, int flags,
                      ValueChangeListener<T> listener, T initialSelectedValue, boolean initialChecked) {
        super(title, null, null);
        this.context = context;
        this.iconName = iconName;
        // Bit 2 sets the state that the first click applies, and bit 1 turns on the overlay icon;
        // flags 3 turns on both.
        this.initialValue = (flags & 2) != 0;
        this.overlayIcon = (flags & 1) != 0;
        this.value = value;
        this.listener = listener;
        this.settings = ThemeBuilder.from(context);

        setChecked(true);
        setTag(ToggleItem.class.getName());
        setClickListener(this::onItemClicked);
        setContextListener(this::onItemChanged);

        // A reference comparison picks the item selected at the start; the icon is drawn once
        // below, after checked is set.
        if (value == initialSelectedValue) {
            super.setSelected(true);
        }

        this.checked = initialChecked;
        updateIcon();
    }

    private void onItemClicked(ClickableItem item) {
        toggle();
    }

    private void onItemChanged(ContextItem item) {
        notifyListener(true);
    }

    private void notifyListener(boolean explicit) {
        if (listener == null) return;
        listener.onValueChanged(value, checked, explicit);
    }

    private void toggle() {
        // With bit 2 set and checked false, the first click sets checked to true, the next to
        // false, and so on.
        checked = toggleStarted ? !checked : initialValue;
        toggleStarted = true;
        updateIcon();
        notifyListener(false);
    }

    private void updateIcon() {
        Drawable icon;
        // The overlay appears only when it is enabled and the item is selected: checked gives the
        // down overlay, unchecked the up overlay.
        if (overlayIcon && isSelected()) {
            icon = ActionIcons.getLayeredIcon(context.getResources(), iconName,
                    checked ? "action_overlay_down" : "action_overlay_up", settings.lightIcon);
        } else {
            icon = ActionIcons.getIcon(context.getResources(), iconName, settings.lightIcon);
        }
        setIcon(icon);
    }

    @Override
    public void setSelected(boolean selected) {
        // Deselection restarts the toggle sequence.
        if (!selected)
            toggleStarted = false;
        super.setSelected(selected);
        updateIcon();
    }
}
