/*
 * Shows one node as a list row made of an icon, a name and a detail line, plus a permission glyph
 * when the node carries ownership data. setValue drives the flow: it calls layoutForSize to size
 * margins, fonts and the icon from the zoom level in deps.layout, then updateViews to fill text,
 * colours and the icon. The zoom level is read again on each layout, and crossing level 250
 * changes which modification detail is shown, so layout can trigger a refresh by itself. The glyph
 * view is built lazily on first need and then reused for every later value.
 */
package app.fileitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core2.Preferences;
import app.core3.IntPair;
import app.text.TextFormat;
import app.res.Strings;
import app.ui.dialog2.PermissionGlyphView;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.SpecialNode;

import nextapp.maui.ui.IconView;
import nextapp.maui.ui.dataview.CellView;

@SuppressLint("RtlHardcoded")
class FileItemView extends ItemNode {
    private final TextView detailView;
    private final IconView iconView;
    private final LinearLayout contentLayout;
    private final int padding;
    private final TextView nameView;
    private final Preferences settings;
    private int iconSize;
    private int lastWidthDp;
    private PermissionGlyphView preview;
    private boolean previewShown;

    FileItemView(Context context, ItemNode.NodeDeps deps) {
        super(context, deps);
        // padding is 16 dp in pixels and is the base for every margin computed below.
        padding = ViewUtil.dpToPxInt(context, 16);
        settings = Preferences.getInstance(context);
        addView(new View(context));
        contentLayout = new LinearLayout(context);
        setContentView(contentLayout);
        iconView = new IconView(context);
        iconView.setFill(true);
        iconView.setIconPositionHorizontal(IconView.IconPosition.CENTER);
        LinearLayout.LayoutParams lp = ViewUtil.linearLayoutParams(false, true);
        lp.gravity = Gravity.CENTER_VERTICAL;
        iconView.setLayoutParams(lp);
        contentLayout.addView(iconView);
        nameView = new TextView(context);
        nameView.setTypeface(Fonts.title);
        // Initial weights 20 and 15 are replaced by layoutForSize on the first setValue.
        lp = ViewUtil.linearLayoutParamsWeighted(true, false, 20);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(0, 0, 0, 0);
        nameView.setLayoutParams(lp);
        contentLayout.addView(nameView);
        detailView = new TextView(context);
        detailView.setTypeface(Fonts.detail);
        detailView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        lp = ViewUtil.linearLayoutParamsWeighted(true, false, 15);
        detailView.setLayoutParams(lp);
        contentLayout.addView(detailView);
    }

    private void updateViews() {
        // Only icon and name are cleared here; the detail text is left as it was.
        if (currentValue == null) {
            iconView.setIcon(null, false);
            nameView.setText(null);
            return;
        }
        Resources resources = getResources();
        boolean selected = isItemSelected();
        // Reset before rebuilding so a glyph shown for the previous node is hidden unless
        // showPreview runs again for this one.
        previewShown = false;
        EntryInfo entryInfo = new EntryInfo(getContext(), currentValue);
        DetailBuilder detailBuilder = new DetailBuilder(getContext());
        iconView.setBackgroundColor(selected ? 0x0F000000 : 0x1FFFFFFF);
        String thumbText = entryInfo.getLabel();
        if (thumbText != null) {
            detailBuilder.add(thumbText);
        }
        if (currentValue instanceof ContainerNode) {
            // A folder with no label of its own gets the generic folder text as its first detail.
            if (thumbText == null) {
                thumbText = resources.getString(Strings.folder);
                detailBuilder.add(thumbText);
            }
            // The flag passed here is whether the zoom level has reached 250, the same threshold
            // layoutForSize watches.
            detailBuilder.addModified(currentValue, deps.layout.getLevel() >= 250);
            // Ownership is shown for local nodes, and for remote ones only when the network
            // permissions preference is on.
            if (entryInfo.special != null && (!entryInfo.remote || settings.isNetworkPermissionsVisible())) {
                detailBuilder.addOwnership(entryInfo.special);
                showPreview(entryInfo.special);
            }
        } else if (currentValue instanceof FileNode) {
            long size = ((FileNode) currentValue).getSize();
            // A size of -1 means unknown; the size is also skipped when a label already heads the
            // details.
            if (size != -1 && thumbText == null) {
                detailBuilder.add(TextFormat.formatSize(size, false));
            }
            detailBuilder.addModified(currentValue, deps.layout.getLevel() >= 250);
            if (entryInfo.special != null && (!entryInfo.remote || settings.isNetworkPermissionsVisible())) {
                detailBuilder.addOwnership(entryInfo.special);
                showPreview(entryInfo.special);
            }
        }
        updatePreviewSize();
        loadIcon(currentValue);
        nameView.setText(entryInfo.name);
        nameView.setTextColor(entryInfo.getColor(selected));
        detailView.setText(detailBuilder.toString());
        detailView.setTextColor((selected) ? 0x5F000000 : 0x7FFFFFFF);
    }

    private void showPreview(SpecialNode special) {
        previewShown = true;
        // The glyph is created once and appended after the detail view, so it sits at the row's
        // end; later calls only update its mode.
        if (preview == null) {
            Context context = getContext();
            preview = new PermissionGlyphView(context);
            preview.setBackgroundLight(isItemSelected());
            LinearLayout.LayoutParams lp = ViewUtil.linearLayoutParams(false, false);
            lp.gravity = Gravity.CENTER_VERTICAL;
            // Example: padding 32 px gives 4 px above and below and 10 px of end margin.
            lp.setMargins(0, padding / 8, padding / 3, padding / 8);
            preview.setLayoutParams(lp);
            updatePreviewSize();
            contentLayout.addView(preview);
        }
        preview.setValue(special.getMode());
    }

    private void updatePreviewSize() {
        if (preview == null) {
            return;
        }
        // The glyph is hidden when this value has none or the zoom level is below -500, even
        // though the view stays in the layout.
        preview.setVisibility(!previewShown || deps.layout.getLevel() < -500 ? View.GONE : View.VISIBLE);
        int previewIconSize = ViewUtil.spToPx(getContext(), deps.layout.interpolateIntEaseIn(48, 72));
        preview.setSize(previewIconSize);
    }

    private void layoutForSize(boolean force) {
        // m scales from half the padding to the full padding as the zoom interpolation runs from
        // its low end to its high end.
        int m = (int) (padding * deps.layout.interpolate(0.5F, 1));
        LinearLayout.LayoutParams lp = ViewUtil.linearLayoutParams(true, false);
        // Name and detail share the same weight, 12 to 18 by zoom, so they split the width after
        // the icon evenly.
        lp.weight = deps.layout.interpolate(12, 18);
        lp.setMargins(2 * padding / 3, padding / 2, padding, padding / 2);
        lp.gravity = Gravity.CENTER_VERTICAL;
        nameView.setLayoutParams(lp);
        lp = ViewUtil.linearLayoutParams(true, false);
        lp.weight = deps.layout.interpolate(12, 18);
        lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        detailView.setLayoutParams(lp);
        detailView.setPadding(0, m / 2, m, 5 * m / 8);
        float nameFontSize = deps.layout.interpolate(13, 17);
        float detailFontSize = deps.layout.interpolateEaseIn(11.5f, 13.5f);
        // iconSize is kept in sp; it becomes pixels only in px, and getIconSize returns the sp
        // value.
        iconSize = deps.layout.interpolateInt(32, 48);
        int px = ViewUtil.spToPx(getContext(), iconSize);
        iconView.setPadding(m / 2, m / 2, 0, m / 2);
        // The icon is a third wider than tall, for example 48 px high gives 64 px wide.
        iconView.setWidth(4 * px / 3);
        iconView.setHeight(px);
        nameView.setTextSize(nameFontSize);
        detailView.setTextSize(detailFontSize);
        // Details depend on the zoom level, so refresh when it crosses the threshold.
        if ((!force && lastWidthDp < 250 && deps.layout.getLevel() >= 250) ||
                (lastWidthDp >= 250 && deps.layout.getLevel() < 250)) {
            updateViews();
        }
        updatePreviewSize();
        // Despite its name, lastWidthDp stores the zoom level from this pass for the next crossing
        // check.
        lastWidthDp = deps.layout.getLevel();
        setMinimumHeight(px + m);
    }

    @Override
    public void setValue(BaseNode value) {
        // Reference comparison: passing the same object again only relayouts and keeps the current
        // text and icon.
        boolean force = currentValue != value;
        super.setValue(value);
        layoutForSize(force);
        if (!force) {
            return;
        }
        updateViews();
    }

    @Override
    void applyIcon(Drawable icon, boolean animate) {
        iconView.setIconAnimated(icon, animate);
    }

    public boolean hasIconBounds() {
        return true;
    }

    @Override
    public void getEffectBounds(Rect rect) {
        // Bounds are in screen coordinates, taken from the icon's on-screen location plus its
        // current size.
        IntPair location = ViewUtil.getScreenLocation(iconView);
        rect.set(
                location.first,
                location.second,
                location.first + iconView.getWidth(),
                location.second + iconView.getHeight()
        );
    }

    @Override
    protected void setState(CellView.CellState state) {
        super.setState(state);
        // The pressed state is cleared after each state change.
        setPressed(false);
    }

    @Override
    void setIconView(final Drawable icon, final boolean animate) {
        iconView.setIcon(icon, animate);
    }

    @Override
    int getIconSize() {
        // Returns 0 until the first layout pass has run.
        return iconSize;
    }
}
