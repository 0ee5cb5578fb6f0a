package items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Set;

import app.ui.util.Fonts;
import app.ui.util.IdSequence;
import app.ui.util.RoundedCorners;
import app.ui.util.ViewUtil;

import app.core3.IntPair;
import app.core3.ObjectUtils;
import app.drawable.DrawableUtil;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

/** Shows a menu with a set of items and sub-menus. */
@SuppressLint("ClickableViewAccessibility")
public class PopupMenuView extends LinearLayout
{
	private static class DividerView extends View
	{
		public DividerView(Context context)
		{
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Vertical dividers are always 1 px wide. They take height only under an EXACTLY spec,
			// so they add nothing to a row's wrapped height and stretch only when the row height
			// is fixed.
			int height = MeasureSpec.getSize(heightMeasureSpec);

			switch (MeasureSpec.getMode(heightMeasureSpec))
			{
				case MeasureSpec.UNSPECIFIED:
				case MeasureSpec.AT_MOST:
					height = 0;
					break;
				case MeasureSpec.EXACTLY:
					break;
			}

			setMeasuredDimension(1, height);
		}
	}

	/** Manages menu button states. */
	public interface MenuActiveListener
	{
		/** Called when a menu is opened and closed. */
		void onActiveChanged(boolean isActive);
	}

	/** Menu layout style. */
	public enum DisplayMode
	{
		ACTION_BAR,		// Buttons in a single row.
		COLUMN,			// Buttons stacked vertically on a list.
		GRID,			// Large buttons in a grid. Uses columnCount property.
		DIALOG			// Buttons in a single row in reverse order, aligned to the end.
	}


	/** A single menu item entry in the layout. */
	private class MenuItemView extends LinearLayout
	{
		private TextView label;
		private final boolean iconOnly;

		private MenuItemView(TitledItem item)
		{
			super(PopupMenuView.this.getContext());
			setFocusable(true);
			setTag(item);
			if (!item.isEnabled())
				setEnabled(false);

			int checkWidth = 0;
			boolean checked = false;

			if (item instanceof StatefulItem)
			{
				// The toggle indicator takes three quarters of the spacing, for example 22 px for
				// a spacing of 30.
				checkWidth = spacing * 3 / 4;
				checked = ((StatefulItem) item).isSelected();

				// Add empty view for toggle indicator
				ImageView indicator = new ImageView(appContext);
				LinearLayout.LayoutParams iconLayout = ViewUtil.linearLayoutParams(false, true);
				iconLayout.topMargin = iconLayout.bottomMargin = spacing;
				MarginLayoutParamsCompat.setMarginStart(iconLayout, spacing);
				indicator.setLayoutParams(iconLayout);
				indicator.setMinimumWidth(checkWidth);
				indicator.setBackground(DrawableUtil.copy(checked ? toggleOnIndicator : toggleOffIndicator, resources));
				addView(indicator);
			}

			Drawable icon = item.getIcon();
			iconOnly = (item.getTitle() == null && icon != null);
			// Icons are shown only when displayIcons is set, except for icon-only items, which
			// would otherwise be empty.
			if (!iconOnly && !displayIcons)
				icon = null;

			int hPadding, vPadding;
			LinearLayout.LayoutParams cellLayout;
			switch (displayMode)
			{
				case ACTION_BAR:
					hPadding = reducedHorizontalPadding ? spacing * 2 / 3 : spacing;
					vPadding = reducedVerticalPadding ? spacing / 2 : spacing;
					cellLayout = ViewUtil.linearLayoutParams(false, false);
					cellLayout.gravity = Gravity.CENTER_HORIZONTAL;
					break;
				case COLUMN:
				case GRID:
					hPadding = spacing;
					vPadding = 1;
					cellLayout = ViewUtil.linearLayoutParams(true, false);
					break;
				case DIALOG:
				default:
					hPadding = vPadding = smallSpacing * 2;
					cellLayout = ViewUtil.linearLayoutParams(false, false);
					cellLayout.gravity = Gravity.END;
					break;
			}

			View cell;
			boolean centered;
			if (iconOnly)
			{
				cell = createIconView(item, icon);
				centered = false;
			}
			else
			{
				cell = label = createLabelView(item, icon);
				centered = (label.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL;
			}

			// Add padding for checkable items if no icon is available
			int leftPadding = (item instanceof StatefulItem && icon == null ? spacing : 0) + Math.max(0, hPadding - checkWidth);
			// Centered labels and icon-only cells in stacked layouts get no left padding, so the
			// centering is not shifted.
			if (stackedLayout && (centered || iconOnly))
				leftPadding = 0;
			cell.setPadding(leftPadding, vPadding, stackedLayout ? 0 : hPadding, vPadding);

			cell.setLayoutParams(cellLayout);
			addView(cell);

			// Highlight buttons that are toggled on or selected
			setBackground(DrawableUtil.copy(checked && buttonToggleOnBackground != null ? buttonToggleOnBackground :
			(buttonSelectionBackground != null && isItemSelected(item) ? buttonSelectionBackground :
			buttonBackground), resources));

			// Use small margins in the row and column modes
			if (displayMode == DisplayMode.COLUMN || displayMode == DisplayMode.GRID)
				setPadding(smallSpacing / 2, 0, smallSpacing / 2, 0);
		}

		private View createIconView(TitledItem item, Drawable icon)
		{
			ImageView iconView = new ImageView(appContext);
			iconView.setImageDrawable(icon);
			if (stackedLayout)
			{
				// Wrap the icon in a frame with the minimum item height.
				FrameLayout frame = new FrameLayout(appContext);
				FrameLayout.LayoutParams innerLayout = ViewUtil.frameLayoutParams(false, false);
				innerLayout.gravity = Gravity.CENTER;
				iconView.setLayoutParams(innerLayout);
				frame.addView(iconView);
				frame.setMinimumHeight(menuItemHeight);
				return frame;
			}
			return iconView;
		}

		private TextView createLabelView(TitledItem item, Drawable icon)
		{
			// Padding between the label and its icon or toggle indicator
			int iconPadding = (displayMode == DisplayMode.ACTION_BAR ? 0 :
				ViewUtil.spToPx(appContext, reducedHorizontalPadding ? 3 : 5));

			TextView view = new TextView(appContext);
			if (stackedLayout)
			{
				view.setMinimumWidth(spacing * 16);
				view.setMinimumHeight(menuItemHeight);
			}
			view.setText(applyTextCapital(item.getTitle()));
			if (textStyle != 0)
				view.setTypeface(null, textStyle);
			// Disabled labels keep the color's RGB and AND its alpha with 0x4F. An opaque color
			// ends up with alpha 0x4F, about 31%.
			view.setTextColor(item.isEnabled() ? textColor : (textColor & 0x4FFFFFFF));

			if (item instanceof TypefaceItem)
			{
				TypefaceItem typefaceItem = (TypefaceItem) item;
				// A positive getIndent() value is used as the label size in sp. Otherwise the menu
				// text size applies.
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, (typefaceItem.getIndent() > 0 ?
					typefaceItem.getIndent() : textSize));
				if (typefaceItem.getTypeface() != null)
					view.setTypeface(typefaceItem.getTypeface());
			}
			else
			{
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}

			if (icon == null)
			{
				if (item instanceof StatefulItem)
				{
					view.setPadding(iconPadding, 0, 0, 0);
					view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				}
				else
				{
					view.setGravity(Gravity.CENTER);
				}
			}
			else
			{
				view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				if (item.getTitle() != null)
					view.setCompoundDrawablePadding(iconPadding);
			}
			setItemIcon(view, icon, item.isEnabled());
			return view;
		}

		/** Turns off multiline support for this item. */
		private void ellipsize()
		{
			if (label == null)
				return;
			label.setSingleLine();
			label.setEllipsize(TextUtils.TruncateAt.END);
		}

		/**
		 * When minWidth is set and smaller than the offered size, the spec size is replaced by
		 * minWidth with the mode kept, so an EXACTLY spec pins the item to that width. For
		 * example, 100 sp at scaled density 2 turns a 500 px spec into 200 px. Zero leaves the
		 * spec untouched.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Limit the width of the item.
			Context context = getContext();
			int minWidth = ViewUtil.spToPx(context, (stackedLayout || !iconOnly ? minItemWidth : minSubmenuWidth));
			int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
			if (minWidth > 0 && minWidth < maxWidth)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.getMode(widthMeasureSpec));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Describes the location at which the popup window should be placed. */
	private class PopupPlacement
	{
		private final IntPair anchorRect;
		private final int anchorWidth;
		private final int anchorHeight;
		private final int yOffset;
		private final int popupHeight;
		private final boolean above;
		private final IntPair parentRect;
		private final int panelHeight;

		private PopupPlacement()
		{
			// Use the designated window view, or the top-level view if it is not shown.
			View reference = (anchorView != null && anchorView.isShown() ? anchorView : getTopLevelView());
			anchorRect = ViewUtil.getWindowLocation(reference);
			anchorWidth = reference.getWidth();
			anchorHeight = reference.getHeight();
			// While the floating panel exists, its content height is used instead of this view's
			// height, since the items live in the panel then.
			panelHeight = (panelWindow == null ? PopupMenuView.this.getHeight() : panelWindow.getContentView().getHeight());

			// Place the window either above or below the menu, depending on where the menu sits in the window.
			parentRect = ViewUtil.getWindowLocation(PopupMenuView.this);
			int bottomSpace;
			if (openSubmenuOnSide)
			{
				above = true;
				yOffset = 0;
				bottomSpace = anchorRect.second + anchorHeight;
			}
			else if (parentRect.second - anchorRect.second >= anchorHeight * 6 / 10)
			{
				above = false;
				yOffset = anchorRect.second;
				popupHeight = (panelWindow == null ? parentRect.second - anchorRect.second :
					parentRect.second - anchorRect.second - panelHeight);
				// This branch returns early because popupHeight is final and is assigned here. Its
				// height is therefore not reduced by popupPadding, unlike the other two branches.
				return;
			}
			else
			{
				above = true;
				yOffset = (overlayPopups ? parentRect.second : parentRect.second + panelHeight);
				bottomSpace = anchorRect.second + anchorHeight - yOffset;
			}
			// Worked example: bottomSpace 800 with 16 px top and bottom popup padding gives a
			// popupHeight of 768.
			popupHeight = bottomSpace - popupPadding.top - popupPadding.bottom;
		}

		private void showAtAnchor(PopupWindow window)
		{
			// Display the popup window.
			if (openSubmenuOnSide)
			{
				// Side-aligned submenu.
				window.setWidth(anchorWidth - PopupMenuView.this.getLeft() -
					popupPadding.left - popupPadding.right);
				window.setHeight(popupHeight);
				window.showAtLocation(PopupMenuView.this, Gravity.START | Gravity.TOP,
					anchorRect.first + PopupMenuView.this.getLeft(), yOffset);
			}
			else
			{
				// Normal submenu
				window.setWidth(anchorWidth - popupPadding.left - popupPadding.right);
				window.setHeight(popupHeight);
				window.showAtLocation(PopupMenuView.this, Gravity.START | Gravity.TOP,
					anchorRect.first, yOffset);
			}
		}

		@Override
		public String toString()
		{
			return "PopupData: (" + anchorRect.first + "," + yOffset + "), [" + anchorWidth + "x" + popupHeight + "]";
		}
	}

	/** Header view showing an item's icon, title and subtitle. */
	private class HeaderView extends LinearLayout
	{
		public HeaderView(DescribedItem item)
		{
			super(PopupMenuView.this.getContext());
			// Children may draw outside the header's bounds.
			setClipToPadding(false);
			setClipChildren(false);

			// Read style information from the item.
			int primaryColor = textColor;
			int summaryColor = textColor;
			Typeface primaryFont = Typeface.DEFAULT;
			Typeface secondaryFont = null;
			int primarySize = 18;
			int summarySize = 13;
			// A nonzero getIconGravity() overrides the title color, and a nonzero getTextColor()
			// overrides the summary color. Positive getMaxLines() and getIconSize() override the
			// title and summary sizes in sp.
			if (item instanceof StyledItem)
			{
				StyledItem styledItem = (StyledItem) item;
				if (styledItem.getIconGravity() != 0)
					primaryColor = styledItem.getIconGravity();
				if (styledItem.getTextColor() != 0)
					summaryColor = styledItem.getTextColor();
				if (styledItem.getBoldTypeface() != null)
					primaryFont = styledItem.getBoldTypeface();
				if (styledItem.getTypeface() != null)
					secondaryFont = styledItem.getTypeface();
				if (styledItem.getMaxLines() > 0)
					primarySize = styledItem.getMaxLines();
				if (styledItem.getIconSize() > 0)
					summarySize = styledItem.getIconSize();
			}

			// Add an icon, if one exists.
			Drawable icon = item.getIcon();
			if (icon != null)
			{
				ImageView iconView = new ImageView(appContext);
				iconView.setImageDrawable(icon);
				iconView.setPadding(0, spacing * 2 / 3, 0, spacing * 2 / 3);
				LinearLayout.LayoutParams iconLayout = ViewUtil.linearLayoutParams(false, false);
				iconLayout.gravity = Gravity.CENTER_VERTICAL;
				iconLayout.rightMargin = spacing;
				iconView.setLayoutParams(iconLayout);
				addView(iconView);
			}

			// Initialize a status label if a summary is provided.
			CharSequence summary = item.getSubtitle();
			TextView mainLabel = new TextView(appContext);
			mainLabel.setText(item.getTitle());
			mainLabel.setEllipsize(TextUtils.TruncateAt.END);
			mainLabel.setSingleLine();
			mainLabel.setTextColor(primaryColor);
			mainLabel.setTextSize(primarySize);
			if (primaryFont != null)
				mainLabel.setTypeface(primaryFont);
			if (textShadowEnabled)
			{
				// With a spacing of 30, the shadow blur is 7.5 px and its offset 1.875 px.
				float blur = spacing / 4.0f;
				float offset = spacing / 16.0f;
				mainLabel.setShadowLayer(blur, offset, offset, Color.BLACK);
			}

			// Select layout parameters depending on whether the summary is present.
			LinearLayout.LayoutParams labelLayout = ViewUtil.linearLayoutParams(false, false);
			labelLayout.gravity = Gravity.CENTER_VERTICAL;
			if (summary == null)
			{
				mainLabel.setLayoutParams(labelLayout);
				addView(mainLabel);
			}
			else
			{
				TextView statusLabel = new TextView(appContext);
				statusLabel.setText(summary);
				statusLabel.setEllipsize(TextUtils.TruncateAt.END);
				statusLabel.setSingleLine();
				statusLabel.setTextColor(summaryColor);
				statusLabel.setTextSize(summarySize);
				if (secondaryFont != null)
					statusLabel.setTypeface(secondaryFont);

				LinearLayout labelLayoutView = new LinearLayout(appContext);
				labelLayoutView.setOrientation(VERTICAL);
				labelLayoutView.addView(mainLabel);
				labelLayoutView.addView(statusLabel);
				labelLayoutView.setLayoutParams(labelLayout);
				addView(labelLayoutView);
			}
		}
	}


	/** Mode for rendering the menu. */
	private DisplayMode displayMode = DisplayMode.GRID;

	/** Preferred column count. */
	private int columnCount = 3;

	/** Width limit of menu items in scaled pixels, or 0 for none. */
	private int minItemWidth = 0;

	/** Width limit of icon-only items in single-row layouts in scaled pixels, or 0 for none. */
	private int minSubmenuWidth = 0;

	/** Maximum width of the popup windows in layout pixels in portrait mode. */
	private int portraitWidth = 0;

	/** Maximum width of the popup windows in layout pixels in landscape mode. */
	private int landscapeWidth = 0;

	/** Minimum allowable menu item height in pixels. */
	private int menuItemHeight;

	private ItemGroup model;
	private final Resources resources;
	private MenuActiveListener menuListener;

	private final Handler handler;
	private PopupWindow panelWindow;
	private PopupWindow submenuWindow;
	private PopupMenuView parentMenu;
	private TitledItem openItem;
	private boolean stackedLayout;
	private boolean hiddenWhenClosed = false;

	/** Hidden items in this menu. */
	private Set<MenuEntry> hiddenItems;

	/** Selected items in this menu. */
	private Set<MenuEntry> checkedItems;

	/** The designated parent of this menu for anchor location and visibility. */
	private View anchorView;

	/** Rectangle with background paddings. */
	private final Rect paddingRect = new Rect();

	/** Rectangle with floating popup paddings. */
	private final Rect popupPadding = new Rect();

	/** Set to true to place pop-ups on top of darkened parent views. */
	private boolean overlayPopups = true;

	/** Initial total height of loaded menu in pixels. */
	private int menuHeight = 0;

	/** Display mode for the pop-up menus. */
	private DisplayMode popupDisplayMode = DisplayMode.GRID;

	/** Animation applied to open pop-up windows. */
	private int popupAnimation = 0;

	/** Separator size in pixels. */
	private int dividerSize = 0;

	/** Default spacing in pixels. */
	private final int spacing;

	/** Small spacing in pixels. */
	private final int smallSpacing;

	private final Context appContext;

	/** Set for screens narrower than 360 scaled pixels. */
	private final boolean compactDefault;

	/** Background drawables for buttons and headers. */
	private Drawable
		headerBackground, buttonSelectionBackground,
		childButtonSelectionBackground, buttonToggleOnBackground,
		childButtonToggleOnBackground, buttonBackground,
		childButtonBackground, popupBackgroundDrawable;

	/** Background drawables for toggle buttons. */
	private Drawable toggleOffIndicator, toggleOnIndicator;

	/** Icon size in pixels. */
	private int iconSize;

	/** Colors and styles used by popup windows. */
	private int popupBackgroundColor, dividerColor, popupTextStyle, popupTextColor;

	/** Popup window scaling sizes in sp units. */
	private float popupTextSize;

	/** Corner radius of the popup window. */
	private int popupCornerRadius = 0;

	/** Padding around the popup window in pixels. */
	private int popupEdgeInset = 0;

	/** Color used for section header text. */
	private int headerTextColor = 0;

	/** Main popup view properties. */
	private boolean reducedVerticalPadding, reducedHorizontalPadding, textShadowEnabled;
	private boolean displayIcons = true, textCapital = false, separatorEnabled = true;

	/** Color and style for menu item labels. */
	private int textColor = -1, textSelectionColor = 0;
	private int textStyle = 0;

	/** Menu item text size in sp units. */
	private float textSize = 15.0f;

	/** Index of the menu item that is highlighted by default when this menu is shown for the first time. */
	private int defaultMenuIndex = -1;

	/** Set to true to open submenus on the side of the selected item instead of top/bottom. */
	private boolean openSubmenuOnSide = false;

	/** Listener invoked when the user clicks outside the submenu. */
	private final OnClickListener outsideClickListener = this::dismissOnClick;

	/**
	 * Creates a baseline menu configuration.
	 **/
	public PopupMenuView(Context context)
	{
		super(context);
		this.appContext = getContext();
		this.resources = context.getResources();
		handler = new Handler();

		// Initialize scaled dimensions.
		spacing = ViewUtil.spToPx(context, 10);
		smallSpacing = ViewUtil.dpToPxInt(context, 10);
		// Icons are 16 dp scaled by 3/2, so 48 px at density 2.
		iconSize = ViewUtil.dpToPxInt(context, 16) * 3 / 2;
		// The minimum item height is 4.8 times the spacing, for example 96 px for a spacing of 20.
		menuItemHeight = spacing * 48 / 10;

		// Create a default empty model.
		model = new Section();

		// Reduce paddings for compact screens.
		setMinimumWidths(0, 0);
		setClipChildren(false);
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// scaledDensity includes the font scale, so larger text can make a screen compact. A 1080
		// px side gives 360 at scaledDensity 3, but about 327 at 3.3.
		int width = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.scaledDensity);
		compactDefault = (width < 360);
		reducedHorizontalPadding = compactDefault;
	}


	// Event Handling

	/**
	 * Invokes the item's click listener.
	 **/
	private void onItemClicked(TitledItem item, View view)
	{
		// If the selected item is already checked, don't close the menu.
		boolean alreadyChecked = (item instanceof CheckableItem && ((CheckableItem) item).isChecked());
		// A checked item keeps the menu open and is rebuilt below, so the click can change its
		// state or label in place.
		if (!alreadyChecked)
		{
			dismiss();
			if (parentMenu != null)
				parentMenu.dismiss();
		}

		// Update radio button and checkbox states if necessary.
		if (item instanceof StatefulItem)
		{
			StatefulItem statefulItem = (StatefulItem) item;
			// The group state is updated before the click listener runs, so the listener sees the
			// new selection. On long press the order is reversed and the update happens only for
			// enabled items.
			updateCheckedGroup(statefulItem);
		}

		// Invoke the click listener.
		if (item.isEnabled())
		{
			// The cast holds because this handler is only registered for ClickableItem entries
			// that have a listener.
			ClickableItem clickableItem = (ClickableItem) item;
			ClickableItem.ClickListener listener = clickableItem.getClickListener();
			if (listener != null)
				listener.onClick(clickableItem);
		}

		// The clicked item might changed its label.
		if (alreadyChecked || (item instanceof StatefulItem && parentMenu == null))
			rebuildItems();
	}

	/**
	 * Opens the item's submenu.
	 **/
	private void onSubmenuClicked(TitledItem item, View view)
	{
		showSubmenu(item);
	}

	/**
	 * Opens the item's custom view in a popup window.
	 **/
	private void onCustomItemClicked(TitledItem item, View view)
	{
		showSubmenu(item);
	}

	/**
	 * Invokes the item's activation listener.
	 **/
	private static void onContextMenuCreated(ActivatableItem.ActivationListener listener, TitledItem item,
		ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		listener.onActivate((ActivatableItem) item);
	}

	/**
	 * Invokes the item's context listener and toggles checkbox / radio buttons.
	 **/
	private boolean onItemLongClicked(TitledItem item, View view)
	{
		// If the selected item is already checked, don't close the menu.
		boolean alreadyChecked = (item instanceof CheckableItem && ((CheckableItem) item).isChecked());
		if (!alreadyChecked)
		{
			dismiss();
			if (parentMenu != null)
				parentMenu.dismiss();
		}

		if (item.isEnabled())
		{
			// The cast holds because this handler is only registered for ContextItem entries that
			// have a listener.
			ContextItem contextItem = (ContextItem) item;
			ContextItem.ContextListener listener = contextItem.getContextListener();
			if (listener != null)
				listener.onContextAction(contextItem);
			if (item instanceof StatefulItem)
				updateCheckedGroup((StatefulItem) item);
		}

		// The clicked item might changed its label.
		if (alreadyChecked)
			rebuildItems();
		// Returning true consumes the long press, so the platform does not also show a context
		// menu. An item with a context listener therefore never reaches the activation listener
		// registered for the context menu.
		return true;
	}


	// Public Properties

	/**
	 * Sets the menu padding and the insets of popup windows.
	 **/
	public void setCellMargins(Rect outerMargins, Rect innerMargins)
	{
		paddingRect.set(outerMargins);
		popupPadding.set(innerMargins);
		setPadding(outerMargins.left, outerMargins.top, outerMargins.right, outerMargins.bottom);
	}

	/**
	 * Specifies a custom Android drawable for buttons.
	 *
	 * @param drawable the normal button background
	 **/
	public void setButtonBackgroundDrawable(Drawable drawable)
	{
		buttonBackground = drawable;
	}

	/**
	 * Specifies a custom Android background for buttons.
	 *
	 * @param drawable the normal button background
	 **/
	public void setButtonBackgroundResource(Drawable drawable)
	{
		buttonBackground = drawable;
	}

	/**
	 * Specifies a custom Android background drawable for selected buttons.
	 *
	 * @param drawable the selected button background
	 **/
	public void setButtonSelectionBackgroundDrawable(Drawable drawable)
	{
		buttonSelectionBackground = drawable;
	}

	/**
	 * Specifies a custom Android background drawable for toggled-on buttons.
	 *
	 * @param drawable the toggled-on button background
	 **/
	public void setButtonToggleOnBackgroundDrawable(Drawable drawable)
	{
		buttonToggleOnBackground = drawable;
	}

	/**
	 * Specifies a custom Android background drawable for popup menu item buttons.
	 *
	 * @param drawable the popup button background
	 **/
	public void setChildButtonBackgroundDrawable(Drawable drawable)
	{
		childButtonBackground = drawable;
	}

	/**
	 * Specifies a custom Android background drawable for selected popup menu item buttons.
	 *
	 * @param drawable the selected button background
	 **/
	public void setChildButtonSelectionBackgroundDrawable(Drawable drawable)
	{
		childButtonSelectionBackground = drawable;
	}

	/**
	 * Specifies a custom Android background drawable for child toggled-on buttons.
	 *
	 * @param drawable the toggled-on button background
	 **/
	public void setChildButtonToggleOnBackgroundDrawable(Drawable drawable)
	{
		childButtonToggleOnBackground = drawable;
	}

	/**
	 * Sets the maximum number of columns shown in this menu.
	 **/
	public void setColumnCount(int columnCount)
	{
		// Rows are built in populateLayout, so the new count applies from the next rebuild.
		// invalidate() only redraws.
		this.columnCount = columnCount;
		invalidate();
	}

	/**
	 * Sets the menu item which is highlighted by default when the popup window is shown.
	 *
	 * @param menuIndex the item index or -1 for the last top-level menu item
	 **/
	public void setDefaultMenuIndex(int menuIndex)
	{
		defaultMenuIndex = menuIndex;
	}

	/**
	 * Set to true to display the icons for popup menu items.
	 **/
	public void setDisplayIcons(boolean value)
	{
		displayIcons = value;
	}

	/**
	 * Sets the top level menu display mode.
	 **/
	public void setDisplayMode(DisplayMode displayMode)
	{
		this.displayMode = displayMode;
	}

	/**
	 * Sets the color of the separators between menu items.
	 **/
	public void setDividerColor(int dividerColor)
	{
		this.dividerColor = dividerColor;
	}

	/**
	 * Sets the size of the separators between menu items.
	 **/
	public void setDividerSize(int dividerSize)
	{
		this.dividerSize = dividerSize;
	}

	/**
	 * Specifies a custom Android background drawable for section/row headers.
	 *
	 * @param drawable the header background
	 **/
	public void setHeaderBackgroundDrawable(Drawable drawable)
	{
		this.headerBackground = drawable;
	}

	/**
	 * Sets the color to use for section header labels.
	 **/
	public void setHeaderTextColor(int headerTextColor)
	{
		this.headerTextColor = headerTextColor;
	}

	/**
	 * Makes the menu hidden in order to reduce interruptions (e.g. accessing submenus activates the menu instead
	 * of immediately opening the popup window).
	 **/
	public void setHiddenWhenClosed(boolean hiddenWhenClosed)
	{
		this.hiddenWhenClosed = hiddenWhenClosed;
		// Enabling this closes any panel that is currently shown.
		if (hiddenWhenClosed)
			dismissPanel();
	}

	/**
	 * Sets the icon size for menu items.
	 **/
	public void setIconSize(int iconSize)
	{
		this.iconSize = iconSize;
	}

	/**
	 * Sets a minimum height for a menu item in the menu.
	 **/
	public void setMenuItemHeight(int menuItemHeight)
	{
		this.menuItemHeight = menuItemHeight;
	}

	/**
	 * Sets the menu to be displayed by this menu.
	 **/
	public void setModel(ItemGroup model)
	{
		this.model = model;
		rebuildItems();
	}

	/**
	 * Sets the callback invoked when menu buttons are pressed and the menu is dismissed.
	 *
	 * @param listener the menu active listener
	 **/
	public void setOnMenuActiveListener(MenuActiveListener listener)
	{
		menuListener = listener;
	}

	/**
	 * Set to true to open submenus beside the menu instead of above or below it.
	 **/
	public void setOpenSubmenuOnSide(boolean openSubmenuOnSide)
	{
		this.openSubmenuOnSide = openSubmenuOnSide;
	}

	/**
	 * Specifies whether pop-ups should cover the parent menu. By default, submenus cover the entire parent and
	 * overlap it if possible.
	 **/
	public void setOverlayPopups(boolean overlayPopups)
	{
		this.overlayPopups = overlayPopups;
	}

	/**
	 * Sets the popup window animation.
	 **/
	public void setPopupAnimation(int popupAnimation)
	{
		this.popupAnimation = popupAnimation;
	}

	/**
	 * Specifies the Android color value for popup windows in the menu.
	 **/
	public void setPopupBackgroundColor(int color)
	{
		this.popupBackgroundColor = color;
	}

	/**
	 * Specifies the Android background drawable for popup windows in the menu.
	 **/
	public void setPopupBackgroundDrawable(Drawable drawable)
	{
		this.popupBackgroundDrawable = drawable;
	}

	/**
	 * Sets the Android background for the entire popup view.
	 **/
	public void setPopupBackgroundResource(int resource)
	{
		setPopupBackgroundDrawable(resources.getDrawable(resource));
	}

	/**
	 * Sets the corner radius of popup windows.
	 **/
	public void setPopupCornerRadius(int popupCornerRadius)
	{
		this.popupCornerRadius = popupCornerRadius;
	}

	/**
	 * Sets the display mode of popup menus.
	 **/
	public void setPopupDisplayMode(DisplayMode displayMode)
	{
		popupDisplayMode = displayMode;
	}

	/**
	 * Sets the padding around popup windows.
	 **/
	public void setPopupEdgeInset(int popupEdgeInset)
	{
		this.popupEdgeInset = popupEdgeInset;
	}

	/**
	 * Sets the Android color value for menu item labels inside popup windows.
	 **/
	public void setPopupTextColor(int color)
	{
		this.popupTextColor = color;
	}

	/**
	 * Sets the text size for menu item labels inside popup windows.
	 **/
	public void setPopupTextSize(float size)
	{
		this.popupTextSize = size;
	}

	/**
	 * Specifies the Android text style for menu item labels inside popup windows.
	 **/
	public void setPopupTextStyle(int style)
	{
		this.popupTextStyle = style;
	}

	/**
	 * Specifies whether the menu should use horizontal padding on menu item labels.
	 **/
	public void setReducedHorizontalPadding(boolean reducedHorizontalPadding)
	{
		// Compact screens always keep reduced horizontal padding, whatever is passed here.
		this.reducedHorizontalPadding = reducedHorizontalPadding | compactDefault;
	}

	/**
	 * Specifies whether the menu should use vertical padding on menu item labels.
	 **/
	public void setReducedVerticalPadding(boolean reducedVerticalPadding)
	{
		this.reducedVerticalPadding = reducedVerticalPadding;
	}

	/**
	 * Set to false to suppress separators at the top level of the menu.
	 **/
	public void setSeparatorEnabled(boolean separatorEnabled)
	{
		this.separatorEnabled = separatorEnabled;
	}

	/**
	 * Specifies whether menu item text should be capitalized.
	 **/
	public void setTextCapital(boolean textCapital)
	{
		this.textCapital = textCapital;
	}

	/**
	 * Specifies the Android color value for menu item labels.
	 **/
	public void setTextColor(int color)
	{
		this.textColor = color;
	}

	/**
	 * Specifies the Android color value for selected menu item labels.
	 **/
	public void setTextSelectionColor(int color)
	{
		this.textSelectionColor = color;
	}

	/**
	 * Set to true to render a text shadow in this menu.
	 **/
	public void setTextShadowEnabled(boolean textShadowEnabled)
	{
		this.textShadowEnabled = textShadowEnabled;
	}

	/**
	 * Sets the text size for menu item labels.
	 **/
	public void setTextSize(float size)
	{
		this.textSize = size;
	}

	/**
	 * Specifies the Android text style for menu item labels.
	 **/
	public void setTextStyle(int style)
	{
		this.textStyle = style;
	}

	/**
	 * Specifies a custom drawable for the toggle indicator drawable when an entry is toggled off.
	 *
	 * @param drawable the toggle indicator drawable
	 **/
	public void setToggleIndicatorOffBackgroundDrawable(Drawable drawable)
	{
		toggleOffIndicator = drawable;
	}

	/**
	 * Specifies a custom resource for the toggle indicator drawable when an entry is toggled off.
	 *
	 * @param resource the toggle indicator drawable resource
	 **/
	public void setToggleIndicatorOffBackgroundResource(int resource)
	{
		setToggleIndicatorOffBackgroundDrawable(resources.getDrawable(resource));
	}

	/**
	 * Specifies a custom drawable for the toggle indicator drawable when an entry is toggled on.
	 *
	 * @param drawable the toggle indicator drawable
	 **/
	public void setToggleIndicatorOnBackgroundDrawable(Drawable drawable)
	{
		toggleOnIndicator = drawable;
	}

	/**
	 * Specifies a custom resource for the toggle indicator drawable when an item is toggled on.
	 *
	 * @param resource the toggle indicator drawable resource
	 **/
	public void setToggleIndicatorOnBackgroundResource(int resource)
	{
		setToggleIndicatorOnBackgroundDrawable(resources.getDrawable(resource));
	}

	/**
	 * Specifies a view group to use as a designated parent of this menu for anchoring and visibility.
	 *
	 * @param windowView the view to use as parent
	 **/
	public void setWindowView(View windowView)
	{
		this.anchorView = windowView;
	}


	// Other Public Methods

	/**
	 * Creates a label for a section header.
	 *
	 * @param context the context used to create the label
	 * @param title   the header title, or null
	 * @return the header label
	 **/
	public static TextView newHeaderView(Context context, CharSequence title)
	{
		TextView view = new TextView(context);
		// For 10 sp at scaled density 2, the padding is 20 px, the side padding 6 px and the top
		// padding 13 px.
		int padding = ViewUtil.spToPx(context, 10);
		int sidePadding = padding / 3;
		view.setPadding(sidePadding, padding * 2 / 3, sidePadding, 0);
		view.setGravity(Gravity.CENTER_VERTICAL);
		// A null title gives a small 5 sp gap instead of a heading.
		view.setTextSize(title == null ? 5.0f : 17.0f);
		view.setTypeface(Fonts.header);
		// The title is converted to a String before upper-casing, which drops any text styling.
		view.setText(title != null ? String.valueOf(title).toUpperCase() : title);
		return view;
	}

	/**
	 * Dismisses the pop-up window.
	 *
	 * @return true if a submenu was dismissed
	 **/
	public boolean dismiss()
	{
		// The listener is told the menu is inactive on every call, even when no submenu was open.
		if (menuListener != null)
			menuListener.onActiveChanged(false);
		if (hiddenWhenClosed)
			dismissPanel();
		// Returns whether a submenu window was actually closed.
		return closeSubmenu();
	}

	/**
	 * @return true while a submenu window is open
	 **/
	public boolean isMenuActive()
	{
		return submenuWindow != null;
	}

	public boolean isItemSelected(Item item)
	{
		return (this.checkedItems != null && checkedItems.contains(item));
	}

	public boolean isItemVisible(Item item)
	{
		if (!item.isVisible())
			return false;
		// An entry is visible only if its own flag allows it and it is not in hiddenItems. A null
		// set hides nothing.
		return (hiddenItems == null || !hiddenItems.contains(item));
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Draw the menu bar background.
		super.dispatchDraw(canvas);
		if (displayMode != DisplayMode.ACTION_BAR || buttonBackground == null)
			return;
		int width = getWidth();

		// Find total width of child buttons.
		int contentWidth = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
			contentWidth += getChildAt(i).getWidth();

		// Render button background if necessary.
		if (contentWidth < width)
		{
			// In ACTION_BAR mode, the strip right of the buttons is filled with the button
			// background. With width 1000 and two 300 px children, it draws from 600 to 1000. The
			// start is the sum of child widths, so it lines up only when children sit flush from
			// the left edge.
			buttonBackground.setBounds(contentWidth, 0, width, getHeight());
			buttonBackground.draw(canvas);
		}
	}

	public int getColumnCount()
	{
		return columnCount;
	}

	public DisplayMode getDisplayMode()
	{
		return displayMode;
	}

	/**
	 * Returns the model displayed by this menu.
	 **/
	public ItemGroup getModel()
	{
		return model;
	}

	public DisplayMode getPopupDisplayMode()
	{
		return popupDisplayMode;
	}

	/**
	 * Returns the number of columns in the widest row, limited by the column count.
	 **/
	public int getRenderedColumnCount()
	{
		if (model == null)
			return 0;
		int maxColumns = 0;
		int columns = 0;
		// Counts runs of entries between dividers and titles, and stops at columnCount. Entries A
		// B | C D E F with a count of 3 return 3 once F is reached.
		for (int i = 0, count = model.size(); i < count; i++)
		{
			Item item = model.getItem(i);
			if (item instanceof Divider || item instanceof TitleItem)
			{
				columns = 0;
				continue;
			}
			columns++;
			if (columns > columnCount)
				return columnCount;
			if (columns > maxColumns)
				maxColumns = columns;
		}
		return maxColumns;
	}

	/**
	 * Focuses this menu and opens its default item, showing the menu panel first if the menu is hidden.
	 **/
	public void focusAndShow()
	{
		// Focus the menu.
		requestFocus();
		// Nothing is opened for an empty model. openDefaultItem depends on this check.
		if (model == null || model.size() == 0)
			return;

		// Two posts are used: the panel is shown in one pass, and opening the default item is
		// posted again afterwards. This way placement reads the panel after it has been shown.
		if (hiddenWhenClosed)
		{
			// Open the menu before displaying the popup window.
			handler.post(this::showPanelDeferred);
		}
		else
		{
			postOpenDefaultItem();
		}
	}

	/**
	 * Displays an independent pop-up sub-menu.
	 **/
	public void showSubmenu(TitledItem item)
	{
		// The placement is captured before the current submenu is closed, so it reflects the
		// layout as the user saw it when clicking.
		PopupPlacement placement = new PopupPlacement();
		// Clicking the item whose submenu is already open closes it, so the same entry acts as a
		// toggle.
		if (openItem == item)
		{
			dismiss();
			return;
		}
		closeSubmenu();

		// Initialize a new popup menu.
		if (item instanceof ItemGroup)
			((ItemGroup) item).reset();
		if (menuListener != null)
			menuListener.onActiveChanged(true);
		openItem = item;
		setItemHighlighted(item, true);

		submenuWindow = new PopupWindow(appContext);
		submenuWindow.setAnimationStyle(popupAnimation);
		// A transparent background is set because PopupWindow on older platform versions only
		// handles outside touches and back presses when it has a background.
		submenuWindow.setBackgroundDrawable(new ColorDrawable(0));
		// The interceptor never consumes, so every touch still reaches the window's views. One of
		// those is the outside-click handler on the content frame.
		submenuWindow.setTouchInterceptor(PopupMenuView::ignoreTouch);
		submenuWindow.setOnDismissListener(this::dismiss);
		FrameLayout content = new FrameLayout(appContext);
		content.setClipToPadding(false);
		content.setPadding(popupEdgeInset, popupEdgeInset, popupEdgeInset, popupEdgeInset);
		// The frame fills the window, so a click on its inset area around the popup closes the
		// menu.
		content.setOnClickListener(outsideClickListener);

		// Find the parent menu item view
		LinearLayout parentView = findItemRow(item);
		int menuOffset = (parentView == null ? 0 : parentView.getLeft());
		int menuWidth = (parentView == null ? 0 : parentView.getWidth());

		int maxWidth = getWidth() - 2 * popupEdgeInset;
		int desiredWidth = ViewUtil.spToPx(appContext, (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeWidth : portraitWidth));
		// A zero or negative configured width means no limit, so the popup takes the full width
		// and cellWidth is 0. That forces xOffset to 0.
		int constrainedWidth = (desiredWidth <= 0 ? maxWidth : Math.min(maxWidth, desiredWidth));
		int cellWidth = maxWidth - constrainedWidth;

		// Places the popup along the free width in proportion to where the parent item sits. With
		// a 1000 px menu and a 20 px edge inset, maxWidth is 960. A 600 px popup leaves a
		// cellWidth of 360. A parent row at left 300 and width 320 gives 300 / 640 * 360 = 168.75,
		// which rounds to 169. If the row spans maxWidth, the division is 0/0 or x/0. NaN rounds
		// to 0 and infinity is caught by the clamp below.
		int xOffset = Math.round((float) menuOffset / (float) (maxWidth - menuWidth) * cellWidth);
		// Keeps the offset between 0 and the free width less the popup paddings, so the popup
		// never starts left of the content or runs past its right edge.
		xOffset = Math.max(0, Math.min(cellWidth - popupPadding.left - popupPadding.right, xOffset));

		// Create the popup container.
		LinearLayout popup = new LinearLayout(appContext);
		if (popupCornerRadius > 0)
			RoundedCorners.apply(popup, popupCornerRadius);
		FrameLayout.LayoutParams popupLayout = ViewUtil.frameLayoutParams(false, false);
		popupLayout.width = constrainedWidth;
		popupLayout.leftMargin = xOffset;
		if (openSubmenuOnSide)
		{
			popupLayout.topMargin = ViewUtil.getWindowLocation(this).second;
			popupLayout.leftMargin += this.getWidth();
		}
		popupLayout.gravity = (placement.above ? Gravity.TOP : Gravity.BOTTOM);
		popup.setLayoutParams(popupLayout);
		popup.setOrientation(VERTICAL);
		popup.setClipToPadding(false);

		// Raise the popup above the content.
		ViewCompat.setElevation(popup, smallSpacing / 2.0f);
		content.addView(popup);

		// Attach a custom view to the pop-up window.
		if (item instanceof ViewTitledItem)
		{
			View view = ((ViewTitledItem) item).getView();
			LayoutParams itemLayout = ViewUtil.linearLayoutParams(true, false);
			view.setLayoutParams(itemLayout);
			popup.addView(view);
		}
		else if (item instanceof ItemGroup)
		{
			// Wrap the submenu in a scroll view with fading edges.
			ScrollView scrollView = new ScrollView(appContext, null, 0);
			scrollView.setFadingEdgeLength(spacing);
			scrollView.setVerticalFadingEdgeEnabled(true);
			LayoutParams scrollLayout = ViewUtil.linearLayoutParams(true, false);
			scrollView.setLayoutParams(scrollLayout);
			popup.addView(scrollView);

			// Create the submenu using this menu's styles.
			PopupMenuView popupMenu = new PopupMenuView(appContext);
			popupMenu.setDividerColor(dividerColor);
			popupMenu.setDividerSize(dividerSize);
			// A popup text color of 0 means unset, so the submenu falls back to this menu's label
			// color. Likewise, text sizes of 1 or less and a text style of 0 leave the submenu
			// defaults.
			int defaultTextColor = (popupTextColor == 0 ? textColor : popupTextColor);
			popupMenu.setTextColor(defaultTextColor);
			popupMenu.setHeaderTextColor(headerTextColor);
			if (popupTextSize > 1)
				popupMenu.setTextSize(popupTextSize);
			if (popupTextStyle != 0)
				popupMenu.setTextStyle(popupTextStyle);
			popupMenu.setTextSelectionColor(textSelectionColor);
			popupMenu.setDisplayMode(popupDisplayMode);
			popupMenu.setPopupDisplayMode(popupDisplayMode);

			popupMenu.parentMenu = this;
			popupMenu.setHeaderBackgroundDrawable(headerBackground);
			// When a child background is not set, the submenu falls back to the matching top-level
			// button drawable.
			popupMenu.setButtonBackgroundDrawable(childButtonBackground == null ? buttonBackground : childButtonBackground);
			popupMenu.setButtonSelectionBackgroundDrawable(childButtonSelectionBackground == null ? buttonSelectionBackground : childButtonSelectionBackground);
			popupMenu.setButtonToggleOnBackgroundDrawable(childButtonToggleOnBackground == null ? buttonToggleOnBackground : childButtonToggleOnBackground);
			popupMenu.setToggleIndicatorOffBackgroundDrawable(toggleOffIndicator);
			popupMenu.setToggleIndicatorOnBackgroundDrawable(toggleOnIndicator);
			// The model is set last because setModel rebuilds the item views, and they pick up the
			// styles assigned above.
			popupMenu.setModel((ItemGroup) item);

			if (popupBackgroundDrawable != null)
				scrollView.setBackground(popupBackgroundDrawable);
			else if (popupBackgroundColor != 0)
				scrollView.setBackgroundColor(popupBackgroundColor);
			scrollView.addView(popupMenu);
		}

		// Make the pop-up window focusable.
		submenuWindow.setContentView(content);
		// Focusability is set before the window is shown, because PopupWindow applies it when
		// showing or updating.
		submenuWindow.setFocusable(true);

		// Show the pop-up window at the computed location.
		placement.showAtAnchor(submenuWindow);
		// Moves focus to the first item button in the new window, for keyboard and D-pad
		// navigation.
		requestFocusOnItem(content);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Open popups were placed using the old geometry, so they are closed on any resize.
		dismiss();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		if (visibility != View.VISIBLE)
			dismiss();
	}


	/**
	 * Sets the width limits of menu items and of icon-only items in single-row layouts.
	 **/
	public void setMinimumWidths(int minItemWidth, int minSubmenuWidth)
	{
		this.minItemWidth = minItemWidth;
		this.minSubmenuWidth = minSubmenuWidth;
		invalidate();
	}

	/**
	 * Sets the portrait and landscape maximum widths of submenu popup windows.
	 **/
	public void setMaxWidths(int portraitWidth, int landscapeWidth)
	{
		this.portraitWidth = portraitWidth;
		this.landscapeWidth = landscapeWidth;
	}


	// Internal Implementation Code

	/**
	 * Adds a horizontal separator between menu rows.
	 **/
	private void addDivider(LinearLayout container)
	{
		// No divider is placed before the first row. A size of 0 or a color of 0 disables
		// dividers.
		if (dividerSize <= 0 || dividerColor == 0 || container.getChildCount() == 0)
			return;
		View view = new View(getContext());
		view.setBackgroundColor(dividerColor);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerSize));
		container.addView(view);
	}

	/**
	 * Closes the popup window for a submenu.
	 *
	 * @return true if a popup window was dismissed
	 **/
	private boolean closeSubmenu()
	{
		// Remove the submenu.
		if (openItem != null)
		{
			// The window's dismiss listener calls back into dismiss(), which re-enters here before
			// submenuWindow is cleared. openItem is cleared first, so the highlight is reset once.
			setItemHighlighted(openItem, false);
			openItem = null;
		}
		if (submenuWindow != null)
		{
			submenuWindow.dismiss();
			submenuWindow = null;
			return true;
		}
		return false;
	}

	/**
	 * Removes the open panel, if any.
	 **/
	private void dismissPanel()
	{
		if (panelWindow == null)
			return;
		panelWindow.dismiss();
		panelWindow = null;
	}

	/**
	 * Adds a new row to the menu container.
	 *
	 * @param container the container that receives the row
	 * @return the inserted row
	 **/
	private LinearLayout addRow(LinearLayout container)
	{
		addDivider(container);
		LinearLayout row = new LinearLayout(getContext());
		row.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
		container.addView(row);
		return row;
	}

	/**
	 * Returns the display layout item for a row.
	 *
	 * @param item the item that was used to build the row
	 * @return the row, or null
	 **/
	private LinearLayout findItemRow(Item item)
	{
		// While the panel exists, the item views live in its content rather than in this view, so
		// the lookup searches there. Item views are tagged with their item in the MenuItemView
		// constructor.
		View view = (panelWindow == null ? this.findViewWithTag(item) : panelWindow.getContentView().findViewWithTag(item));
		return (view instanceof LinearLayout ? (LinearLayout) view : null);
	}

	/**
	 * Requests focus on the first MenuItemView inside the view hierarchy.
	 *
	 * @param root the parent view
	 * @return true if an item received the focus
	 **/
	private boolean requestFocusOnItem(View root)
	{
		// Depth-first search: the first MenuItemView found in child order receives focus.
		if (root instanceof MenuItemView)
		{
			root.requestFocus();
			return true;
		}
		if (!(root instanceof ViewGroup))
			return false;
		ViewGroup container = (ViewGroup) root;
		for (int i = 0, count = container.getChildCount(); i < count; i++)
		{
			View child = container.getChildAt(i);
			boolean result = requestFocusOnItem(child);
			if (result)
				return true;
		}
		return false;
	}

	/**
	 * Returns the first label of the menu.
	 *
	 * @param menuRow the menu row
	 * @return the menu title, or null
	 **/
	private TextView findTitleView(LinearLayout menuRow)
	{
		for (int i = 0, count = menuRow.getChildCount(); i < count; i++)
		{
			View child = menuRow.getChildAt(i);
			if (child instanceof TextView)
				return (TextView) child;
		}
		return null;
	}

	/**
	 * Converts a string to upper case if the capitalization setting is enabled.
	 *
	 * @param title the string to capitalize
	 * @return the updated string
	 **/
	private CharSequence applyTextCapital(CharSequence title)
	{
		if (title == null)
			return null;
		return (textCapital ? String.valueOf(title).toUpperCase() : title);
	}

	/**
	 * Dismisses the menu when the user clicks outside the submenu.
	 *
	 * @param view the parent view
	 **/
	private void dismissOnClick(View view)
	{
		dismiss();
	}

	/**
	 * Shows a panel and schedules the submenu to be shown.
	 **/
	private void showPanelDeferred()
	{
		showPanel();
		postOpenDefaultItem();
	}

	/**
	 * Opens the default item, or else the last submenu or titled item.
	 **/
	private void openDefaultItem()
	{
		// Open the default item if one is provided.
		if (model == null)
			return;
		int itemCount = model.size();
		// This expects a non-empty model, which focusAndShow checks before posting. Any negative
		// defaultMenuIndex selects the last entry, for example index 4 of 5. An index at or beyond
		// the size falls through to the searches below.
		int index = (defaultMenuIndex < 0 ? model.size() - 1 : defaultMenuIndex);
		if (index < itemCount)
		{
			Item defaultItem = model.getItem(index);
			if (defaultItem instanceof TitledItem)
			{
				showSubmenu((TitledItem) defaultItem);
				return;
			}
		}

		// Otherwise, open the last item with an eligible menu.
		for (int i = itemCount - 1; i >= 0; i--)
		{
			if (model.getItem(i) instanceof ItemGroup)
			{
				showSubmenu((ItemGroup) model.getItem(i));
				return;
			}
		}

		// If no submenus exist, show the last titled item.
		for (int i = itemCount - 1; i >= 0; i--)
		{
			if (model.getItem(i) instanceof TitledItem)
			{
				showSubmenu((TitledItem) model.getItem(i));
				return;
			}
		}
	}

	/**
	 * Touch interceptor for submenu windows that never consumes the event.
	 *
	 * @param view the touched view
	 * @param ev   the motion event
	 * @return always false
	 **/
	private static boolean ignoreTouch(View view, MotionEvent ev)
	{
		return false;
	}

	/**
	 * Returns the outermost view in this view's parent chain.
	 **/
	private View getTopLevelView()
	{
		View view = this;
		while (true)
		{
			ViewParent parent = view.getParent();
			// The chain ends when the parent is not a View, which is the window's root.
			if (!(parent instanceof View))
				return view;
			view = (View) parent;
		}
	}


	/**
	 * Creates the overlay window that holds the root menu, if it does not exist yet.
	 **/
	private void showPanel()
	{
		// Initialize a new floating panel.
		if (panelWindow != null)
			return;
		panelWindow = new PopupWindow(appContext);
		panelWindow.setClippingEnabled(true);
		panelWindow.setBackgroundDrawable(getBackground());
		panelWindow.setAnimationStyle(0);

		// Add the menu to the panel.
		LinearLayout container = new LinearLayout(appContext);
		container.setOrientation(VERTICAL);
		populateLayout(container);
		int width = getWidth();
		panelWindow.setWidth(width);

		// Measure the menu to size the panel.
		container.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		menuHeight = container.getMeasuredHeight();
		panelWindow.setHeight(menuHeight);
		panelWindow.setContentView(container);
		// The panel is shown below this view and uses this view's own background.
		panelWindow.showAsDropDown(this);
	}

	/**
	 * Populates a container with the view hierarchy representing the menu.
	 **/
	private void populateLayout(LinearLayout container)
	{
		// Focus is captured before removeAllViews, because removal loses it. It is restored only
		// if the same view object is still shown afterwards.
		View focusedView = findFocus();
		container.removeAllViews();
		if (model == null)
			return;
		int itemCount = model.size();

		// Initialize a stacked layout in list mode.
		switch (displayMode)
		{
			case COLUMN:
				stackedLayout = true;
				break;
			case DIALOG:
			case ACTION_BAR:
				stackedLayout = false;
				break;
			case GRID:
			default:
				stackedLayout = true;
				break;
		}
		if (displayMode == DisplayMode.ACTION_BAR)
		{
			int padding = (reducedVerticalPadding ? spacing / 2 : spacing);
			setMinimumHeight(padding * 2 + iconSize);
		}
		// COLUMN always uses one item per row. Other modes use a positive getSelectedIndex() from
		// the model, or columnCount when that is 0 or less.
		int rowLength = (displayMode == DisplayMode.COLUMN ? 1 :
			(model.getSelectedIndex() > 0 ? model.getSelectedIndex() :
			columnCount));

		// Stream buttons into rows in grid or column mode (start a new row after divider).
		if (stackedLayout)
		{
			setOrientation(VERTICAL);
			LinearLayout currentRow = null;
			boolean newRow = false;
			int childCount = 0;
			int itemIndex = 0;
			for (int i = 0; i < itemCount; i++)
			{
				Item item = model.getItem(i);
				if (!isItemVisible(item))
					continue;
				if (item instanceof Spacer)
				{
					// Begin a new row.
					newRow = true;
				}
				else if (item instanceof Divider)
				{
					newRow = false;
					// Clearing the row makes the next item call addRow, which inserts a horizontal
					// divider first. A divider with nothing in the open row is ignored.
					if (currentRow != null && childCount > 0)
						currentRow = null; // add divider before next child
				}
				else if (item instanceof TitleItem)
				{
					newRow = false;
					currentRow = addRow(container);
					TextView headerView = newHeaderView(appContext, ((TitleItem) item).getTitle());
					headerView.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
					headerView.setBackground(headerBackground);
					headerView.setTextColor(headerTextColor == 0 ? textColor : headerTextColor);
					headerView.setPadding(smallSpacing, 0, smallSpacing, 0);
					currentRow.addView(headerView);
					// Clearing the row after a header puts the next item on a fresh row below it.
					currentRow = null;
				}
				else if (item instanceof CustomViewItem)
				{
					if (currentRow == null || childCount >= rowLength)
					{
						currentRow = addRow(container);
						childCount = 0;
					}
					newRow = false;

					// Add a vertical divider if this is not the first column.
					if (dividerSize > 0 && dividerColor != 0 && currentRow.getChildCount() > 0)
					{
						View dividerView = new DividerView(appContext);
						dividerView.setBackgroundColor(dividerColor);
						dividerView.setLayoutParams(ViewUtil.linearLayoutParams(false, true));
						currentRow.addView(dividerView);
					}

					View itemView = ((CustomViewItem) item).getView();
					// A View can have only one parent, so the same custom view is detached before
					// being reused on each rebuild. Otherwise addView throws
					// IllegalStateException.
					if (itemView.getParent() != null)
						((ViewGroup) itemView.getParent()).removeView(itemView);
					itemView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
					// Custom views take weight 1 and share the row width equally with the other
					// cells.
					currentRow.addView(itemView);
					childCount++;
				}
				else if (item instanceof TitledItem)
				{
					// Wrap into new line if necessary.
					if (currentRow == null || newRow || childCount >= rowLength)
					{
						currentRow = addRow(container);
						childCount = 0;
					}
					newRow = false;

					// Add a vertical divider if this is not the first column.
					if (dividerSize > 0 && dividerColor != 0 && currentRow.getChildCount() > 0)
					{
						View dividerView = new DividerView(appContext);
						dividerView.setBackgroundColor(dividerColor);
						dividerView.setLayoutParams(ViewUtil.linearLayoutParams(false, true));
						currentRow.addView(dividerView);
					}

					// Add the menu item.
					LinearLayout.LayoutParams itemLayout;
					MenuItemView itemView = createItemView((TitledItem) item);
					// rebuildItems restores focus by view id, so the id must come out the same for
					// the same position on every rebuild. itemIndex counts only titled items, so
					// custom views, headers and dividers do not shift it.
					itemView.setId(IdSequence.offsetByModulo(14286848, 4096, itemIndex));
					itemLayout = ViewUtil.linearLayoutParamsWeighted(true, true, 1);
					itemView.setLayoutParams(itemLayout);
					currentRow.addView(itemView);
					childCount++;
					itemIndex++;
				}
				else
				{
					newRow = false;
				}
			}
		}
		else
		{
			// Add items for a single-row menu. Dialog mode lists the items in reverse order.
			container.setOrientation(HORIZONTAL);
			for (int i = 0; i < itemCount; i++)
			{
				// DIALOG takes entries from the end. With 3 entries, i = 0, 1, 2 reads indices 2,
				// 1, 0.
				Item item = (displayMode == DisplayMode.DIALOG ? model.getItem(itemCount - i - 1) : model.getItem(i));
				if (!isItemVisible(item))
					continue;

				View itemView;
				// An entry matching several of these types takes the first branch that matches, so
				// the order of the checks sets precedence.
				if (item instanceof Divider)
				{
					if (!separatorEnabled)
						continue;
					itemView = new View(getContext());
					// A Divider in a single row becomes an invisible 1 px view with weight 1. It
					// absorbs the spare width, pushing the following entries to the far end.
					itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 1.0f));
				}
				else if (item instanceof DescribedItem)
				{
					DescribedItem describedItem = (DescribedItem) item;
					HeaderView view = new HeaderView(describedItem);
					LinearLayout.LayoutParams itemLayout = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
					itemLayout.leftMargin = itemLayout.rightMargin = spacing;
					itemLayout.gravity = Gravity.CENTER_VERTICAL;
					view.setLayoutParams(itemLayout);
					container.addView(view);
					continue;
				}
				else if (item instanceof ViewItem)
				{
					ViewItem viewItem = (ViewItem) item;
					itemView = viewItem.getView();
					if (itemView.getParent() != null)
						((ViewGroup) itemView.getParent()).removeView(itemView);

					// Use weight if the item is dismissable.
					boolean dismissable = viewItem.isDismissable();
					LinearLayout.LayoutParams itemLayout = ViewUtil.linearLayoutParamsWeighted(dismissable, viewItem.isPressed(), (dismissable ? 1 : 0));
					itemLayout.gravity = Gravity.CENTER_VERTICAL;
					itemView.setLayoutParams(itemLayout);
					container.addView(itemView);
					continue;
				}
				else if (item instanceof TitledItem)
				{
					MenuItemView view = createItemView((TitledItem) item);
					view.ellipsize();
					LinearLayout.LayoutParams itemLayout = ViewUtil.linearLayoutParams(false, false);
					itemLayout.gravity = Gravity.CENTER_VERTICAL;
					itemView = view;
					itemView.setLayoutParams(itemLayout);
				}
				else
				{
					continue;
				}
				container.addView(itemView);
			}
		}

		// Return focus to the focused child, if necessary.
		if (focusedView != null && focusedView.isShown())
			focusedView.requestFocus();
	}

	/**
	 * Creates a view for a menu item.
	 *
	 * @param item the item for the view
	 * @return the button that represents the item
	 **/
	private MenuItemView createItemView(TitledItem item)
	{
		MenuItemView itemView = new MenuItemView(item);
		LinearLayout.LayoutParams itemLayout = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
		itemView.setLayoutParams(itemLayout);

		// Register click listeners.
		if (item instanceof ClickableItem && ((ClickableItem) item).getClickListener() != null)
			itemView.setOnClickListener(v -> onItemClicked(item, v));
		else if (item instanceof ItemGroup)
			itemView.setOnClickListener(v -> onSubmenuClicked(item, v));
		else if (item instanceof ViewTitledItem)
			itemView.setOnClickListener(v -> onCustomItemClicked(item, v));
		if (item instanceof ActivatableItem)
		{
			ActivatableItem.ActivationListener listener = ((ActivatableItem) item).getActivationListener();
			if (listener != null)
				itemView.setOnCreateContextMenuListener((m, v, i) -> onContextMenuCreated(listener, item, m, v, i));
		}
		TitledItem finalItem = item;
		if (finalItem instanceof ContextItem && ((ContextItem) item).getContextListener() != null)
			itemView.setOnLongClickListener(v -> onItemLongClicked(finalItem, v));
		return itemView;
	}

	private void postOpenDefaultItem()
	{
		handler.post(this::openDefaultItem);
	}

	/**
	 * Updates a group of checkable icons to mark a single button as checked.
	 *
	 * @param statefulItem the item to toggle
	 **/
	private void updateCheckedGroup(StatefulItem statefulItem)
	{
		if (model == null)
			return;
		String groupKey = statefulItem.getTag();

		// If a group key is not provided, just flip the button.
		if (groupKey == null)
		{
			statefulItem.setSelected(!statefulItem.isSelected());
			return;
		}

		// Otherwise, check the item and uncheck the other menu items.
		if (statefulItem.isSelected())
			return;
		// Only entries directly in this menu's model are scanned, and entries for which
		// ObjectUtils.objectsEqual(groupKey, tag) holds are deselected.
		for (int i = 0, count = model.size(); i < count; i++)
		{
			Item menuItem = model.getItem(i);
			if (!(menuItem instanceof StatefulItem) || menuItem == statefulItem)
				continue;
			StatefulItem otherItem = (StatefulItem) menuItem;
			boolean itemInGroup = ObjectUtils.objectsEqual(groupKey, otherItem.getTag());
			if (itemInGroup && otherItem.isSelected())
				otherItem.setSelected(false);
		}
		statefulItem.setSelected(true);
	}

	/**
	 * Sets the icon shown at the start of a label.
	 *
	 * @param view    the view to update
	 * @param icon    the new menu icon
	 * @param enabled whether the item is enabled
	 **/
	private void setItemIcon(TextView view, Drawable icon, boolean enabled)
	{
		view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	/**
	 * Highlights the button of a menu item, or restores its normal look.
	 *
	 * @param item      the menu item
	 * @param highlight true to highlight the button
	 **/
	public void setItemHighlighted(TitledItem item, boolean highlight)
	{
		// Find the button and its label.
		LinearLayout itemView = findItemRow(item);
		if (itemView == null)
			return;
		TextView titleView = findTitleView(itemView);

		if (highlight)
		{
			// Update the text and icon.
			if (item instanceof DetailItem)
			{
				DetailItem iconItem = (DetailItem) item;
				if (titleView != null)
				{
					// While highlighted, a DetailItem shows its summary and detail icon in place
					// of the title and icon. The branch below puts the title and icon back.
					if (iconItem.getSummary() != null)
						titleView.setText(applyTextCapital(iconItem.getSummary()));
					if (iconItem.getDetailIcon() != null)
						setItemIcon(titleView, iconItem.getDetailIcon(), item.isEnabled());
				}
			}

			// Set the text color.
			if (textSelectionColor != 0 && titleView != null)
				titleView.setTextColor(textSelectionColor);
			// Without a selection background, only the label changes and the button background
			// stays as it is.
			if (buttonSelectionBackground == null)
				return;
			itemView.setBackground(buttonSelectionBackground);
		}
		else
		{
			// Restore the original text and icon.
			if (titleView != null)
			{
				titleView.setText(applyTextCapital(item.getTitle()));
				titleView.setTextColor(textColor);
				// The icon is restored under the same rule as in the MenuItemView constructor:
				// only with displayIcons set or for icon-only items.
				if (displayIcons || item.getTitle() == null)
					setItemIcon(titleView, item.getIcon(), item.isEnabled());
			}
			itemView.setBackground(DrawableUtil.copy(buttonBackground, resources));
		}
	}

	/**
	 * Rebuilds the content of this menu.
	 **/
	public void rebuildItems()
	{
		// Save the current focus state.
		View focusedView = findFocus();
		// -1 matches View.NO_ID, so a focused view without an id is not restored.
		int focusedId = (focusedView == null ? -1 : focusedView.getId());

		// When hidden while closed, the items belong in the panel, so this view is left empty.
		if (hiddenWhenClosed)
			removeAllViews();
		else
			populateLayout(this);

		// Restore the focused view.
		if (focusedId != -1)
		{
			View view = findViewById(focusedId);
			if (view != null)
				view.requestFocus();
		}
	}
}
