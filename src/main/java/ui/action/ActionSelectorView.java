/*
 * A list item that carries a list of actions, starting with OPEN. A tap reports OPEN to the
 * listener. A long press builds an ActionBarDialog with the item's title and description,
 * optionally beside a pie meter of used against total, then lists the actions: DETAILS, REMOVE and
 * REARRANGE become icon-only action-bar entries, the rest labelled menu rows, and excluded actions
 * are left out. Picking an entry dismisses the dialog and reports that action. As a zoom listener
 * it rescales icon and text sizes on each zoom change.
 */
package ui.action;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.ColorIds;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;
import app.ui.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.ListItemView;
import nextapp.maui.ui.meter.PieMeter;

public class ActionSelectorView extends ListItemView implements Zoom.ZoomListener {
    /**
     * Actions placed as icons in the dialog's action bar rather than as labelled rows; lookups
     * rely on ActionType key equality.
     */
    private static final Set<ActionType> ACTION_BAR_ACTIONS;

    /**
     * Order of the dialog entries; OPEN is first because the constructor adds it.
     */
    private final Collection<ActionType> actions;

    private final int iconPadding;

    private Collection<ActionType> excludedActions;
    private OptionSelectedListener optionSelectedListener;
    private String iconId;

    /**
     * Usage figures for the header pie meter, which appears only when totalValue is above zero.
     */
    private long totalValue, usedValue;

    private Zoom viewZoom;

    static {
        Set<ActionType> actionBarActions = new HashSet<ActionType>();
        actionBarActions.add(ActionType.DETAILS);
        actionBarActions.add(ActionType.REMOVE);
        actionBarActions.add(ActionType.REARRANGE);
        ACTION_BAR_ACTIONS = Collections.unmodifiableSet(actionBarActions);
    }

    public interface OptionSelectedListener {
        void onOptionSelected(ActionType actionType);
    }

    private class ClickHandler implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            if (optionSelectedListener != null) {
                optionSelectedListener.onOptionSelected(ActionType.OPEN);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, leaving the long press unconsumed.
            return showMenu();
        }
    }

    public ActionSelectorView(Context context) {
        this(context, Mode.DESCRIPTION);
    }

    public ActionSelectorView(Context context, Mode mode) {
        super(context, mode);
        // 16 dp in pixels, used by onZoomUpdate to derive the negative icon-to-text margin.
        iconPadding = ViewUtil.dpToPxInt(context, 16);
        actions = new ArrayList<ActionType>();
        actions.add(ActionType.OPEN);
        ThemeBuilder themeBuilder = ThemeBuilder.from(context);
        setBackground(themeBuilder.createBackground(ThemeBuilder.Surface.CONTENT, ThemeBuilder.BackgroundStyle.EFFECT_ONLY));
    }

    private void selectAction(ActionBarDialog dialog, ActionType action, ClickableItem item) {
        dialog.dismiss();
        if (optionSelectedListener != null) {
            optionSelectedListener.onOptionSelected(action);
        }
    }

    private boolean showMenu() {
        if (optionSelectedListener == null) {
            return false;
        }

        Resources r = getResources();
        Context context = getContext();
        ThemeBuilder tb = ThemeBuilder.from(context);

        // Only actions outside the action bar count as menu entries.
        int menuItems = 0;
        for (ActionType a : actions) {
            if (!ACTION_BAR_ACTIONS.contains(a)) {
                menuItems++;
            }
        }

        // Excluded actions are counted too. With OPEN, EDIT and DETAILS only OPEN and EDIT count,
        // giving 2 and the default dialog type; a third labelled action switches to the menu type.
        ActionBarDialog dialog = new ActionBarDialog(context, menuItems > 2 ? ActionBarDialog.DialogType.MENU : ActionBarDialog.DialogType.DEFAULT);

        boolean lightBackground = dialog.isBackgroundLight();
        boolean actionBarLightBackground = dialog.isActionBarBackgroundLight();

        dialog.setHeader(getTitle());
        if (totalValue > 0) {
            LinearLayout descriptionHierarchy = new LinearLayout(context);

            PieMeter meterView = new PieMeter(context);
            meterView.setColors(new int[]{tb.trimBaseColor(), r.getColor(ColorIds.meter_background)});
            // Two slices, used and remaining: used 30 of total 100 gives slices 30 and 70,
            // starting at 270 degrees.
            meterView.setValues(new float[]{usedValue, totalValue - usedValue});
            meterView.setStartAngle(270);
            meterView.setSize(tb.baseSize * 4);

            LinearLayout.LayoutParams meterLayoutParams = ViewUtil.linearLayoutParams(false, false);
            meterLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            meterView.setLayoutParams(meterLayoutParams);
            descriptionHierarchy.addView(meterView);

            TextView descriptionView = new TextView(context);
            descriptionView.setText(getDescription());

            LinearLayout.LayoutParams descriptionLayoutParams = ViewUtil.linearLayoutParams(true, false);
            descriptionLayoutParams.leftMargin = tb.baseSize / 2;
            descriptionLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            descriptionView.setLayoutParams(descriptionLayoutParams);

            descriptionHierarchy.addView(descriptionView);
            dialog.setDescription(descriptionHierarchy);
        } else {
            dialog.setDescription(getDescription());
        }

        Section menuItemList = new Section();
        menuItemList.setSelectedIndex(2);
        // Created only when an action-bar action survives exclusion, so otherwise the dialog gets
        // no action-bar contributions.
        Section actionBarItemList = null;

        for (ActionType action : actions) {
            boolean actionBarAction = ACTION_BAR_ACTIONS.contains(action);
            // Action-bar entries get no label, so they show as icons, and each icon variant
            // matches the background of the area it sits in.
            String label = actionBarAction ? null : r.getString(action.labelResource);
            BasicItem item = new BasicItem(label,
                    ActionIcons.getIconAlt(r, action.iconName, actionBarAction ? actionBarLightBackground : lightBackground),
                    item1 -> selectAction(dialog, action, item1));

            if (excludedActions != null && excludedActions.contains(action)) {
                continue;
            }

            if (actionBarAction) {
                if (actionBarItemList == null) {
                    actionBarItemList = new Section();
                }
                actionBarItemList.addItem(item);
            } else {
                menuItemList.addItem(item);
            }
        }
        dialog.setMenuModel(menuItemList);

        if (actionBarItemList != null) {
            dialog.setActionBarContributions(actionBarItemList);
        }
        dialog.show();

        return true;
    }

    @Override
    public void onZoomUpdate() {
        if (viewZoom == null) {
            return;
        }

        int iconSize;
        // Icon modes scale icons between 48 and 80 sp and titles between 12 and 20; other modes
        // use 32 to 64 sp and 15 to 23.
        if (mode == Mode.ICON || mode == Mode.ICON_WITH_DESCRIPTION) {
            iconSize = ViewUtil.spToPx(getContext(), viewZoom.interpolateInt(48, 80));
            setTitleSize(viewZoom.interpolateEaseIn(12f, 20f));

            if (ItemIcons.isShapedDefault()) {
                // Pulls the title toward shaped default icons by a quarter to a half of
                // iconPadding; at 32 px padding that is -8 to -16 px.
                setIconModeIconTextMargin(viewZoom.interpolateInt(-iconPadding / 4, -iconPadding / 2));
            }
        } else {
            iconSize = ViewUtil.spToPx(getContext(), viewZoom.interpolateInt(32, 64));
            setTitleSize(viewZoom.interpolateEaseIn(15f, 23f));
        }
        setDescriptionSize(viewZoom.interpolateEaseIn(10f, 15f));
        setIconSize(iconSize);

        setCompact(viewZoom.getLevel() < -500);
    }

    public String getIconId() {
        return iconId;
    }

    public void addAction(ActionType action) {
        actions.add(action);
    }

    /**
     * Only stores the values; they are read the next time the menu is built.
     */
    public void setUsage(long usedValue, long totalValue) {
        this.totalValue = totalValue;
        this.usedValue = usedValue;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    /**
     * Both click handlers are installed only here, so until a listener is set the item reacts to
     * neither tap nor long press; a later null listener leaves handlers that do nothing.
     */
    public void setOnOptionSelectedListener(OptionSelectedListener optionSelectedListener) {
        this.optionSelectedListener = optionSelectedListener;
        ClickHandler clickHandler = new ClickHandler();
        setOnClickListener(clickHandler);
        setOnLongClickListener(clickHandler);
    }

    @Override
    public void setViewZoom(Zoom viewZoom) {
        // Applies the new zoom at once instead of waiting for the next zoom callback.
        this.viewZoom = viewZoom;
        onZoomUpdate();
    }
}
