/*
 * The base for what a content view adds to its window's menus. Each standard item has a query
 * saying whether it applies and a method that runs it. By default every query returns false and
 * every action does nothing, so a subclass overrides both halves of each pair it supports. The
 * theme's lightness is read once when the object is built.
 */
package nextapp.fx.ui.content;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.ui.layout.ThemeBuilder;

import items.Section;

/**
 * What a content view adds to its window's menus. ActionMenuBuilder asks it which standard items
 * apply (refresh, details, bookmark, select, search, filter, primary action) and lets it add its
 * own items to the action and overflow sections. Every item is off until a subclass turns it on.
 */
public abstract class MenuContributions {

    protected final ContentActivity activity;
    protected final Resources resources;

    /**
     * True when the menus are drawn on a light background, so icons for a light background are
     * wanted.
     */
    protected final boolean backgroundLight;
    /**
     * The same value as backgroundLight, but public so code outside the subclasses can choose
     * icons.
     */
    public final boolean lightIcons;

    public MenuContributions(ContentActivity activity) {
        this.activity = activity;
        this.resources = activity.getResources();
        // Read once here, so a theme change after construction is not picked up.
        this.backgroundLight = ThemeBuilder.from(activity).light;
        this.lightIcons = backgroundLight;
    }

    /**
     * The only query that defaults to true; a subclass returns false to hide the menu entirely.
     */
    public boolean isMenuEnabled() {
        return true;
    }

    /**
     * Adds the content's own items to the action section and the overflow section.
     */
    protected void populateActions(Section actions, Section overflow, ActionLocation location) {
    }

    /**
     * Pairs with onRefresh, which the default leaves empty. The same pairing holds for the
     * details, bookmark, selection, search and filter items below.
     */
    public boolean isRefreshAvailable() {
        return false;
    }

    public void onRefresh() {
    }

    public boolean canShowDetails() {
        return false;
    }

    public void showDetails() {
    }

    public boolean canBookmark() {
        return false;
    }

    public void bookmark() {
    }

    public boolean hasSelection() {
        return false;
    }

    public void setSelected(boolean selected) {
    }

    /**
     * The icon of the primary action, or null when the content has none.
     */
    public Drawable getIcon() {
        return null;
    }

    /**
     * Runs the action whose icon getIcon supplies; with the default null icon there is no primary
     * action to run.
     */
    public void runPrimaryAction() {
    }

    public boolean hasSearch() {
        return false;
    }

    /**
     * A separate query from hasSearch, and it is also false unless a subclass overrides it.
     */
    public boolean hasRemoteSearch() {
        return false;
    }

    public void search() {
    }

    public boolean hasFilter() {
        return false;
    }

    public void filter() {
    }
}
