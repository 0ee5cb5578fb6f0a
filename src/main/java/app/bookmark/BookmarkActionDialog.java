/*
 * Shows the child bookmarks of one bookmark as a grid or list of tappable entries, and turns each
 * entry's chosen option into a BookmarkAction for an optional listener. The constructor stores the
 * filter flags and picks icon or description layout from the home-screen display preference. It
 * then calls populateContent, which loads the children from BookmarkStore, wraps them as Bookmark
 * descriptors and builds one BookmarkView per child. Each view's option callback goes through
 * onOptionSelected, which maps the ActionType, dismisses the dialog for some actions and forwards
 * the result to the listener set with setListener.
 */
package app.bookmark;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.Collection;

import ui.action.ActionType;
import app.core2.Preferences;
import app.ui.layout.ThemeBuilder;
import app.res.Strings;
import app.bookmark2.BookmarkStore;

import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.ListItemView;
import nextapp.fx.ui.widget.SectionLayout;

public class BookmarkActionDialog extends ActionBarDialog {
    /**
     * Actions reported to the listener. OPEN and DETAILS close the dialog before they are
     * reported; the others leave it showing.
     */
    public enum BookmarkAction {
        OPEN,
        REMOVE,
        EDIT,
        DETAILS,
        REARRANGE
    }

    public interface OnBookmarkActionListener {
        void onAction(Bookmark bookmarkDescriptor, BookmarkAction action);
    }

    private final bookmarks.Bookmark bookmark;
    private final ListItemView.Mode iconMode;
    /**
     * When true, each entry offers edit, rearrange, remove and details options.
     */
    private final boolean editable;

    private OnBookmarkActionListener listener;
    private final boolean showHidden;
    private final boolean showSystem;

    public BookmarkActionDialog(Context context, bookmarks.Bookmark bookmark, boolean showHidden, boolean showSystem, boolean editable) {
        super(context, DialogType.DEFAULT);
        this.bookmark = bookmark;
        this.showHidden = showHidden;
        this.showSystem = showSystem;
        this.editable = editable;

        Preferences preferences = Preferences.getInstance(context);
        iconMode = preferences.getHomeScreenIndexDisplayMode() == Preferences.HomeScreenIndexDisplayMode.ICON ?  ListItemView.Mode.ICON : ListItemView.Mode.DESCRIPTION;
        setCanceledOnTouchOutside(true);
        setHeader(bookmark.getPath());
        // Runs last because it reads iconMode, the bookmark and the filter flags assigned above.
        populateContent();
    }

    /**
     * Maps the view's ActionType onto a BookmarkAction. A type outside the five handled ones
     * returns early, so the listener never sees it. DETAILS and OPEN dismiss the dialog before the
     * listener runs, while EDIT, REARRANGE and REMOVE keep it showing.
     */
    private void onOptionSelected(Bookmark bookmarkDescriptor, ActionType actionType) {
        BookmarkAction bookmarkAction;
        if (ActionType.DETAILS.equals(actionType)) {
            bookmarkAction = BookmarkAction.DETAILS;
            dismiss();
        } else if (ActionType.EDIT.equals(actionType)) {
            bookmarkAction = BookmarkAction.EDIT;
        } else if (ActionType.OPEN.equals(actionType)) {
            bookmarkAction = BookmarkAction.OPEN;
            dismiss();
        } else if (ActionType.REARRANGE.equals(actionType)) {
            bookmarkAction = BookmarkAction.REARRANGE;
        } else {
            if (ActionType.REMOVE.equals(actionType)) {
                bookmarkAction = BookmarkAction.REMOVE;
            } else {
                return;
            }
        }

        // The listener is optional; without one, a selection only dismisses the dialog where the
        // action calls for it.
        if (listener != null) {
            listener.onAction(bookmarkDescriptor, bookmarkAction);
        }
    }

    public void setListener(OnBookmarkActionListener listener) {
        this.listener = listener;
    }

    /**
     * Public, and it starts by clearing the content layout, so calling it again rebuilds the list
     * from the store instead of appending duplicates.
     */
    public void populateContent() {
        Context context = getContext();
        LinearLayout linearLayout = getDefaultContentLayout();
        linearLayout.removeAllViews();

        BookmarkStore bookmarkStore = new BookmarkStore(context);
        // The bookmark's timestamp is the key passed to listChildren, and the two flags filter
        // hidden and system entries.
        Collection source = bookmarkStore.listChildren(bookmark.getTimestamp(), showHidden, showSystem);

        Collection<Bookmark> bookmarks = Bookmark.createBookmarks(context, source);
        int size = bookmarks.size();
        if (size == 0) {
            // The empty message varies only with showHidden; showSystem does not change it.
            int messageId = showHidden ? Strings.bookmarks_empty_hidden : Strings.bookmarks_empty;
            linearLayout.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, messageId));

        } else {
            SectionLayout sectionLayout = new SectionLayout(context);
            // Column minimum: more than four entries gives min(size, 3), so 7 entries give 3
            // columns. Two to four entries give min(size, 2) = 2, and a single entry sets no
            // minimum. Description mode sets neither this nor the division size range.
            if (iconMode == ListItemView.Mode.ICON) {
                if (size > 4) {
                    sectionLayout.setMinimumColumns(Math.min(bookmarks.size(), 3));
                } else if (size > 1) {
                    sectionLayout.setMinimumColumns(Math.min(bookmarks.size(), 2));
                }
                sectionLayout.setDivisionSizeRange(85, 150);
            }
            ui.applyPadding(sectionLayout, true, true);
            linearLayout.addView(sectionLayout);
            for (final Bookmark bookmarkDescriptor : bookmarks) {
                BookmarkView bookmarkView = new BookmarkView(context, bookmarkDescriptor, iconMode, ui.light);
                if (iconMode != ListItemView.Mode.ICON) {
                    bookmarkView.setDescriptionVerticalCenter(true);
                }
                if (editable) {
                    bookmarkView.addAction(ActionType.EDIT);
                    bookmarkView.addAction(ActionType.REARRANGE);
                    bookmarkView.addAction(ActionType.REMOVE);
                    bookmarkView.addAction(ActionType.DETAILS);
                }
                // Each lambda captures its own descriptor, so the callback reports the entry that
                // was tapped.
                bookmarkView.setOnOptionSelectedListener(actionType -> onOptionSelected(bookmarkDescriptor, actionType));
                sectionLayout.addItem(bookmarkView);
            }
            sectionLayout.addSectionBreak();
        }
    }
}
