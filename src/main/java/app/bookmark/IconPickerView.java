/*
 * An image button that shows the bookmark icon preview with its overlay and lets the user pick a
 * different icon name. A click opens IconChooserDialog over the FolderNameSource with the current
 * name preselected. A choice goes through onIconSelected, which stores it, redraws and notifies
 * the listener. setSource has to come first: without a source, clicks do nothing and setIconName
 * is ignored.
 */
package app.bookmark;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import app.drawable.SizedDrawable;
import app.icons.FolderNameSource;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import nextapp.fx.ui.widget.IconChooserDialog;

class IconPickerView extends ImageView {
    interface OnIconChangedListener {
        void onChanged();
    }

    private final ThemeBuilder theme;
    private FolderNameSource source;
    private OnIconChangedListener listener;
    private String overlayLabel;
    private String overlaySpec;
    private String iconName;

    IconPickerView(Context context, ThemeBuilder theme) {
        super(context);
        this.theme = theme;
        setFocusable(true);
        setBackground(theme.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.DEFAULT));
        int padding = theme.spacing;
        setPadding(padding / 4, padding / 4, padding / 4, padding / 4);
        setOnClickListener(this::showPicker);
    }
    
    private void onIconSelected(String name) {
        setIconName(name);
        if (listener != null) {
            listener.onChanged();
        }
    }

    private void showPicker(View clickedView) {
        if (source == null) {
            return;
        }
        IconChooserDialog chooserDialog = new IconChooserDialog(getContext(), source);
        chooserDialog.setCallback(this::onIconSelected);
        chooserDialog.setSelectedKey(iconName);
        chooserDialog.show();
    }

    /**
     * Rebuilds the drawable at 72sp from the current name, overlay label, style spec and theme
     * lightness; setOverlay and setIconName call it.
     */
    private void updateImage() {
        Drawable drawable = BookmarkIcons.createIconDrawable(getContext(), iconName, overlayLabel, overlaySpec, theme.light);
        setImageDrawable(new SizedDrawable(drawable, ViewUtil.spToPx(getContext(), 72)));
    }

    String getIconName() {
        return iconName;
    }

    void setSource(FolderNameSource source) {
        this.source = source;
    }

    void setListener(OnIconChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike setIconName, this redraws even before a source is set.
     */
    void setOverlay(final String label, final String spec) {
        this.overlayLabel = label;
        this.overlaySpec = spec;
        updateImage();
    }

    void setIconName(String name) {
        if (source == null) {
            return;
        }

        iconName = name;
        updateImage();
    }
}
