/*
 * Home screen content view. The nested Manager claims only the empty path and creates the view.
 * The first onInit starts a background load that initializes every registered section. storage
 * changes and host refresh calls reload with refresh instead. When a load finishes uncancelled, it
 * posts showSections to rebuild the views from each section's visible items. The rebuild runs
 * again on each resume without reloading. loadThread is shared by load and onDispose under the
 * view's lock, so a newer load or disposal cancels the older one.
 */
package nextapp.fx.ui.homecontent;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.card.FlowLayout;
import app.core2.Preferences;
import app.error.FilePath;
import app.error.PathOptions;
import app.res.Strings;
import app.task.TaskThread;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import items.BasicItem;
import items.Section;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nextapp.fx.ui.content.AbstractContentManager;
import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.ContentRequest;
import nextapp.fx.ui.content.WindowModel;
import nextapp.fx.ui.homemodel.HomeActionHost;
import nextapp.fx.ui.homemodel.HomeItem;
import nextapp.fx.ui.homemodel.HomeRegistry;
import nextapp.fx.ui.homemodel.HomeSection;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.ListItemView;

import ui.action.ActionType;

/**
 * The home screen: the window content for the empty path. It shows the sections registered with
 * HomeRegistry, in priority order, each with its visible items. A click opens an item (its location,
 * or its OPEN action); a long click offers the item's other actions.
 */
public class HomeContentView extends AbstractContentView implements HomeActionHost {

    /**
     * Registered for the empty path ("root") in the catalogs XML.
     */
    public static class Manager extends AbstractContentManager {

        @Override
        public AbstractContentView createView(ContentActivity activity) {
            return new HomeContentView(activity);
        }

        @Override
        public String getContentTitle(ContentActivity activity, ContentRequest request, WindowModel windowModel) {
            // No title of its own. A null title leaves the title to the caller.
            return null;
        }

        @Override
        public String getDetail(ContentActivity activity, ContentRequest request) {
            return "home";
        }

        @Override
        public String getSummary(ContentActivity activity, ContentRequest request) {
            return activity.getString(Strings.HOME);
        }

        @Override
        public String getTitle(ContentActivity activity, Object item) {
            return null;
        }

        @Override
        public boolean isPathSupported(FilePath path) {
            // Only the zero-length path is claimed. Any other path goes to another manager.
            return path.size() == 0;
        }
    }

    private final Resources resources;
    private final LinearLayout container;
    private final HomeSection.Filter visibleFilter;
    /**
     * Makes onInit start the initializing load only once. All later loads refresh instead.
     */
    private boolean initialized = false;
    /**
     * The running load, if any. Guarded by this view's lock in load and onDispose.
     */
    private TaskThread loadThread;

    public HomeContentView(ContentActivity activity) {
        super(activity);
        this.resources = getResources();
        // An item is shown as the customize screen has it: one of flag 2 (hidden without asking)
        // only once it is chosen there, any other unless it has been hidden there.
        visibleFilter = item -> settings.isHomeScreen(item.getKey(), (item.getFlags() & 2) == 0);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setClipToPadding(false);
        scrollView.setLayoutParams(ViewUtil.frameLayoutParams(true, true));

        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(ui.spacing, ui.spacing, ui.spacing, ui.spacing);
        scrollView.addView(container);

        setMainView(scrollView);
        setSystemInsetsView(scrollView);
    }

    /**
     * Loads every section on a task thread (sections may read storage and databases), then shows
     * them. A load already running is cancelled first.
     */
    private synchronized void load(final boolean initialize) {
        // Only one load runs at a time. Cancelling the old one keeps a stale result from being
        // shown after a newer one.
        if (loadThread != null) {
            loadThread.cancel();
        }
        // A sorted copy is taken on the calling thread. Sections registered later are not loaded
        // by this run, though showSections reads the registry again.
        final List<HomeSection> sections = HomeRegistry.getSections();
        loadThread = new TaskThread(HomeContentView.class, "HomeContentView.load", () -> {
            for (HomeSection section : sections) {
                // Cancellation is checked between sections only. A section already loading runs to
                // the end.
                if (TaskThread.isCurrentCancelled()) {
                    return;
                }
                try {
                    if (initialize) {
                        section.initialize(activity);
                    } else {
                        section.refresh(activity);
                    }
                } catch (RuntimeException e) {
                    Log.w("nextapp.fx", "Error loading home section: " + section.getClass().getName(), e);
                }
            }
            if (!TaskThread.isCurrentCancelled()) {
                // Views are built on the UI thread after any running animation, and never when the
                // load was cancelled.
                postAfterAnimation(this::showSections);
            }
        });
        loadThread.start();
    }

    /**
     * Builds the section views. Not render(): that runs inside onMeasure, whose pass never
     * measures views added there, so they would stay at zero size.
     */
    private void showSections() {
        // Clears the container first, so repeated calls, such as one on each resume, replace the
        // views instead of adding more.
        container.removeAllViews();
        Preferences.HomeScreenIndexDisplayMode mode = settings.getHomeScreenIndexDisplayMode();

        for (HomeSection section : HomeRegistry.getSections()) {
            Collection<HomeItem> items = section.getItems(visibleFilter);
            // A section with no visible items is left out entirely, title and description too.
            if (items.isEmpty()) {
                continue;
            }

            if (mode.showsTitle) {
                TextView titleView = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_HEADER, section.getTitle(resources));
                titleView.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, ui.spacing));
                container.addView(titleView);
                String description = section.getDescription(resources);
                if (description != null) {
                    container.addView(ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, description));
                }
            }

            // Icon mode puts a section's items in a wrapping flow grid. Otherwise each item is a
            // full-width description row.
            if (mode.showsIcon) {
                FlowLayout flowLayout = new FlowLayout(activity);
                flowLayout.setChildSpacing(ui.spacing);
                flowLayout.setRowSpacing(ui.spacing);
                flowLayout.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, ui.spacing));
                for (HomeItem item : items) {
                    flowLayout.addView(createItemView(item, ListItemView.Mode.ICON, mode));
                }
                container.addView(flowLayout);
            } else {
                for (HomeItem item : items) {
                    View itemView = createItemView(item, ListItemView.Mode.DESCRIPTION, mode);
                    itemView.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
                    container.addView(itemView);
                }
            }
        }
    }

    private View createItemView(final HomeItem item, ListItemView.Mode viewMode, Preferences.HomeScreenIndexDisplayMode mode) {
        ListItemView itemView = new ListItemView(activity, viewMode);
        itemView.setBackgroundLight(ui.light);
        itemView.setBackground(ui.createHighlightDrawable(ThemeBuilder.Surface.CONTENT));
        itemView.setFocusable(true);

        Drawable icon = item.getIcon();
        // A ready-made icon wins. Otherwise the named icon is loaded at three times the base size.
        // If neither exists, the view gets null.
        if (icon == null && item.getIconName() != null) {
            icon = ItemIcons.getIconWithFlags(resources, item.getIconName(), ui.baseSize * 3);
        }
        itemView.setIcon(icon);
        itemView.setTitle(item.getTitle(resources, mode));
        itemView.setDescription(item.getDescription(resources));

        itemView.setOnClickListener(v -> openItem(item));
        // The listener returns showActions' result, so an item with no actions does not consume
        // the long click.
        itemView.setOnLongClickListener(v -> showActions(item));
        return itemView;
    }

    /**
     * An item with a location opens it; any other item is asked to carry out OPEN itself.
     */
    private void openItem(HomeItem item) {
        FilePath spec = item.getSpec();
        if (spec == null) {
            // An item with no location opens itself through performAction.
            item.performAction(activity, this, ActionType.OPEN);
        } else {
            open(item, spec, null);
        }
    }

    /**
     * Offers the item's actions in a menu dialog; returns false (no long click) when it has none.
     */
    private boolean showActions(final HomeItem item) {
        Collection<ActionType> actions = item.getActions();
        // Null and empty both mean there is no menu.
        if (actions == null || actions.isEmpty()) {
            return false;
        }
        final ActionBarDialog dialog = new ActionBarDialog(activity, ActionBarDialog.DialogType.MENU);
        boolean light = dialog.isBackgroundLight();
        dialog.setHeader(item.getTitle(resources, settings.getHomeScreenIndexDisplayMode()));
        Section menuModel = new Section();
        // Iterates a copy of the item's collection, so the menu is built from the actions as they
        // were at that moment.
        for (final ActionType action : new ArrayList<>(actions)) {
            menuModel.addItem(new BasicItem(resources.getString(action.labelResource),
                    ActionIcons.getIconAlt(resources, action.iconName, light), clickedItem -> {
                // The menu is dismissed before the action runs, so the dialog is gone even if the
                // action opens another screen or refreshes.
                dialog.dismiss();
                item.performAction(activity, this, action);
            }));
        }
        dialog.setMenuModel(menuModel);
        dialog.show();
        return true;
    }

    @Override
    public void open(HomeItem item, FilePath path, PathOptions options) {
        // Null options pick the one-argument openPath.
        if (options == null) {
            openPath(path);
        } else {
            openPath(path, options);
        }
    }

    @Override
    public void refresh() {
        // Reloads with refresh, never initialize. The sections must already be initialized.
        load(false);
    }

    @Override
    protected void onInit() {
        // Later calls do nothing, so sections are initialized only once per view.
        if (!initialized) {
            initialized = true;
            load(true);
        }
    }

    @Override
    protected void onResume() {
        // Visibility or display mode may have been changed on the customize screen meanwhile.
        showSections();
    }

    @Override
    protected void onStorageChange() {
        // Storage changes reload the sections, so storage items can appear, go or update.
        load(false);
    }

    @Override
    protected synchronized void onDispose() {
        // Cancels a load still running, so it never posts showSections to a disposed view.
        // Clearing the field ends the reference.
        if (loadThread != null) {
            loadThread.cancel();
            loadThread = null;
        }
    }
}
