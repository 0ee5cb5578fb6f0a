/*
 * A mutable menu entry that holds all the display and callback state its item interfaces ask for,
 * so one object serves as a titled, clickable, activatable, context, typeface and checkable item.
 * The constructor fixes the title, icon and click listener. Everything else starts at its field
 * default and changes through setters, and each getter returns exactly what was last set.
 */
package items;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class BasicItem implements MenuEntry, ActivatableItem, TypefaceItem, ContextItem, CheckableItem {
    /**
     * Defaults: unchecked here, with enabled and visible true and indent 0 below, so a freshly
     * built item shows normally.
     */
    private boolean checked = false;

    private ContextListener contextListener;
    private boolean enabled = true;
    private ActivationListener activationListener;
    private ClickListener clickListener;
    private Drawable icon;
    private int indent = 0;
    private boolean visible = true;
    private CharSequence title;
    private Typeface typeface;

    /**
     * Activation listener, context listener and typeface start null, so code reading them must
     * allow for null until the matching setter runs.
     */
    public BasicItem(CharSequence title, Drawable icon, ClickListener clickListener) {
        this.title = title;
        this.icon = icon;
        this.clickListener = clickListener;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setActivationListener(ActivationListener activationListener) {
        this.activationListener = activationListener;
    }

    public void setContextListener(ContextListener contextListener) {
        this.contextListener = contextListener;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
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
    public ActivationListener getActivationListener() {
        return activationListener;
    }

    @Override
    public Typeface getTypeface() {
        return typeface;
    }

    @Override
    public ClickListener getClickListener() {
        return clickListener;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public ContextListener getContextListener() {
        return contextListener;
    }

    @Override
    public int getIndent() {
        return indent;
    }
}
