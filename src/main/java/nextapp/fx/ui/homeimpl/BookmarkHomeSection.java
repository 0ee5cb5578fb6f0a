/*
 * Supplies the bookmarks section of the home screen, registering itself with HomeRegistry when the
 * class is initialized. initialize and refresh both rebuild the item list from every bookmark in
 * BookmarkStore, one BookmarkHomeItem each. Before the first load, getItems returns an empty list
 * instead of null. The filter argument is ignored.
 */
package nextapp.fx.ui.homeimpl;

import android.content.Context;
import android.content.res.Resources;

import app.bookmark.Bookmark;
import app.bookmark2.BookmarkStore;

import app.res.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nextapp.fx.ui.homemodel.HomeItem;
import nextapp.fx.ui.homemodel.HomeRegistry;
import nextapp.fx.ui.homemodel.HomeSection;

public class BookmarkHomeSection implements HomeSection {
    static {
        // Registration happens only when this class is initialized, which the static block ties to
        // the first use of the class.
        HomeRegistry.register(new BookmarkHomeSection());
    }

    private List<HomeItem> items;

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public void initialize(Context context) {
        loadItems(context);
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(Strings.homeSectionBookmarks);
    }

    @Override
    public String getDescription(Resources resources) {
        return null;
    }

    @Override
    public Collection<HomeItem> getItems(Filter filter) {
        // items is null until initialize runs, so callers get an empty list rather than null.
        if (items == null) {
            return Collections.emptyList();
        } else {
            return items;
        }
    }

    @Override
    public void refresh(Context context) {
        initialize(context);
    }

    /**
     * Builds a fresh list and swaps it in with one assignment, so a reader holds either the old
     * list or the new one, never a partly filled one.
     */
    private void loadItems(Context context) {
        BookmarkStore store = new BookmarkStore(context);
        Collection<Bookmark> bookmarks = Bookmark.createBookmarks(context, store.listAll());
        List<HomeItem> entries = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            entries.add(new BookmarkHomeItem(context, bookmark));
        }
        this.items = entries;
    }
}
