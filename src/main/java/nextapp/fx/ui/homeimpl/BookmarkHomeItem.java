/*
 * Shows one stored bookmark as a home-screen entry. Its title is the location path, its
 * description is the bookmark label, and its key joins the class name with the location's
 * timestamp. performAction sends OPEN, EDIT, REMOVE, REARRANGE and DETAILS to helper methods, and
 * refreshes the host after an edit or rearrange dialog closes or a removal is confirmed. Opening a
 * group instead shows a BookmarkActionDialog. dispatchAction sends that dialog's actions to the
 * same helpers, but there each finishing step repopulates the dialog rather than refreshing the
 * host.
 */
package nextapp.fx.ui.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.bookmark.Bookmark;
import app.bookmark.BookmarkActionDialog;
import app.bookmark.BookmarkIcons;
import app.bookmark.BookmarkReorderDialog;
import app.bookmark.LocationEditDialog;
import app.bookmark2.BookmarkStore;
import app.core2.Preferences;
import app.core2.RootAccess;
import app.launch.ActivityLauncher;
import app.scan.FilePathUtil;


import app.error.FilePath;

import app.res.Strings;

import java.util.Arrays;
import java.util.Collection;

import node.ContainerNode;

import nextapp.fx.ui.homemodel.HomeActionHost;
import nextapp.fx.ui.homemodel.HomeItem;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageUtil;

import ui.action.ActionType;

import listener.ActionListener;

public class BookmarkHomeItem implements HomeItem {
    /**
     * Actions offered for a bookmark that is not a group; DETAILS is only in this list.
     */
    private static final Collection<ActionType> nonGroupActions = Arrays.asList(
            ActionType.DETAILS,
            ActionType.EDIT,
            ActionType.REARRANGE,
            ActionType.REMOVE
    );

    /**
     * Actions offered for a group bookmark, which has no single directory to show details for.
     */
    private static final Collection<ActionType> groupActions = Arrays.asList(
            ActionType.EDIT,
            ActionType.REARRANGE,
            ActionType.REMOVE
    );

    private final Drawable icon;
    public final Bookmark bookmark;

    /**
     * Builds the icon once from the bookmark's location, so getIcon returns the same Drawable each
     * time.
     */
    BookmarkHomeItem(Context context, Bookmark bookmark) {
        this.bookmark = bookmark;
        this.icon = BookmarkIcons.createBookmarkIcon(context, bookmark.getLocation(), true);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getTitle(Resources resources, Preferences.HomeScreenIndexDisplayMode mode) {
        String path = bookmark.getLocation().getPath();

        // A location without a path shows the placeholder "???" rather than a null title.
        if (path == null) {
            return "???";
        }

        return path;
    }

    @Override
    public int getFlags() {
        // Neither flag 4 nor flag 2 is set, so HomeCustomizeActivity's item page never lists
        // bookmarks.
        return 0;
    }

    @Override
    public String getKey() {
        // For a location with timestamp 1234, the key is
        // "nextapp.fx.ui.homeimpl.BookmarkHomeItem/1234". The same timestamp is what
        // deleteIfConfirmed passes to BookmarkStore.deleteBookmark.
        return getClass().getName() + "/" + bookmark.getLocation().getTimestamp();
    }

    @Override
    public CharSequence getDescription(Resources resources) {
        return bookmark.getLabel();
    }

    @Override
    public void performAction(Activity activity, HomeActionHost host, ActionType action) {
        // Actions not matched here are ignored. REARRANGE passes null rather than a bookmark,
        // while dispatchAction passes the enclosing group's location.
        if (action.equals(ActionType.OPEN)) {
            openItem(activity, host, bookmark);
        } else if (action.equals(ActionType.EDIT)) {
            showProperties(activity, bookmark, catalog -> refreshAfterEdit(host, catalog));
        } else if (action.equals(ActionType.REMOVE)) {
            confirmRemove(activity, bookmark, catalog -> refreshAfterRemove(host, catalog));
        } else if (action.equals(ActionType.REARRANGE)) {
            showRearrangeDialog(activity, null, catalog -> refreshAfterRearrange(host, catalog));
        } else if (action.equals(ActionType.DETAILS)) {
            openDetails(activity, bookmark);
        }
    }

    @Override
    public Collection<ActionType> getActions() {
        if (bookmark.getLocation().getLocation() == bookmarks.Bookmark.LocationType.GROUP) {
            return groupActions;
        } else {
            return nonGroupActions;
        }
    }

    @Override
    public FilePath getSpec() {
        return null;
    }

    @Override
    public String getIconName() {
        return "folder_bookmark";
    }

    /**
     * The three refresh helpers ignore the bookmark they receive and only ask the host to reload.
     */
    private static void refreshAfterEdit(HomeActionHost host, bookmarks.Bookmark bookmark) {
        host.refresh();
    }

    private static void refreshAfterRemove(HomeActionHost host, bookmarks.Bookmark bookmark) {
        host.refresh();
    }

    private static void refreshAfterRearrange(HomeActionHost host, bookmarks.Bookmark bookmark) {
        host.refresh();
    }

    /**
     * Returns silently when the bookmark has no exact catalog or no directory is found for it.
     * Otherwise it launches DetailsActivity by class name, with the node under the NODE extra.
     */
    private void openDetails(Context context, Bookmark bookmark) {
        FilePath path = bookmark.getCatalog();

        if (path == null) {
            return;
        }
        ContainerNode node = FilePathUtil.findDirectory(path);

        if (node == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(context, "nextapp.fx.ui.details.DetailsActivity");

        String extraName = "nextapp.fx.intent.extra.NODE";
        intent.putExtra(extraName, node);

        ActivityLauncher.launch(context, intent);
    }

    /**
     * The listener runs when the edit dialog is dismissed, however it was closed, so callers
     * refresh even when nothing changed.
     */
    private void showProperties(Context context, Bookmark bookmark, ActionListener<bookmarks.Bookmark> resultListener) {
        bookmarks.Bookmark bookmarkItem = bookmark.getLocation();
        LocationEditDialog dialog = new LocationEditDialog(context, bookmarkItem);
        dialog.setOnDismissListener(dialog1 -> notifyEditClosed(resultListener, bookmarkItem, dialog1));
        dialog.show();
    }

    private static void finishEdit(BookmarkActionDialog dialog, bookmarks.Bookmark b) {
        dialog.populateContent();
    }

    /**
     * A group opens a BookmarkActionDialog. Any other type tries to resolve a catalog and open it
     * in the host, and shows an error message if that fails.
     */
    private void openItem(Context context, HomeActionHost host, Bookmark bookmark) {
        bookmarks.Bookmark location = bookmark.getLocation();
        switch (location.getLocation()) {
            case GROUP:
                final BookmarkActionDialog dialog = new BookmarkActionDialog(context, location, true, true, true);
                dialog.setListener((i, action) -> dispatchAction(context, dialog, host, location, i, action));
                dialog.show();
                break;
            default:
                // The default error, used when no catalog path can be resolved.
                int messageResId = Strings.errorLocationUnavailable;
                Preferences preferences = Preferences.getInstance(context);
                switch (location.getLocation()) {
                    case ROOT:
                        // Without root access, the message becomes the root error and break leaves
                        // only the inner switch, reaching showErrorResource. With root access
                        // there is no break, so execution falls into the default branch and opens
                        // the path like any other bookmark.
                        if (!RootAccess.checkRoot(context)) {
                            messageResId = Strings.errorRootUnavailable;
                            break;
                        }
                    default:
                        FilePath filePath;
                        // Expanded bookmark paths use only the exact catalog. Otherwise a default catalog is
                        // accepted as a fallback.
                        if (preferences.isExpandBookmarkPaths()) {
                            filePath = bookmark.getCatalog();
                        } else {
                            filePath = bookmark.getCatalogOrDefault();
                        }
                        // A null path falls out of the inner switch and shows the current error
                        // message. For a ROOT bookmark that passed the check, that is still the
                        // generic unavailable message.
                        if (filePath != null) {
                            host.open(this, filePath, bookmark.getGroupSource());
                            return;
                        }
                }
                MessageUtil.showErrorResource(context, messageResId);
                break;
        }
    }

    /**
     * Handles a choice made in a group dialog. bookmarkRef is the bookmark picked in the dialog,
     * and bookmarkItem is the group's own location. OPEN calls openItem again, so a nested group
     * opens another dialog.
     */
    private void dispatchAction(Context context, BookmarkActionDialog dialog, HomeActionHost host, bookmarks.Bookmark bookmarkItem, Bookmark bookmarkRef, BookmarkActionDialog.BookmarkAction action) {
        switch (action) {
            case OPEN:
                openItem(context, host, bookmarkRef);
                break;
            case DETAILS:
                openDetails(context, bookmarkRef);
                break;
            case EDIT:
                showProperties(context, bookmarkRef, catalog -> finishEdit(dialog, catalog));
                break;
            case REMOVE:
                confirmRemove(context, bookmarkRef, catalog -> finishRemove(dialog, catalog));
                break;
            case REARRANGE:
                showRearrangeDialog(context, bookmarkItem, catalog -> finishRearrange(dialog, catalog));
                break;
        }
    }

    private static void finishRearrange(BookmarkActionDialog dialog, bookmarks.Bookmark b) {
        dialog.populateContent();
    }

    /**
     * As with editing, the listener fires on any dismissal of the reorder dialog.
     */
    private void showRearrangeDialog(Context context, bookmarks.Bookmark bookmark, ActionListener<bookmarks.Bookmark> resultListener) {
        BookmarkReorderDialog dialog = new BookmarkReorderDialog(context, bookmark);
        dialog.setOnDismissListener(dialog1 -> notifyRearrangeClosed(resultListener, bookmark, dialog1));
        dialog.show();
    }

    private static void finishRemove(BookmarkActionDialog dialog, bookmarks.Bookmark b) {
        dialog.populateContent();
    }

    private static void notifyEditClosed(ActionListener<bookmarks.Bookmark> resultListener, bookmarks.Bookmark bookmark, DialogInterface dialog1) {
        resultListener.onAction(bookmark);
    }

    private static void notifyRearrangeClosed(ActionListener<bookmarks.Bookmark> resultListener, bookmarks.Bookmark bookmark, DialogInterface dialog1) {
        resultListener.onAction(bookmark);
    }

    /**
     * The message is formatted with the bookmark's path. The null argument is passed to
     * showConfirmation in place of a custom action label.
     */
    private void confirmRemove(Context context, Bookmark bookmark, ActionListener<bookmarks.Bookmark> bookmarkActionListener) {
        DialogUtil.showConfirmation(context, context.getString(Strings.bookmarkRemoveTitle), context.getString(Strings.bookmarkRemoveMessage, bookmark.getLocation().getPath()), null,
                result -> deleteIfConfirmed(bookmark, context, bookmarkActionListener, result));
    }

    /**
     * Declining does nothing and skips the listener. Confirming deletes the stored bookmark by
     * timestamp, then hands its location to the listener.
     */
    private static void deleteIfConfirmed(Bookmark bookmark, Context context, ActionListener<bookmarks.Bookmark> bookmarkActionListener, boolean result) {
        if (result) {
            bookmarks.Bookmark stored = bookmark.getLocation();
            BookmarkStore store = new BookmarkStore(context);
            store.deleteBookmark(stored.getTimestamp());
            bookmarkActionListener.onAction(stored);
        }
    }
}
