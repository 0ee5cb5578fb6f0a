/*
 * Shows one sort option as a row: a clickable arrow icon, a label describing the sort order, and a
 * switch that marks this option as the active one. The checked and sortMode fields are the state
 * that matters, and updateViews keeps all three views in step with them. Arrow clicks and user
 * changes to the switch are reported through SortListener. Changes made in code through setChecked
 * or setSort update the views without notifying.
 */
package nextapp.fx.ui.dircontent;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.core3.ObjectUtils;
import app.drawable.ColorStateDrawable;
import app.drawable.RoundRectDrawable;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import node.NodeSorter;

import nextapp.fx.ui.res.ActionIcons;

class SortOptionView extends LinearLayout {
    /**
     * onPrimaryAction fires on an arrow click; onCheckedChanged fires when the user flips the
     * switch to a new value.
     */
    interface SortListener {
        void onPrimaryAction();
        void onCheckedChanged(boolean checked);
    }

    private final ImageView arrowView;
    private final CompoundButton switchView;
    private final TextView labelView;

    private final Resources resources;
    
    /**
     * Whether this option is the active sort. When set, the arrow is hidden and the switch is on.
     */
    private boolean checked;
    private SortListener listener;
    
    /**
     * Starts at the default order, so the label is meaningful even before setSort is called.
     */
    private NodeSorter.SortOrder sortMode  = NodeSorter.SortOrder.defaultOrder;

    SortOptionView(Context context) {
        super(context);
        resources = getResources();

        ThemeBuilder tb = ThemeBuilder.from(context);

        int dialogColor = tb.contentLight ? 0x0f000000 : 0x0fffffff;
        setBackground(new ColorStateDrawable(RoundRectDrawable.IconShape.ROUNDRECT, dialogColor, 0, 2 * tb.spacing));

        arrowView = new ImageView(context);
        arrowView.setFocusable(true);
        arrowView.setImageDrawable(ActionIcons.getIconAlt(resources, "action_x", tb.contentLight));
        arrowView.setBackground(tb.createBorderedDrawable(ThemeBuilder.Surface.CONTENT, 2 * tb.spacing));
        int iconPadding = tb.baseSize;
        arrowView.setPadding(iconPadding, iconPadding / 2, iconPadding, iconPadding / 2);
        LinearLayout.LayoutParams arrowViewLp = ViewUtil.linearLayoutParams(false, false);
        arrowViewLp.gravity = Gravity.CENTER_VERTICAL;
        arrowView.setLayoutParams(arrowViewLp);
        arrowView.setOnClickListener(this::onArrowClick);
        addView(arrowView);

        labelView = tb.createDefaultTextView(ThemeBuilder.TextStyle.CONTENT_TEXT_LIGHT, null);
        LinearLayout.LayoutParams labelViewLp = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
        labelViewLp.gravity = Gravity.CENTER_VERTICAL;
        labelView.setLayoutParams(labelViewLp);
        addView(labelView);

        switchView = new Switch(getContext());

        LinearLayout.LayoutParams switchViewLp = ViewUtil.linearLayoutParams(false, false);
        switchViewLp.gravity = Gravity.CENTER_VERTICAL;
        switchView.setLayoutParams(switchViewLp);
        int switchPadding = tb.baseSize;
        switchView.setPadding(switchPadding, switchPadding / 2, switchPadding, switchPadding / 2);
        switchView.setText(resources.getString(Strings.sort_switch_label).toUpperCase());
        switchView.setTextColor(tb.contentSecondaryTextColor);
        switchView.setOnCheckedChangeListener(this::onSwitchChanged);
        addView(switchView);

        updateViews();
    }

    /**
     * Turns a sort order into display text through the sort_label_format resource. A null order,
     * or a mode outside the four listed cases, yields an empty string.
     */
    static CharSequence getSortLabel(Resources resources, NodeSorter.SortOrder sortOrder) {
        if (sortOrder == null) {
            return "";
        }

        String sortLabel = null;
        switch (sortOrder.sortMode) {
            case DATE:
                sortLabel = resources.getString(Strings.sort_date);
                break;
            case NAME:
                sortLabel = resources.getString(Strings.sort_name);
                break;
            case SIZE:
                sortLabel = resources.getString(Strings.sort_size);
                break;
            case KIND:
                sortLabel = resources.getString(Strings.sort_kind);
                break;
        }
        if (sortLabel == null) {
            return "";
        }

        // Marks a reversed order by appending a single character to the mode name before
        // formatting.
        if (sortOrder.reverse) {
            sortLabel = sortLabel + "\u21d3";
        }

        return resources.getString(Strings.sort_label_format, sortLabel);
    }

    private void notifyPrimaryAction() {
        if (listener != null) {
            listener.onPrimaryAction();
        }
    }
    
    /**
     * Stores the new state and refreshes the views first, then tells the listener, so the listener
     * sees the view already updated.
     */
    private void notifyChecked(boolean checked) {
        setChecked(checked);
        if (listener != null) {
            listener.onCheckedChanged(checked);
        }
    }
    
    private void onArrowClick(View v) {
        notifyPrimaryAction();
    }
    
    private void onSwitchChanged(CompoundButton button, boolean checked) {
        // updateViews sets the switch in code, which fires this callback again. The equality check
        // stops that echo from notifying the listener a second time.
        if (checked != this.checked) {
            notifyChecked(checked);
        }
    }
    
    private void updateViews() {
        // Uses INVISIBLE rather than GONE, so the arrow keeps its space and the row's layout does
        // not shift when the option becomes active.
        arrowView.setVisibility(checked ? View.INVISIBLE : View.VISIBLE);
        if (switchView.isChecked() != checked) {
            switchView.setChecked(checked);
        }
        labelView.setText(getSortLabel(resources, sortMode));
    }

    /**
     * Sets the listener for this view.
     * 
     * @param listener The listener.
     */
    void setListener(SortListener listener) {
        this.listener = listener;
    }

    /**
     * Sets whether this view is the currently "checked" list.
     * 
     * @param checked whether this list is checked.
     */
    void setChecked(boolean checked) {
        this.checked = checked;
        updateViews();
    }
    
    /**
     * Sets the current sort for this view.
     * 
     * @param sortOrder The sort order.
     * @param checked Whether this sort is the current active sort.
     */
    void setSort(NodeSorter.SortOrder sortOrder, boolean checked) {
        // Returns early when both the order (compared with ObjectUtils.objectsEqual) and the
        // checked state are unchanged. This avoids needless view updates.
        if (ObjectUtils.objectsEqual(sortMode, sortOrder) && this.checked == checked) {
            return;
        }
        
        this.sortMode = sortOrder;
        this.checked = checked;
        updateViews();
    }
}
