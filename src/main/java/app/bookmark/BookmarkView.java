/*
 * Displays one Bookmark descriptor as an action-selector row. Each setBookmarkDescriptor call runs
 * refresh, which rebuilds the icon, title and description from the descriptor.
 */
package app.bookmark;

import android.content.Context;
import android.text.TextUtils;

import nextapp.fx.ui.widget.ListItemView;

import ui.action.ActionSelectorView;

public class BookmarkView extends ActionSelectorView {
    private Bookmark descriptor;

    public BookmarkView(Context context, Bookmark descriptor, ListItemView.Mode mode, boolean light) {
        super(context, mode);
        setBackgroundLight(light);
        setDescriptionMaxLines(2, TextUtils.TruncateAt.END);
        setBookmarkDescriptor(descriptor);
    }

    public bookmarks.Bookmark getBookmark() {
        return descriptor == null ? null : descriptor.getLocation();
    }

    /**
     * A null descriptor clears the icon, title and description. Otherwise the title is the
     * location's path, the description is the descriptor's label, and the icon comes from
     * BookmarkIcons using the current background lightness.
     */
    public void refresh() {
        String description;
        if (descriptor == null) {
            description = null;
            setIcon(null);
            setTitle(null);
        } else {
            setIcon(BookmarkIcons.createBookmarkIcon(getContext(), descriptor.getLocation(), backgroundLight));
            setTitle(descriptor.getLocation().getPath());
            description = descriptor.getLabel();
        }
        setDescription(description);
    }

    public void setBookmarkDescriptor(Bookmark descriptor) {
        this.descriptor = descriptor;
        refresh();
    }
}
