/*
 * Builds a scrollable vertical list of storage entries and reports the entry the user opens to one
 * ActionListener. The list holds optional local bookmarks and groups, every local catalog, and
 * optionally a root shell entry. Setters only record a flag and mark the list dirty through
 * requestRebuild. The child views are rebuilt lazily in onMeasure, so several setter calls before
 * the next layout pass cost only one rebuild. Catalog, shell and local bookmark rows all end in
 * the same listener. Group bookmarks instead open a BookmarkActionDialog, whose OPEN choice comes
 * back through onItemAction.
 */
package dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.ui.util.ViewUtil;

import app.error.FilePath;

import app.bookmark.Bookmark;
import app.bookmark.BookmarkActionDialog;
import app.bookmark.BookmarkView;

import java.util.Collection;

import app.res.Strings;

import app.ui.dialog2.CatalogItemView;

import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ListItemView;
import nextapp.xf.dir.LocalCatalog;

import app.core2.Preferences;
import app.core2.RootAccess;

import app.dirlist.CatalogFactory;

import app.bookmark2.BookmarkStore;

import listener.ActionListener;

import ui.action.ActionSelectorView;
import ui.action.ActionType;

class CatalogListView extends ScrollView {
    /**
     * Single vertical child of the ScrollView; rebuild empties and refills it each time.
     */
    private final LinearLayout container;
    /**
     * May be null; every open path copies it into a local and skips the callback when it is unset.
     */
    private ActionListener<FilePath> listener;

    /**
     * Starts true so the first measure pass builds the list even if no setter was called.
     */
    private boolean layoutDirty = true;
    private boolean backgroundLight = false;
    /**
     * Defaults to false, so bookmark rows appear only after setShowRoots(true).
     */
    private boolean showRoots;
    private boolean showShell = false;

    private final Preferences settings;

    CatalogListView(Context context) {
        super(context);
        // 16dp converted to pixels; the container uses a quarter of it horizontally and an eighth
        // vertically, with integer division rounding down. For example, at density 2.0 pad is
        // 32px, giving 8px at the sides and 4px at top and bottom.
        int pad = ViewUtil.dpToPxInt(context, 16);
        settings = Preferences.getInstance(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(
                pad / 4,
                pad / 8,
                pad / 4,
                pad / 8
        );
        addView(container);
    }

    /**
     * Touches no views; it marks the content stale and asks for layout so the next onMeasure
     * rebuilds it.
     */
    private void requestRebuild() {
        layoutDirty = true;
        requestLayout();
    }

    private void rebuild() {
        // Cleared up front; any setter called after this point sets it again and causes another
        // rebuild.
        layoutDirty = false;

        Context context = getContext();

        container.removeAllViews();

        // Local that shadows the field: the shell row, and the shell option in the group dialog,
        // need both the setting and root access on the device.
        boolean showShell = this.showShell && RootAccess.isRooted(context);

        if (showRoots) {
            // Bookmarks are read from a fresh BookmarkStore on every rebuild, limited to local
            // entries and groups.
            Collection<Bookmark> roots = Bookmark.createBookmarks(context, new BookmarkStore(context).listLocalAndGroups());
            for (Bookmark rootBookmark : roots) {
                BookmarkView view = new BookmarkView(context, rootBookmark, ListItemView.Mode.DESCRIPTION, backgroundLight);
                // The lambda captures the root-checked showShell from this rebuild, not the field,
                // so a later setShowShell only takes effect after the next rebuild.
                view.setOnOptionSelectedListener(option -> onItemOption(rootBookmark, context, showShell, option));
                container.addView(view);
            }
        }

        // One row per local catalog; opening one hands the catalog itself, wrapped as a
        // single-element FilePath, to the listener.
        for (LocalCatalog c : CatalogFactory.getCatalogs(context, true, false)) {
            CatalogItemView view = new CatalogItemView(
                    context,
                    c,
                    true,
                    settings.isHomeScreenUsagePlot(),
                    ListItemView.Mode.DESCRIPTION,
                    backgroundLight
            );
            view.setOnOptionSelectedListener(option -> onCatalogOption(c, option));
            container.addView(view);
        }

        // The shell entry is built by hand as an ActionSelectorView rather than a catalog row; its
        // icon is set only when the catalog names one.
        if (showShell) {
            ShellCatalog shellCatalog = new ShellCatalog();
            ActionSelectorView v = new ActionSelectorView(context);
            v.setBackgroundLight(backgroundLight);
            v.setTitle(shellCatalog.getLabel(context));
            String iconResourceName = shellCatalog.getIconName();
            if (iconResourceName != null) {
                Drawable iconDrawable = ItemIcons.getIcon(
                        context.getResources(),
                        iconResourceName
                );

                v.setIcon(iconDrawable);
            }

            v.setDescription(Strings.shellDescription);
            v.setOnOptionSelectedListener(option -> onShellOption(shellCatalog, option));
            container.addView(v);
        }
    }

    /**
     * Callback from the group bookmark dialog; only OPEN is acted on, and every other action is
     * ignored.
     */
    private void onItemAction(Bookmark bookmark, BookmarkActionDialog.BookmarkAction action) {
        switch (action) {
            case OPEN:
                openItem(bookmark);
                break;
        }
    }

    /**
     * OPEN on a group shows a dialog of its members, with showShell passed through. OPEN on a
     * local bookmark opens it directly. Other location types and actions do nothing.
     */
    private void onItemOption(Bookmark bookmark, Context context, boolean showShell, ActionType action) {
        if (action == ActionType.OPEN) {
            switch (bookmark.getLocation().getLocation()) {
                case GROUP:
                    BookmarkActionDialog bd = new BookmarkActionDialog(context, bookmark.getLocation(), false, showShell, false);
                    bd.setListener((b, a) -> onItemAction(b, a));
                    bd.show();
                    break;
                case LOCAL:
                    openItem(bookmark);
                    break;
            }
        }
    }

    private void onCatalogOption(LocalCatalog catalog, ActionType action) {
        if (action == ActionType.OPEN) {
            ActionListener<FilePath> al = listener;
            if (al != null) {
                al.onAction(new FilePath(new Object[]{catalog}));
            }
        }
    }

    /**
     * Reports the shell catalog's own path rather than wrapping the catalog in a FilePath.
     */
    private void onShellOption(ShellCatalog catalog, ActionType action) {
        if (action == ActionType.OPEN) {
            ActionListener<FilePath> al = listener;
            if (al != null) {
                al.onAction(catalog.getPath());
            }
        }
    }

    private void openItem(Bookmark bookmark) {
        // Items that come back from the group dialog go through this check too, so only local
        // bookmarks ever reach the listener.
        if (bookmark.getLocation().getLocation() != bookmarks.Bookmark.LocationType.LOCAL) {
            return;
        }

        ActionListener<FilePath> al = listener;
        if (al != null) {
            al.onAction(bookmark.getCatalogOrDefault());
        }
    }


    void setBackgroundLight(boolean backgroundLight) {
        this.backgroundLight = backgroundLight;
        requestRebuild();
    }

    public void setShowRoots(boolean showRoots) {
        this.showRoots = showRoots;
        requestRebuild();
    }

    /**
     * Only stores the listener; unlike the other setters it needs no rebuild, because row
     * callbacks read the field when they fire.
     */
    void setListener(ActionListener<FilePath> listener) {
        this.listener = listener;
    }

    public void setShowShell(boolean show) {
        this.showShell = show;
        requestRebuild();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rebuilding before super.onMeasure makes the new children part of this same measure pass.
        if (layoutDirty) {
            rebuild();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
