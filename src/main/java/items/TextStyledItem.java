/*
 * A described, styled item whose title, subtitle and icon can be set, while every style getter
 * returns a fixed 0 or null. Both constructors go through the setters. The one-argument form
 * leaves the subtitle and icon null.
 */
package items;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextStyledItem implements StyledItem {
    private CharSequence title;
    private Drawable icon;
    private CharSequence subtitle;

    public TextStyledItem(CharSequence title) {
        this(title, null, null);
    }

    public TextStyledItem(CharSequence title, CharSequence subtitle, Drawable icon) {
        setTitle(title);
        setSubtitle(subtitle);
        setIcon(icon);
    }

    @Override
    public boolean isVisible() {
        // Always visible; there is no setter for visibility.
        return true;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * Fixed at 0, as are max lines, icon gravity and icon size; both typeface getters return null.
     */
    @Override
    public int getTextColor() {
        return 0;
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public Typeface getTypeface() {
        return null;
    }

    @Override
    public int getMaxLines() {
        return 0;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public int getIconGravity() {
        return 0;
    }

    @Override
    public int getIconSize() {
        return 0;
    }

    @Override
    public Typeface getBoldTypeface() {
        return null;
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitle;
    }
}
