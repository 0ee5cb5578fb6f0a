/*
 * Tracks whether a content view is in selection mode and how many items are selected, and shows a
 * selection action mode while it is. Subclasses report changes through setSelectionCount or
 * setSelectionMode, and both lead to updateSelectionState, which creates, refreshes or removes the
 * SelectionActionMode through the inherited action-mode calls. When the view also implements
 * ContentSelectable, the action mode reads its action bit flags to build cut, copy and delete
 * items and a header strip with details, description, open-with and new-window controls. Each
 * click is passed back as a single flag to setSelectionActions, and cancel or the back key leaves
 * selection mode.
 */
package nextapp.fx.ui.content;

import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.drawable.DrawableUtil;
import app.drawable.RoundRectDrawable2;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import icon.IconResources;
import items.BasicItem;
import items.ClickableItem;
import items.Section;
import nextapp.fx.ui.res.ActionIcons;

/**
 * A ContentView which supports item selection.
 */
public abstract class ContentPanelBase extends AbstractContentView {

    /**
     * The action mode shown while selection is active, or null. It is reused across count changes,
     * so the existing mode is refreshed rather than replaced.
     */
    private SelectionActionMode selectionActionMode;

    /**
     * The number of selected items in the current mode.
     */
    private int selectionCount;

    /**
     * Can be true while the count is zero, because setSelectionCount keeps an active mode active
     * even when the count drops to 0.
     */
    private boolean selectionActive = false;

    protected ContentPanelBase(ContentActivity activity) {
        super(activity);
    }

    /**
     * Returns null when the subclass does not implement ContentSelectable. Callers then treat the
     * action flags as 0 and skip forwarding clicks.
     */
    private ContentSelectable getContentViewClipboardSupport() {
        return this instanceof ContentSelectable ? (ContentSelectable) this : null;
    }

    /**
     * Update selectionActive and selectionCount, enable/disable the selection actionmode and update view state as
     * necessary.
     *
     * @param selectionActive true if selection mode is active.
     * @param selectionCount  the selection count.
     */
    private void updateSelectionState(boolean selectionActive, int selectionCount) {
        // Both fields are stored before the action mode is touched, so anything built from the
        // mode afterwards sees the new count through getSelectionCount.
        this.selectionActive = selectionActive;
        this.selectionCount = selectionCount;

        SelectionActionMode newActionMode;
        if (selectionActive) {
            if (selectionActionMode == null) {
                selectionActionMode = new SelectionActionMode();
            }
            // Our mode is already current, so it is only refreshed and setActionMode is not called
            // again.
            if (getActionMode() == selectionActionMode) {
                updateActionMode();
                return;
            }
            newActionMode = selectionActionMode;
        }
        else {
            // On deactivation there is nothing to remove if no mode exists. If another action mode
            // has replaced ours, that mode is left in place and selectionActionMode stays
            // non-null.
            if (selectionActionMode == null) {
                return;
            }
            if (getActionMode() != selectionActionMode) {
                return;
            }
            newActionMode = null;
            // Clearing the reference makes the next activation build a new instance, whose
            // constructor reads the header style again.
            selectionActionMode = null;
        }
        setActionMode(newActionMode);
    }


    /**
     * Get the number of selected items.
     *
     * @return The number of selected items.
     */
    protected int getSelectionCount() {
        return selectionCount;
    }

    /**
     * The default null makes the header show the formatted selection count. An override's text is
     * shown instead and can be underlined for a single selection.
     */
    protected String getSelectionDescription() {
        return null;
    }

    /**
     * Leave selection mode.
     *
     * @return True if selection mode was active, false otherwise.
     */
    protected boolean exitSelectionMode() {
        // For example, a back press during selection calls updateSelectionState(false, 0) and
        // returns true, so onBack stops there.
        if (!selectionActive) {
            return false;
        }
        updateSelectionState(false, 0);
        return true;
    }

    protected boolean isSelectionActive() {
        return selectionActive;
    }

    /**
     * Hook run when the header text is tapped. It does nothing by default.
     */
    protected void onSelectionClicked() {
    }

    /**
     * Handle a back key press.
     *
     * @return True if the back-key event has been processed.
     */
    @Override
    protected boolean onBack() {
        // Short-circuit: super.onBack runs only when no selection mode was active to exit.
        return exitSelectionMode() || super.onBack();
    }

    /**
     * Update the object state to reflect a change in the number of selected items in the view. If the number of items
     * is non-zero or selection mode is already active, selection mode is started or updated with the new count.
     * Otherwise selection mode is ended.
     *
     * @param selectionCount The number of items in the view that are currently selected.
     */
    protected void setSelectionCount(int selectionCount) {
        // Examples: active mode with count 0 stays active with count 0. Inactive with count 3
        // activates. Inactive with count 0 calls updateSelectionState(false, 0), which returns
        // early when no mode exists.
        if (selectionActive || selectionCount != 0) {
            updateSelectionState(true, selectionCount);
        }
        else {
            updateSelectionState(false, 0);
        }
    }

    /**
     * Set whether selection mode is active or inactive. This method should be used only when the number of selected
     * items is not available, otherwise use #setSelectionCount(int)
     *
     * @param selectionActive True if selection mode is active.
     */
    protected void setSelectionMode(boolean selectionActive) {
        // The call is a no-op when the state is unchanged. The stored count is passed through, so
        // count 2 followed by setSelectionMode(false) leaves selection inactive with count 2 still
        // recorded.
        if (this.selectionActive == selectionActive) {
            return;
        }
        updateSelectionState(selectionActive, selectionCount);
    }

    /**
     * Supplies the action-mode content: start fills option items, createView builds the header
     * strip and cancel leaves selection mode.
     */
    private class SelectionActionMode implements ContentViewLoader {
        private final Resources resources = activity.getResources();
        private final ShapeDrawable background;

        private SelectionActionMode() {
            ThemeBuilder.TextTone headerBackgroundStyle = getHeaderBackgroundStyle();
            // True when the header background resolves as light. The background tint is fixed here
            // for the life of this instance.
            boolean useLightBackground = headerBackgroundStyle.resolve(ui.actionBarLight);

            // Eight radii give an x and y radius for each of the four corners, all baseSize. The
            // null inset makes it a filled rounded rectangle.
            RoundRectShape shape = new RoundRectShape(new float[]{
                    ui.baseSize, ui.baseSize,
                    ui.baseSize, ui.baseSize,
                    ui.baseSize, ui.baseSize,
                    ui.baseSize, ui.baseSize
            }, null, null);
            background = new ShapeDrawable(shape);
            // Faint black is used over a light header and faint white over a dark one.
            background.getPaint().setColor(useLightBackground ? 0x0f000000 : 0x0fffffff);
        }

        private void addActionItem(Section actionGroup, int actions, int id, int titleId, String iconName,
                ActionLocation location) {
            // Bit test on the flags. For example, actions 5 (cut and delete) with id 2 (copy) adds
            // nothing.
            if ((actions & id) == 0) {
                return;
            }

            ThemeBuilder.TextTone headerBackgroundStyle = getHeaderBackgroundStyle();
            // The side location follows the general theme lightness. Other locations follow the
            // header style, matching createView.
            boolean useLightIcon = location == ActionLocation.SIDE ? ui.light : headerBackgroundStyle.resolve(ui.actionBarLight);

            // A compact action bar or a titleId of 0 gives an icon-only item with a null title.
            actionGroup.addItem(new BasicItem(
                    (location == ActionLocation.ACTION_BAR_COMPACT || titleId == 0 ? null : resources.getString(titleId)),
                    ActionIcons.getIconAlt(resources, iconName, useLightIcon), item -> onMenuItemClick(id, item)));
        }

        private void onMenuItemClick(int id, ClickableItem clickableItem) {
            performClipboardAction(id);
        }

        private void onOpenDetailsClick(View v) {
            performClipboardAction(32);
        }

        private void onSelectionDescriptionClick(View v) {
            onSelectionClicked();
        }

        private void onOpenWithClick(View v) {
            performClipboardAction(64);
        }

        private void onNewWindowClick(View v) {
            performClipboardAction(128);
        }

        /**
         * Forwards exactly one flag. Nothing happens when the view is not ContentSelectable.
         */
        private void performClipboardAction(int id) {
            ContentSelectable contentViewClipboardSupport = getContentViewClipboardSupport();
            if (contentViewClipboardSupport == null) {
                return;
            }
            contentViewClipboardSupport.setSelectionActions(id);
        }

        @Override
        public void start(Section optionGroup, Section menuGroup, ActionLocation location) {
            ContentSelectable clipboardSupport = getContentViewClipboardSupport();

            int actions = clipboardSupport == null ? 0 : clipboardSupport.getSelectionActions();

            // Action flags: 1 = cut, 2 = copy, 4 = delete.
            addActionItem(optionGroup, actions, 1, Strings.CUT,
                    "action_cut", location);
            addActionItem(optionGroup, actions, 2, Strings.COPY,
                    "action_copy", location);
            addActionItem(optionGroup, actions, 4, Strings.DELETE,
                    "action_delete", location);

            if (clipboardSupport != null) {
                // menuGroup is handed to the view, and no menu items are added here.
                clipboardSupport.setSelectionListener(menuGroup);
            }
        }

        @Override
        public View createView(ActionLocation location) {
            boolean compact = location == ActionLocation.ACTION_BAR_COMPACT;

            ContentSelectable contentSelectable = getContentViewClipboardSupport();
            int actions = contentSelectable == null ? 0 : contentSelectable.getSelectionActions();

            int selectionCount = getSelectionCount();

            // Action flags: 0x20 = details, 0x10 = underlined description, 0x40 = open with, 0x80 = new window.
            boolean showDetails = !compact && selectionCount == 1
                    && (actions & 0x20) != 0;
            boolean showUnderlinedSelectionDescription = !compact && selectionCount == 1
                    && (actions & 0x10) != 0;

            boolean showOpenWith = !compact && selectionCount == 1
                    && (actions & 0x40) != 0;
            boolean showNewWindow = !compact && selectionCount == 1
                    && (actions & 0x80) != 0;
            // When either right-side icon is present, the text's right padding shrinks, as
            // computed below.
            boolean showRightAction = showOpenWith || showNewWindow;

            boolean forSideBar = location == ActionLocation.SIDE;

            ThemeBuilder.TextTone headerBackgroundStyle = getHeaderBackgroundStyle();
            ThemeBuilder ui = ContentPanelBase.this.ui;
            // Uses the same light rule as addActionItem, so header icons match option icons.
            boolean useLight = forSideBar ? ui.light : headerBackgroundStyle.resolve(ui.actionBarLight);
            // A shared pressed-state drawable is copied with DrawableUtil.copy for each
            // clickable child.
            StateListDrawable drawable = RoundRectDrawable2.createStateList(0, ContentPanelBase.this.ui.overlayColor(),
                    ContentPanelBase.this.ui.fabBackgroundColor(), 0, 0, ContentPanelBase.this.ui.baseSize);

            // Example with baseSize 48: 12 horizontal and 6 vertical outer padding, and 24 padding
            // on each side of an icon.
            int outerPaddingH = ContentPanelBase.this.ui.baseSize / 4;
            int outerPaddingV = ContentPanelBase.this.ui.baseSize / 8;
            int actionPadding = ContentPanelBase.this.ui.baseSize / 2;

            LinearLayout layout = new LinearLayout(activity);

            layout.setBackground(background);
            layout.setPadding(outerPaddingH, outerPaddingV, outerPaddingH, outerPaddingV);

            if (showDetails) {
                ImageView icon = new ImageView(activity);
                icon.setFocusable(true);
                // Each clickable child gets its own copy of the state list, so a pressed state on
                // one view does not show on another.
                icon.setBackground(DrawableUtil.copy(drawable, resources));
                icon.setPadding(actionPadding, 0, actionPadding, 0);
                icon.setImageDrawable(ActionIcons.getIconAlt(resources, "action_details", useLight));
                icon.setAlpha(0.6f);
                icon.setOnClickListener(this::onOpenDetailsClick);
                layout.addView(icon);
            }

            TextView textView = ContentPanelBase.this.ui.createStyledTextView(
                    forSideBar ? ThemeBuilder.TextStyle.WINDOW_HEADER_PROMPT : ThemeBuilder.TextStyle.ACTION_BAR_HEADER_PROMPT,
                    headerBackgroundStyle, null);
            textView.setFocusable(true);
            textView.setBackground(DrawableUtil.copy(drawable, resources));
            // The plain setTextSize call takes the size in scaled pixels.
            textView.setTextSize(14);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            // A weight of 1 lets the text take all width left between the icons. The single line
            // with end ellipsis keeps long descriptions on one row.
            LinearLayout.LayoutParams llp = ViewUtil.linearLayoutParamsWeighted(false, false, 1);
            llp.gravity = Gravity.CENTER_VERTICAL;
            textView.setLayoutParams(llp);

            String selectionDescription = getSelectionDescription();
            if (selectionDescription == null) {
                // With no description, the count is formatted into the localized SELECTION_COUNT
                // string.
                textView.setText(resources.getString(Strings.SELECTION_COUNT, selectionCount));
            }
            else {
                // Underlining needs a subclass description, exactly one selected item, a
                // non-compact location and flag 0x10.
                if (!showUnderlinedSelectionDescription) {
                    textView.setText(selectionDescription);
                } else {
                    SpannableString ss = new SpannableString(selectionDescription);
                    ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                    textView.setText(ss);
                }
            }
            textView.setOnClickListener(this::onSelectionDescriptionClick);
            int linkPadding = (ContentPanelBase.this.ui.baseSize / 6);
            // Example with baseSize 48, giving linkPadding 8: the left padding is 16 beside a
            // details icon and 48 otherwise, and the right padding is 16 before open-with or
            // new-window and 48 otherwise. Icons carry their own 24-pixel side padding.
            textView.setPadding(
                    showDetails ? linkPadding * 2 : actionPadding * 2,
                    linkPadding,
                    showRightAction ? linkPadding * 2 : actionPadding * 2,
                    linkPadding);
            layout.addView(textView);

            if (showOpenWith) {
                ImageView icon = new ImageView(activity);
                icon.setFocusable(true);
                icon.setBackground(DrawableUtil.copy(drawable, resources));
                icon.setPadding(actionPadding, 0, actionPadding, 0);
                icon.setImageDrawable(ActionIcons.getIconAlt(resources, "action_open_with", useLight));
                icon.setAlpha(0.6f);
                icon.setOnClickListener(this::onOpenWithClick);
                layout.addView(icon);
            }

            if (showNewWindow) {
                ImageView icon = new ImageView(activity);
                icon.setFocusable(true);
                icon.setBackground(DrawableUtil.copy(drawable, resources));
                icon.setPadding(actionPadding, 0, actionPadding, 0);
                icon.setImageDrawable(ActionIcons.getIconAlt(resources, "action_window_new", useLight));
                icon.setAlpha(0.6f);
                icon.setOnClickListener(this::onNewWindowClick);
                layout.addView(icon);
            }

            // The minimum height is the action icon size plus the vertical outer padding at top
            // and bottom, so the strip is never shorter than an action button.
            layout.setMinimumHeight(IconResources.getActionSize(resources) + 2 * outerPaddingV);

            return layout;
        }

        @Override
        public void cancel() {
            // Cancelling clears the active flag and the count through exitSelectionMode. It
            // returns quietly when selection is already inactive.
            exitSelectionMode();
        }
    }
}
