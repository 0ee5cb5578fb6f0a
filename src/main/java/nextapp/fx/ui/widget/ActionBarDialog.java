/*
 * Builds a themed dialog whose vertical main layout stacks an action-bar row, a description area
 * that stays hidden until given content, an optional content view and a bottom menu. The action
 * bar's model is rebuilt from the title, any contributed items and an optional close item whenever
 * the header or the contributions change. Content views are inserted at a child index recorded
 * during construction, so they always sit between the description and the bottom menu. Requested
 * width, height or maximizing are applied to the window only in onStart, so they take effect on
 * the next start after being set.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.res.Styles;
import app.res.Strings;
import app.popup.PopupMenuFactory;
import app.core2.Preferences;
import app.text.SpanText;
import app.ui.layout.ThemeBuilder;
import app.ui.util.Fonts;
import app.ui.util.KeyboardUtil;
import app.ui.util.ViewUtil;

import items.BasicItem;
import items.ItemGroup;
import items.MenuEntry;
import items.PopupMenuView;
import items.Section;
import items.TextStyledItem;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.Theme;

public class ActionBarDialog extends DismissableDialog {
    /**
     * Extra action-bar items, placed after the title in reverse of their order in the group.
     */
    private ItemGroup actionBarContributionModel;
    /**
     * Created on the first rebuild that needs it and reused by later rebuilds.
     */
    private MenuEntry closeActionModel;

    /**
     * The view currently inserted at contentLayoutIndex; it is removed when another content view
     * replaces it.
     */
    private View contentLayout;
    /**
     * Created lazily by getDefaultContentLayout inside a ScrollView.
     */
    private LinearLayout defaultContentLayout;
    private CharSequence titleText;
    /**
     * Pixel sizes for the window; -1 or any value of zero or less leaves that dimension unchanged
     * in onStart.
     */
    private int height = -1;
    private int width = -1;

    /**
     * When true, onStart fills the window in both directions and ignores width and height.
     */
    private boolean maximized = false;

    private final DialogType type;
    public final ThemeBuilder ui;
    public final Preferences settings;
    protected final boolean backgroundLight;
    protected final boolean actionBarBackgroundLight;

    private final LinearLayout mainLayout;
    private final PopupMenuView actionBarMenu;
    private final LinearLayout descriptionLayout;
    /**
     * Child index in mainLayout for the content view; it is 2 because only the action-bar row and
     * the description area precede it.
     */
    private final int contentLayoutIndex;
    private final PopupMenuView menu;

    public ActionBarDialog(Context context, DialogType type) {
        // The style resource is chosen from the theme's light flag, because it must be passed to
        // the superclass constructor before any field is set.
        super(context, (ThemeBuilder.from(context).palette.getFlag(Theme.ThemeFlag.light) ? Styles.dialog_light : Styles.dialog_dark));
        this.type = type;
        this.ui = ThemeBuilder.from(context);
        settings = ui.settings;
        backgroundLight = ui.palette.getFlag(Theme.ThemeFlag.light);
        actionBarBackgroundLight = ui.palette.getFlag(Theme.ThemeFlag.actionBarBackgroundLight);

        PopupMenuFactory popupFactory = new PopupMenuFactory(context, ui);

        setCanceledOnTouchOutside(type.cancelOnTouchOutside);

        mainLayout = new LinearLayout(context);
        // Background is the window colour with a strip of the action-bar colour, ui.baseSize
        // pixels tall, along its top edge.
        mainLayout.setBackground(new BarBackgroundDrawable(ui.windowBackgroundColor(), ui.actionBarColor(context.getResources(), false), ui.baseSize));
        mainLayout.setMinimumWidth(ViewUtil.spToPx(context, 300));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout actionBarRow = new LinearLayout(context);
        actionBarRow.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        mainLayout.addView(actionBarRow);

        actionBarMenu = popupFactory.createMenu(PopupMenuFactory.PopupStyle.ACTIVITY_PULLDOWN, mainLayout);
        actionBarMenu.setReducedVerticalPadding(true);
        actionBarMenu.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        actionBarRow.addView(actionBarMenu);

        descriptionLayout = new LinearLayout(context);
        // Hidden until setDescription supplies text or a view.
        descriptionLayout.setVisibility(View.GONE);
        descriptionLayout.setPadding(ui.spacing, ui.spacing / 2, ui.spacing, ui.spacing / 2);
        mainLayout.addView(descriptionLayout);

        // Recorded after the action-bar row and description area are added and before the bottom
        // menu, so later content lands between them.
        contentLayoutIndex = mainLayout.getChildCount();

        menu = popupFactory.createMenu(type.style, mainLayout);
        // A DIALOG-style menu is wrapped in a full-width frame and aligned to the end with
        // half-baseSize side margins; other styles stretch the menu across the full width.
        if (type.style == PopupMenuFactory.PopupStyle.DIALOG) {
            FrameLayout dialogMenuFrame = new FrameLayout(context);
            LinearLayout.LayoutParams menuFrameLayoutParams = ViewUtil.linearLayoutParams(true, false);
            dialogMenuFrame.setLayoutParams(menuFrameLayoutParams);
            FrameLayout.LayoutParams menuLayoutParams = ViewUtil.frameLayoutParams(false, false);
            menuLayoutParams.setMargins(ui.baseSize / 2, 0, ui.baseSize / 2, 0);
            menuLayoutParams.gravity = Gravity.END;
            menu.setLayoutParams(menuLayoutParams);
            dialogMenuFrame.addView(menu);
            mainLayout.addView(dialogMenuFrame);
        } else {
            LinearLayout.LayoutParams menuLayoutParams = ViewUtil.linearLayoutParams(true, false);
            menu.setLayoutParams(menuLayoutParams);
            mainLayout.addView(menu);
        }

        setContentView(mainLayout);

        // At this point titleText is still null, so the title item is built with null text.
        buildMenuModel();
    }

    /**
     * Rebuilds the action-bar model from scratch: the title item, then the contributions in
     * reverse order, then the close item when the dialog type asks for it. For example
     * contributions [A, B, C] with a close button give title, C, B, A, close.
     */
    private void buildMenuModel() {
        Section model = new Section();

        model.addItem(new TextStyledItem(titleText == null ? null : SpanText.capitalWords(titleText)));

        if (actionBarContributionModel != null) {
            for (int i = actionBarContributionModel.size() - 1; i >= 0; i--) {
                model.addItem(actionBarContributionModel.getItem(i));
            }
        }

        if (type.showClose) {
            if (closeActionModel == null) {
                // The close item's action cancels the dialog.
                closeActionModel = new BasicItem(null, ActionIcons.getIconAlt(getContext().getResources(),
                        "action_x", ui.actionBarLight), v -> ActionBarDialog.this.cancel());
            }
            model.addItem(closeActionModel);
        }

        actionBarMenu.setModel(model);
    }

    public void addLabeledView(int labelId, View view) {
        addLabeledView(getContext().getResources().getString(labelId), view);
    }

    /**
     * Appends a prompt-styled label with a top margin of ui.spacing, then the view, to the default
     * content layout, creating that layout with padding if it does not exist yet.
     */
    public void addLabeledView(CharSequence label, View view) {
        TextView text = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, label);
        LinearLayout.LayoutParams textLayoutParams = ViewUtil.linearLayoutParamsTopMargin(true, ui.spacing);
        text.setLayoutParams(textLayoutParams);
        getDefaultContentLayout().addView(text);
        getDefaultContentLayout().addView(view);
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before DismissableDialog decides whether to dismiss now or defer.
        KeyboardUtil.hideKeyboard(getContext(), mainLayout);
        super.dismiss();
    }

    @Override
    protected View getContentView() {
        return mainLayout;
    }

    public LinearLayout getDefaultContentLayout() {
        return getDefaultContentLayout(true);
    }

    /**
     * The padded flag only matters on the first call; later calls return the existing layout
     * unchanged. Creating the layout installs its ScrollView through setContentLayout, which
     * replaces any content view set earlier.
     */
    public LinearLayout getDefaultContentLayout(boolean padded) {
        if (defaultContentLayout == null) {
            Context context = getContext();

            ScrollView scrollView = new ScrollView(context);
            scrollView.setVerticalFadingEdgeEnabled(true);

            defaultContentLayout = new LinearLayout(context);
            if (padded) {
                defaultContentLayout.setPadding(ui.spacing, ui.spacing / 2, ui.spacing, ui.spacing / 2);
            }
            defaultContentLayout.setOrientation(LinearLayout.VERTICAL);
            // Disabling clipping lets children draw into the padding and beyond their own bounds.
            defaultContentLayout.setClipToPadding(false);
            defaultContentLayout.setClipChildren(false);

            scrollView.addView(defaultContentLayout);

            setContentLayout(scrollView);
        }
        return defaultContentLayout;
    }

    public final boolean isActionBarBackgroundLight() {
        return actionBarBackgroundLight;
    }

    public final boolean isBackgroundLight() {
        return backgroundLight;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The window is touched only when maximizing or a positive size was requested.
        if (maximized || (width > 0) || (height > 0)) {
            Window win = getWindow();
            if (win == null) {
                return;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Starting from a copy of the current attributes means only width and height change;
            // for example width 600 with height -1 sets just the width to 600.
            params.copyFrom(win.getAttributes());
            if (maximized) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                if (width > 0) {
                    params.width = width;
                }
                if (height > 0) {
                    params.height = height;
                }
            }
            win.setAttributes(params);
        }
    }

    /**
     * Set the items to be added in the dialog's action bar.
     *
     * @param model The <code>ItemGroup</code> containing items for the action bar.
     */
    public void setActionBarContributions(ItemGroup model) {
        // Storing the group and rebuilding keeps the title and close item around the new
        // contributions.
        this.actionBarContributionModel = model;
        buildMenuModel();
    }

    /**
     * Replaces the whole action-bar model, bypassing the title and close item; a later setHeader
     * or setActionBarContributions rebuilds and overwrites it.
     */
    public void setActionBarModel(ItemGroup model) {
        actionBarMenu.setModel(model);
    }

    /**
     * The previous content view is removed first so only one occupies the content slot. Weight 1
     * gives the new view all height left over between the description and the bottom menu.
     */
    public void setContentLayout(View newContentLayout) {
        if (contentLayout != null) {
            mainLayout.removeView(contentLayout);
        }
        LinearLayout.LayoutParams contentLayoutParams = ViewUtil.linearLayoutParamsWeighted(true, true, 1);
        newContentLayout.setLayoutParams(contentLayoutParams);
        mainLayout.addView(newContentLayout, contentLayoutIndex);
        contentLayout = newContentLayout;
    }

    /**
     * A resource id of 0 means no text, which hides the description area.
     */
    public void setDescription(int textId) {
        CharSequence text = null;
        if (textId != 0) {
            text = getContext().getText(textId);
        }
        setDescription(text);
    }

    /**
     * Clears earlier description content; null hides the area, otherwise the view is stretched
     * across the row.
     */
    public void setDescription(View view) {
        descriptionLayout.removeAllViews();
        if (view == null) {
            descriptionLayout.setVisibility(View.GONE);
        } else {
            descriptionLayout.setVisibility(View.VISIBLE);
            view.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, false, 1));
            descriptionLayout.addView(view);
        }
    }

    /**
     * Clears earlier description content; null hides the area, otherwise a regular-weight text
     * view in the primary text colour is shown.
     */
    public void setDescription(CharSequence text) {
        descriptionLayout.removeAllViews();
        if (text == null) {
            descriptionLayout.setVisibility(View.GONE);
        } else {
            descriptionLayout.setVisibility(View.VISIBLE);
            TextView textView = new TextView(getContext());
            textView.setTypeface(Fonts.regular);
            textView.setTextColor(ui.primaryTextColor);
            textView.setText(text);
            descriptionLayout.addView(textView);
        }
    }

    public void setHeader(int textResourceId) {
        setHeader(getContext().getString(textResourceId));
    }

    /**
     * The stored title is shown with its words capitalised after the model is rebuilt.
     */
    public void setHeader(CharSequence headerText) {
        this.titleText = headerText;
        buildMenuModel();
    }

    /**
     * Read only in onStart; values of zero or less leave the window height alone.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }

    public void setMenuModel(ItemGroup model) {
        menu.setModel(model);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Rebuilds the bottom menu's items from its current model, for example after item state
     * changes.
     */
    public void update() {
        menu.rebuildItems();
    }

    /**
     * Each type pairs a bottom-menu style with whether a close item is shown and whether touching
     * outside cancels; note the constructor takes showClose before cancelOnTouchOutside.
     */
    public enum DialogType {
        DEFAULT(PopupMenuFactory.PopupStyle.DIALOG, false, true),
        DEFAULT_WITH_CLOSE(PopupMenuFactory.PopupStyle.DIALOG, true, false),
        DEFAULT_MODAL(PopupMenuFactory.PopupStyle.DIALOG, false, false),
        MENU(PopupMenuFactory.PopupStyle.MENU_DIALOG, false, true),
        MENU_WITH_CLOSE(PopupMenuFactory.PopupStyle.MENU_DIALOG, true, false),
        MENU_MODAL(PopupMenuFactory.PopupStyle.MENU_DIALOG, false, false);

        private final PopupMenuFactory.PopupStyle style;
        private final boolean cancelOnTouchOutside;
        private final boolean showClose;

        DialogType(PopupMenuFactory.PopupStyle style, boolean showClose, boolean cancelOnTouchOutside) {
            this.style = style;
            this.cancelOnTouchOutside = cancelOnTouchOutside;
            this.showClose = showClose;
        }
    }

    /**
     * Two layers: a solid background colour and, above it, a strip of the border colour drawn
     * along the top edge.
     */
    private static class BarBackgroundDrawable extends LayerDrawable {
        BarBackgroundDrawable(final int backgroundColor, final int borderColor, final int borderHeight) {
            super(new Drawable[]{new ColorDrawable(backgroundColor), new Drawable() {

                private final Paint paint = new Paint();

                @Override
                public void draw(Canvas canvas) {
                    Rect bounds = getBounds();
                    paint.setColor(borderColor);
                    // The strip spans the full width and is borderHeight pixels tall from the top
                    // of the bounds.
                    canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + borderHeight, paint);
                }

                // Alpha and colour filters are ignored, so the strip is always drawn in its exact
                // colour.
                @Override
                public void setAlpha(int alpha) {
                    // Do nothing.
                }

                @Override
                public void setColorFilter(ColorFilter cf) {
                    // Do nothing.
                }

                @SuppressWarnings("deprecation")
                @Override
                public int getOpacity() {
                    // Reported as translucent because everything below the strip is left undrawn.
                    return PixelFormat.TRANSLUCENT;
                }
            }});
        }
    }

    /**
     * Bottom-menu model with a single confirm item that calls performAction.
     */
    public abstract static class SingleActionMenuModel extends Section {
        protected SingleActionMenuModel(Context context) {
            Resources r = context.getResources();
            addItem(new BasicItem(r.getString(Strings.actionConfirm), null, b -> SingleActionMenuModel.this.onButtonPressed()));
        }

        private void onButtonPressed() {
            performAction();
        }

        protected abstract void performAction();
    }

    /**
     * Bottom-menu model with a confirm item calling performFirstAction and an alternate item
     * calling performSecondAction.
     */
    public abstract static class TwoActionMenuModel extends Section {
        protected TwoActionMenuModel(Context context) {
            Resources r = context.getResources();
            addItem(new BasicItem(r.getString(Strings.actionConfirm), null, b -> TwoActionMenuModel.this.onFirstSelected()));
            addItem(new BasicItem(r.getString(Strings.actionAlternate), null, b -> TwoActionMenuModel.this.onSecondSelected()));
        }

        private void onFirstSelected() {
            performFirstAction();
        }

        private void onSecondSelected() {
            performSecondAction();
        }

        protected abstract void performFirstAction();

        protected abstract void performSecondAction();
    }

    /**
     * Bottom-menu model with two items whose labels default to confirm and cancel; the first item
     * is kept so setPrimaryEnabled can toggle it.
     */
    public abstract static class ConfigurableActionMenuModel extends Section {
        private final BasicItem primaryAction;

        protected ConfigurableActionMenuModel(Context context) {
            this(context, Strings.actionConfirm, Strings.actionCancel);
        }

        protected ConfigurableActionMenuModel(Context context, int primaryLabelId, int secondaryLabelId) {
            Resources r = context.getResources();
            primaryAction = new BasicItem(r.getString(primaryLabelId), null, b -> ConfigurableActionMenuModel.this.onFirstSelected());
            addItem(primaryAction);
            addItem(new BasicItem(r.getString(secondaryLabelId), null, b -> ConfigurableActionMenuModel.this.onSecondSelected()));
        }

        private void onFirstSelected() {
            performFirstAction();
        }

        private void onSecondSelected() {
            performSecondAction();
        }

        protected abstract void performFirstAction();

        protected abstract void performSecondAction();

        public void setPrimaryEnabled(boolean enabled) {
            primaryAction.setEnabled(enabled);
        }
    }

    /**
     * Bottom-menu model with a single item labelled with the cancel string that calls
     * performAction.
     */
    public abstract static class PrimaryActionMenuModel extends Section {
        protected PrimaryActionMenuModel(Context context) {
            Resources r = context.getResources();
            addItem(new BasicItem(r.getString(Strings.actionCancel), null, b -> PrimaryActionMenuModel.this.onSelected()));
        }

        private void onSelected() {
            performAction();
        }

        protected abstract void performAction();
    }
}
