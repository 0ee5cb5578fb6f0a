/*
 * Builds Section menu models from a MenuContributions source or from an action-mode loader.
 * buildMenuModel reads a flag mask to pick one of two layouts. The list layout has labelled items
 * and an overflow section that is filled at once. The bar layout has icon-only items and an
 * overflow section that refills itself whenever reset is called. Both layouts call addContextItems
 * for the select, refresh, bookmark and details entries and then let the contributions add their
 * own actions through populateActions. buildActionModeModel adds a cancel item and an optional
 * centered view, calls the loader's start with both sections, and attaches the overflow only if it
 * is non-empty afterwards.
 */
package nextapp.fx.ui.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import items.BasicItem;
import items.ClickableItem;
import items.ContextItem;
import items.Divider;
import items.Item;
import items.Section;
import items.Spacer;
import items.ViewItem;

import nextapp.fx.ui.res.ActionIcons;

import app.res.Strings;

import app.ui.layout.ThemeBuilder;

import app.ui.util.ViewUtil;

class ActionMenuBuilder {
    private final ActionMenuBuilder.ActionMenuCallback callback;
    private final Context context;
    private final Resources resources;
    /**
     * Theme values that decide icon tone: light for list and side layouts, actionBarLight resolved
     * through a TextTone for bar layouts.
     */
    private final ThemeBuilder prefs;

    ActionMenuBuilder(Context context, ActionMenuCallback callback) {
        this.callback = callback;
        this.context = context;
        this.resources = context.getResources();
        this.prefs = ThemeBuilder.from(context);
    }

    /**
     * Appends up to four entries in a fixed order: select, refresh, bookmark, details. A Spacer
     * goes between consecutive entries and a closing Divider follows if any entry was added; when
     * nothing applies the section is left unchanged. The selectionMode argument alone decides
     * whether the select entry appears.
     */
    private void addContextItems(MenuContributions contributions, Section section, boolean selectionMode) {
        boolean refresh = contributions.isRefreshAvailable();
        boolean details = contributions.canShowDetails();
        boolean bookmark = contributions.canBookmark();
        // dividerNeeded becomes true once an entry has been added, so a Spacer is inserted only
        // before the second and later entries, never before the first.
        boolean dividerNeeded = false;
        // Labels are only shown when exactly one item is present.
        boolean singleItem = ((selectionMode ? 1 : 0) + (refresh ? 1 : 0) + (details ? 1 : 0) + (bookmark ? 1 : 0)) == 1;

        // Example: with only refresh available the sum is 1, so refresh gets its label; with
        // refresh and details both available the sum is 2 and every entry gets a null label,
        // showing icons only.
        if (selectionMode) {
            String label = singleItem ? this.resources.getString(Strings.selectLabel) : null;
            dividerNeeded = true;
            // A plain click on this entry calls setSelected(false), while its context listener
            // calls setSelected(true), so one entry serves both directions.
            BasicItem item = new BasicItem(label, ActionIcons.getIconAlt(this.resources, "action_select_add", contributions.lightIcons),
                clickItem -> ActionMenuBuilder.deselectFromMenu(contributions, clickItem));
            item.setContextListener(contextItem -> ActionMenuBuilder.selectAll(contributions, contextItem));
            section.addItem(item);
        }
        if (refresh) {
            if (dividerNeeded) {
                section.addItem(new Spacer());
            }
            dividerNeeded = true;
            String label = singleItem ? this.resources.getString(Strings.refreshLabel) : null;
            section.addItem(new BasicItem(label, ActionIcons.getIconAlt(this.resources, "action_refresh", contributions.lightIcons),
                clickItem -> ActionMenuBuilder.refreshItem(contributions, clickItem)));
        }
        if (bookmark) {
            if (dividerNeeded) {
                section.addItem(new Spacer());
            }
            dividerNeeded = true;
            String label = singleItem ? this.resources.getString(Strings.bookmarkLabel) : null;
            section.addItem(new BasicItem(label, ActionIcons.getIconAlt(this.resources, "action_bookmark", contributions.lightIcons),
                clickItem -> ActionMenuBuilder.bookmarkItem(contributions, clickItem)));
        }
        if (details) {
            if (dividerNeeded) {
                section.addItem(new Spacer());
            }
            dividerNeeded = true;
            String label = singleItem ? this.resources.getString(Strings.detailsLabel) : null;

            section.addItem(new BasicItem(label, ActionIcons.getIconAlt(this.resources, "action_details", contributions.lightIcons),
                    clickItem -> ActionMenuBuilder.showDetails(contributions, clickItem)));
        }
        // The Divider separates these entries from the actions that populateActions adds to the
        // same section afterwards.
        if (dividerNeeded) {
            section.addItem(new Divider());
        }
    }

    /**
     * Each static handler below ignores the item argument and forwards to a single
     * MenuContributions or ContentViewLoader method.
     */
    private static void deselectFromMenu(MenuContributions contributions, ClickableItem clickItem) {
        contributions.setSelected(false);
    }

    private static void selectAll(MenuContributions contributions, ContextItem contextItem) {
        contributions.setSelected(true);
    }

    private static void refreshItem(MenuContributions contributions, ClickableItem clickItem) {
        contributions.onRefresh();
    }

    private static void bookmarkItem(MenuContributions contributions, ClickableItem clickItem) {
        contributions.bookmark();
    }

    private static void showDetails(MenuContributions contributions, ClickableItem clickItem) {
        contributions.showDetails();
    }

    /**
     * Same effect as selectAll; this one is wired to the select entry built directly in
     * buildMenuModel.
     */
    private static void selectAllInSelection(MenuContributions contributions, ContextItem contextItem) {
        contributions.setSelected(true);
    }

    /**
     * Reports a selection change and then a menu update to the callback, whichever item was
     * clicked; used only by the bar layout's menu item.
     */
    private void notifyCallback(ClickableItem clickItem) {
        callback.onSelectionChanged();
        callback.onMenuUpdated();
    }

    private static void runPrimaryAction(MenuContributions contributions, ClickableItem clickItem) {
        contributions.runPrimaryAction();
    }

    private static void searchItem(MenuContributions contributions, ClickableItem clickItem) {
        contributions.search();
    }

    private static void filterItem(MenuContributions contributions, ClickableItem clickItem) {
        contributions.filter();
    }

    private static void deselectFromSelect(MenuContributions contributions, ClickableItem clickItem) {
        contributions.setSelected(false);
    }

    /**
     * Wired to the cancel item that buildActionModeModel adds outside the SIDE location.
     */
    private static void cancelActionMode(ContentViewLoader actionMode, ClickableItem clickItem) {
        actionMode.cancel();
    }

    /**
     * Returns a new Section on every call; contributions may be null, in which case only the bar
     * layout's menu and anchor items are added, and a list layout model stays empty. Bits: 1
     * selectionMode, 2 listView, 4 currentContentView, 8 currentThemeLight. Example:
     * WindowController passes 6, giving a list layout with currentContentView set and selection
     * mode off.
     */
    Section buildMenuModel(MenuContributions contributions, View overflowAnchor, ThemeBuilder.TextTone textTone, int flags) {
        final Section menuModel = new Section();
        // Flag bits select the layout and which items are shown.
        boolean listView = (flags & 2) != 0;
        boolean currentContentView = (flags & 4) != 0;
        boolean selectionMode = (flags & 1) != 0;
        boolean currentThemeLight = (flags & 8) != 0;

        // The list layout takes icon tone straight from the theme; the bar layout resolves
        // actionBarLight through the given text tone.
        boolean lightIcons = listView ? this.prefs.light : textTone.resolve(this.prefs.actionBarLight);
        boolean hasSelection = contributions != null && contributions.hasSelection();
        // selectable is false only when bits 1 and 8 are both set. Then the select entry is left
        // out of the main model and passed to addContextItems instead, so with a selection it
        // appears in exactly one place. Example: flags 9 with a selection puts it in the overflow.
        boolean selectable = !selectionMode || !currentThemeLight;
        if (listView) {
            menuModel.setSelectedIndex(2);
        }

        // The bar layout leads with a menu item (skipped when bit 4 is set), then the overflow
        // anchor view, or a Divider when no anchor was given.
        if (!listView) {
            if (!currentContentView) {
                menuModel.addItem(new BasicItem(null, ActionIcons.getIconAlt(this.resources, "action_menu", lightIcons),
                    clickItem -> notifyCallback(clickItem)));
            }

            if (overflowAnchor != null) {
                // Wraps the caller's anchor view; every flag reports true.
                menuModel.addItem(new ViewItem() {
                    @Override
                    public boolean isVisible() {
                        return true;
                    }

                    @Override
                    public View getView() {
                        return overflowAnchor;
                    }

                    @Override
                    public boolean isDismissable() {
                        return true;
                    }

                    @Override
                    public boolean isPressed() {
                        return true;
                    }
                });
            } else {
                menuModel.addItem(new Divider());
            }
        }

        if (contributions != null) {
            Drawable icon = contributions.getIcon();
            if (icon != null) {
                menuModel.addItem(new BasicItem(null, icon,
                    clickItem -> runPrimaryAction(contributions, clickItem)));
            }

            // Local search shows only outside selection mode, but remote search shows even in
            // selection mode. In this method, labels are set only in the list layout.
            if ((!selectionMode && contributions.hasSearch()) || contributions.hasRemoteSearch()) {
                String label = listView ? this.resources.getString(Strings.searchLabel) : null;
                menuModel.addItem(new BasicItem(label, ActionIcons.getIconAlt(this.resources, "action_search", lightIcons),
                    clickItem -> searchItem(contributions, clickItem)));
            }

            if (!selectionMode && contributions.hasFilter()) {
                String label = listView ? this.resources.getString(Strings.filterLabel) : null;
                menuModel.addItem(new BasicItem(label, ActionIcons.getIconAlt(this.resources, "action_filter", lightIcons),
                    clickItem -> filterItem(contributions, clickItem)));
            }
            if (hasSelection && selectable) {
                String label = listView ? this.resources.getString(Strings.selectLabel) : null;
                BasicItem item = new BasicItem(label, ActionIcons.getIconAlt(this.resources, "action_select_add", lightIcons),
                    clickItem -> deselectFromSelect(contributions, clickItem));
                item.setContextListener(contextItem -> selectAllInSelection(contributions, contextItem));
                menuModel.addItem(item);

            }
            // In the list layout a Divider closes the primary group before the overflow part.
            if (listView) {
                menuModel.addItem(new Divider());
            }
        }
        if (contributions != null) {
            if (listView) {
                // The list-layout overflow uses theme-light icons regardless of textTone and is
                // built eagerly, once.
                Section overflowModel = new Section(null, ActionIcons.getIconAlt(this.resources, "action_overflow", this.prefs.light));
                overflowModel.setSelectedIndex(2);

                addContextItems(contributions, overflowModel, hasSelection && !selectable);

                // Contributions receive both sections with the SIDE location, so their actions may
                // land in either.
                contributions.populateActions(menuModel, overflowModel, ActionLocation.SIDE);
                menuModel.addItem(new Divider());

                // The overflow is attached only if it gained content items; its title depends on
                // whether the main model already has content items.
                if (overflowModel.hasContentItems()) {
                    overflowModel.setTitle(this.resources.getString(menuModel.hasContentItems() ? Strings.menuLabel : Strings.moreLabel));
                    menuModel.addItem(overflowModel);
                }
            } else {
                final MenuContributions finalContributions = contributions;
                // The bar-layout overflow is a Section subclass whose reset clears and rebuilds
                // its items, so each reset reflects the contributions' state at that moment rather
                // than at build time.
                menuModel.addItem(new Section(null, ActionIcons.getIconAlt(this.resources, "action_overflow", textTone.resolve(this.prefs.actionBarLight))) {
                    @Override
                    public void reset() {
                        // Clearing first keeps repeated resets from duplicating entries.
                        clearItems();
                        addContextItems(finalContributions, this, hasSelection && !selectable);

                        // Context items and contributed actions share this one section; selection
                        // mode switches the location to ACTION_BAR_COMPACT.
                        finalContributions.populateActions(this, this, selectionMode ? ActionLocation.ACTION_BAR_COMPACT : ActionLocation.ACTION_BAR);
                        addItem(new Divider());
                    }
                });
            }
        }
        return menuModel;
    }

    /**
     * The SIDE location gives theme-light icons, a titled overflow and no cancel item. Other
     * locations get text-tone icons, an untitled overflow and a leading cancel item.
     */
    Section buildActionModeModel(ContentViewLoader actionMode, View centerView, ActionLocation location, ThemeBuilder.TextTone textTone) {
        Section menuModel = new Section();
        boolean light = location == ActionLocation.SIDE ? this.prefs.light : textTone.resolve(this.prefs.actionBarLight);

        Section overflowModel = new Section(location == ActionLocation.SIDE
            ? this.resources.getString(Strings.menuLabel) : null,
                ActionIcons.getIconAlt(this.resources, "action_overflow", light));
        overflowModel.setSelectedIndex(1);

        if (location == ActionLocation.SIDE) {
            menuModel.setSelectedIndex(2);
        }
        if (location != ActionLocation.SIDE) {
            menuModel.addItem(new BasicItem(null, ActionIcons.getIconAlt(this.resources, "action_x", light),
                clickItem -> cancelActionMode(actionMode, clickItem)));
        }

        Item secondaryItem = null;
        // centerView is centered inside two nested FrameLayouts and shown through a ViewItem;
        // without it a Divider fills the same slot.
        if (centerView != null) {
            final FrameLayout containerView = new FrameLayout(this.context);
            FrameLayout innerContainerView = new FrameLayout(this.context);

            FrameLayout.LayoutParams params = ViewUtil.frameLayoutParams(false, false);
            params.gravity = Gravity.CENTER;
            centerView.setLayoutParams(params);

            innerContainerView.addView(centerView);
            containerView.addView(innerContainerView);

            secondaryItem = new ViewItem() {
                @Override
                public boolean isVisible() {
                    return true;
                }

                @Override
                public View getView() {
                    return containerView;
                }

                @Override
                public boolean isDismissable() {
                    return true;
                }

                @Override
                public boolean isPressed() {
                    return true;
                }
            };
        } else {
            secondaryItem = new Divider();
        }

        menuModel.addItem(secondaryItem);
        // start runs after the fixed items are in place and receives both sections. The size check
        // follows it, so overflowModel is appended only if it holds items once start returns.
        actionMode.start(menuModel, overflowModel, location);
        if (overflowModel.size() > 0) {
            // Only the SIDE location separates the overflow from the preceding items with a
            // Divider.
            if (location == ActionLocation.SIDE) {
                menuModel.addItem(new Divider());
            }
            menuModel.addItem(overflowModel);
        }
        return menuModel;
    }

    /**
     * Implemented by the caller; notifyCallback calls both methods together, in declaration order.
     */
    interface ActionMenuCallback {
        void onSelectionChanged();

        void onMenuUpdated();
    }
}
