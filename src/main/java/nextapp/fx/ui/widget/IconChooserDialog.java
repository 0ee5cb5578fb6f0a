/*
 * Shows each folder name from the given source as an icon swatch in a centered flow grid; tapping
 * a swatch closes the dialog and passes that swatch's key to the callback. The key is stored as
 * the swatch's view tag, which both the click handler and setSelectedKey read back.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.card.ColorSwatch;
import app.card.FlowLayout;

import app.core3.ObjectUtils;

import app.icons.FolderNameSource;

import app.res.Strings;

import app.ui.util.ViewUtil;

import nextapp.fx.ui.res.ItemIcons;

import listener.ActionListener;

import java.util.ArrayList;
import java.util.List;

public class IconChooserDialog extends ActionBarDialog {
    private final FlowLayout iconGrid;
    private ActionListener<String> callback;

    public IconChooserDialog(Context context, FolderNameSource currentKeySource) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);

        LinearLayout content = getDefaultContentLayout();

        setHeader(Strings.iconChooserHeader);

        List<String> keys = new ArrayList<>(currentKeySource.getFolderNames());

        iconGrid = new FlowLayout(context);
        LinearLayout.LayoutParams llp = ViewUtil.linearLayoutParams(false, false);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        iconGrid.setLayoutParams(llp);
        // Gaps between swatches are a quarter of the base size; each swatch is five base sizes
        // across.
        iconGrid.setChildSpacing(ui.baseSize / 4);
        iconGrid.setRowSpacing(ui.baseSize / 4);

        View.OnClickListener onClickListener = v -> onIconClicked(v);

        for (String key : keys) {
            ColorSwatch swatch = ui.createSelectionIndicator();
            swatch.setTag(key);
            swatch.setIconSizeRatio(0.7f);
            swatch.setSize(ui.baseSize * 5);
            // The icon is looked up by the same key that the swatch carries as its tag.
            swatch.setIcon(ItemIcons.getUnscaledIcon(getContext().getResources(), key, 0));
            swatch.setOnClickListener(onClickListener);
            iconGrid.addView(swatch);
        }

        content.addView(iconGrid);
    }

    private void onIconClicked(View v) {
        // Dismisses first, then notifies only if a callback was set; without one, a tap just
        // closes the dialog.
        dismiss();
        ActionListener<String> current = callback;
        if (current != null) {
            String key = (String) v.getTag();
            current.onAction(key);
        }
    }

    public void setCallback(ActionListener<String> callback) {
        this.callback = callback;
    }

    /**
     * Checks the swatch whose tag equals the key and unchecks all others; a key that matches no
     * swatch leaves every swatch unchecked.
     */
    public void setSelectedKey(String currentKey) {
        int childCount = iconGrid.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View iconView = iconGrid.getChildAt(i);
            if (iconView instanceof ColorSwatch) {
                ((ColorSwatch) iconView).setChecked(ObjectUtils.objectsEqual(iconView.getTag(), currentKey));
            }
        }
    }
}
