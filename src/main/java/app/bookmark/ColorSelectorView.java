/*
 * A clickable text field for picking a bookmark overlay style. A click opens a menu dialog listing
 * every BookmarkColor, each with a preview of the current icon and overlay label drawn in that
 * style. Picking one stores its spec, updates the shown text, notifies the listener and closes the
 * menu. setIconSpec only changes what the next menu previews, and getSpec returns the stored spec
 * for the caller to save.
 */
package app.bookmark;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.ui.layout.ThemeBuilder;
import app.res.Strings;
import app.ui.util.ViewUtil;

import app.drawable.SizedDrawable;

import nextapp.fx.ui.widget.ActionBarDialog;

import items.ClickableItem;
import items.Section;
import items.TaggedStateItem;

class ColorSelectorView extends TextView {
    interface OnColorSelectedListener {
        void onChanged();
    }

    /**
     * Starts at the default spec; the shown text is set only by setSelectedSpec.
     */
    private String selectedSpec = BookmarkIcons.BookmarkColor.DEFAULT.spec;
    private String iconName;
    private String overlayLabel;
    private OnColorSelectedListener listener;

    ColorSelectorView(Context context, ThemeBuilder themeBuilder) {
        super(context);
        setFocusable(true);

        setIconSpec(null, null);

        setBackground(themeBuilder.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.DEFAULT));
        int padding = themeBuilder.spacing;
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setOnClickListener(this::onClick);
    }

    private void showColorMenu() {
        Context context = getContext();
        ActionBarDialog actionBarDialog = new ActionBarDialog(getContext(), ActionBarDialog.DialogType.MENU);
        actionBarDialog.setHeader(Strings.bookmark_color_title);
        Section model = new Section();
        model.setSelectedIndex(2);

        int iconSize = ViewUtil.spToPx(context, 48);
        for (final BookmarkIcons.BookmarkColor entry : BookmarkIcons.BookmarkColor.values()) {
            // A null icon name is previewed with "folder".
            Drawable icon = BookmarkIcons.createIconDrawable(context,
                    iconName == null ? "folder" : iconName,
                    overlayLabel,
                    entry.spec,
                    actionBarDialog.ui.light);
            icon = new SizedDrawable(icon, iconSize);
            TaggedStateItem taggedStateItem = new TaggedStateItem(context.getString(entry.color), icon, (ClickableItem clickableItem) -> {
                onColorPicked(entry, actionBarDialog, clickableItem);
            });
            // Marks the entry whose spec matches the current selection; a spec matching no entry
            // leaves every entry unmarked.
            taggedStateItem.setSelected(entry.spec.equals(selectedSpec));
            model.addItem(taggedStateItem);
        }

        actionBarDialog.setMenuModel(model);
        actionBarDialog.show();
    }

    private void onColorPicked(BookmarkIcons.BookmarkColor entry, ActionBarDialog actionBarDialog, ClickableItem clickableItem) {
        setSelectedSpec(entry.spec);
        if (listener != null) {
            listener.onChanged();
        }
        actionBarDialog.dismiss();
    }

    private void onClick(View view) {
        showColorMenu();
    }

    String getSpec() {
        return selectedSpec;
    }

    void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Blank overlay text is replaced with "abc" so that the previews still show the overlay style.
     * Nothing is redrawn here; the values are used when the menu is next built.
     */
    void setIconSpec(String icon, String overlay) {
        iconName = icon;
        if (overlay == null || overlay.trim().length() == 0) {
            this.overlayLabel = "abc";
        } else {
            this.overlayLabel = overlay;
        }
    }

    /**
     * Also accepts specs not found in BookmarkColor; these are stored unchanged and shown with the
     * "none" label.
     */
    void setSelectedSpec(final String spec) {
        selectedSpec = spec;
        BookmarkIcons.BookmarkColor bookmarkColor = BookmarkIcons.BookmarkColor.fromSpec(spec);
        setText(bookmarkColor == null ? Strings.bookmark_color_none : bookmarkColor.color);
    }
}
