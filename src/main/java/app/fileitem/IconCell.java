/*
 * A grid cell showing an icon above a name label, with an optional date or size badge over the
 * icon when sorting by date or size. The constructor builds the layout from preferences once.
 * setValue reapplies the zoom-derived sizes on every bind, but rebuilds the badge, label and icon
 * only when a different node object is bound.
 */
package app.fileitem;

import app.core2.Preferences;
import app.core3.IntPair;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;
import node.BaseNode;
import node.FileNode;
import node.NodeSorter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.fx.ui.res.ItemIcons;
import nextapp.maui.ui.IconView;

class IconCell extends ItemNode {

	private final Context context;
	private final IconView icon;
	private final TextView label;
	private final int padding;
	private int iconSize;
	private final NodeSorter.SortMode sortKey;
	private final boolean showThumbnails;

	private final Resources resources = getResources();

	IconCell(Context context, NodeDeps config, NodeSorter.SortMode sortKey) {
		super(context, config);
		this.context = context;
		this.sortKey = sortKey;
		
		padding = ViewUtil.dpToPxInt(context, 16);
		Preferences prefs = Preferences.getInstance(context);
		showThumbnails = prefs.isFileViewIconOverlay();
		// Ten sp in pixels; the frame gets p/5 side padding and p/3 top and bottom, e.g. 30px
		// gives 6 and 10.
		int p = ViewUtil.spToPx(context, 10);
		LinearLayout frame = new LinearLayout(context);
		frame.setPadding(p / 5, p / 3, p / 5, p / 3);
		frame.setOrientation(LinearLayout.VERTICAL);
		
		icon = new IconView(getContext());
		// Rounded corners are applied unless icons are tinted and the theme icon shape is "rect".
		if (!ItemIcons.isTinted() || !"rect".equals(prefs.getThemeIconShape())) {
			icon.setCornerRadius(0.1f);
		}
		icon.setImageInsetRatio(0.104166664f);	// 5/48 of the icon size.
		
		frame.addView(icon);
		
		label = new TextView(context);
		label.setTypeface(Fonts.regular);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		// With truncation on, long names stop at four lines and end in an ellipsis.
		if (prefs.isFileViewNameTruncation()) {
			label.setEllipsize(TextUtils.TruncateAt.END);
			label.setMaxLines(4);
		}
		LinearLayout.LayoutParams labelLayoutParams = ViewUtil.linearLayoutParams(false, false);
		labelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		label.setLayoutParams(labelLayoutParams);
		
		frame.addView(label);
		
		setContentView(frame);
	}
	
	/**
	 * A badge appears only with the overlay preference on and a non-null node and sort key; DATE
	 * skips Long.MIN_VALUE and 0, SIZE needs a FileNode whose size is not -1, and other keys give
	 * none.
	 */
	private Drawable createThumbnail() {
		BaseNode item = currentValue;
		NodeSorter.SortMode sortKey = this.sortKey;
		if (showThumbnails && item != null && sortKey != null) {
			switch (sortKey) {
			default:
				return null;
			case DATE:
				long lastModified = item.getLastModified();
				if (lastModified == Long.MIN_VALUE || lastModified == 0l) {
					return null;
				}
				return new DateBadgeDrawable(resources, lastModified);
			case SIZE:
				if (!(item instanceof FileNode)) {
					return null;
				}
				long size = ((FileNode) item).getSize();
				if (size == -1) {
					return null;
				}
				return new FileSizeBadgeDrawable(resources, size);
			}
		} else {
			return null;
		}
	}

	private void applySizes() {
		// Text size runs from 13 to 17 and icon size from 40 to 96 with zoom; the icon size is
		// treated as sp and converted to pixels.
		float textSize = deps.layout.interpolate(13f, 17f); 
		iconSize = deps.layout.interpolateInt(40, 96);
		int iconPixelSize = ViewUtil.spToPx(getContext(), iconSize);
		icon.setSize(iconPixelSize);
		LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(iconPixelSize, iconPixelSize);
		iconLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Shaped default icons get a negative bottom margin that pulls the label up, e.g. padding
		// 48 gives -12 to -24.
		if (ItemIcons.isShapedDefault()) {
			iconLayoutParams.bottomMargin = deps.layout.interpolateInt(-padding / 4, -padding / 2);
		}
		icon.setLayoutParams(iconLayoutParams);
		label.setTextSize(textSize);
	}

	@Override
	public void setValue(BaseNode value) {
		// Compared by reference before super.setValue runs, so an equal but distinct node still
		// counts as a change.
		boolean modelChanged = this.currentValue != value;
		
		// Sizes are applied on every bind, even for the same node, so zoom changes reach rebound
		// cells.
		applySizes();
		super.setValue(value);
		if (!modelChanged) {
			return;
		}
		
		Drawable overlay = createThumbnail();
		icon.setOverlayDrawable(overlay);
		
		if (value == null) {
			label.setText(null);
			icon.setIcon(null, false);
		} else {
			// The label colour comes from EntryInfo using this cell's selected state.
			boolean selected = isItemSelected();
			EntryInfo display = new EntryInfo(context, value);
			label.setText(value.getName());
			label.setTextColor(display.getColor(selected));
			loadIcon(value);
		}
	}

	@Override
	void applyIcon(Drawable icon, boolean animate) {
		this.icon.setIconAnimated(icon, animate);
	}

	public boolean isSelectable() {
		return false;
	}

	/**
	 * The icon's screen rectangle, shrunk by the icon's inset on every side.
	 */
	@Override
	public void getEffectBounds(Rect bounds) {
		IntPair location = ViewUtil.getScreenLocation(icon);
		int inset = icon.getInset();
		bounds.set(location.first + inset, location.second + inset, location.first + icon.getWidth() - inset, location.second + icon.getHeight() - inset);
	}

	@Override
	void setIconView(Drawable icon, boolean animate) {
		this.icon.setIcon(icon, animate);
	}

	@Override
	int getIconSize() {
		return iconSize;
	}

	@Override
	boolean usesIconCorners() {
		return true;
	}
}
