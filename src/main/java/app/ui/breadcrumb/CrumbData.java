/*
 * Holds one breadcrumb's value, title and icon. Two crumbs are equal when their values and title
 * texts agree and they hold the same icon object.
 */
package app.ui.breadcrumb;

import android.graphics.drawable.Drawable;

import app.core3.ObjectUtils;

/**
 * The data of one crumb: the value reported when it is selected, its label and its icon (either
 * may be null).
 */
public class CrumbData {
    public final Object value;
    public final CharSequence title;
    public final Drawable icon;

    public CrumbData(Object value, CharSequence title, Drawable icon) {
        this.value = value;
        this.title = title;
        this.icon = icon;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CrumbData)) {
            return false;
        }
        CrumbData that = (CrumbData) o;
        // Titles compare by text, so a styled title equals a plain String with the same
        // characters. The icon is compared by identity, not by content.
        return ObjectUtils.objectsEqual(value, that.value)
                && ObjectUtils.objectsEqual(title == null ? null : title.toString(),
                        that.title == null ? null : that.title.toString())
                && icon == that.icon;
    }

    @Override
    public int hashCode() {
        // The icon is left out of the hash, which keeps equal crumbs with equal hashes; e.g. a
        // null value with the title "Docs" gives "Docs".hashCode().
        return (value == null ? 0 : value.hashCode()) * 31 + (title == null ? 0 : title.toString().hashCode());
    }
}
