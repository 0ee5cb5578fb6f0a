/*
 * A horizontal row shows a clipboard icon beside two lines of text that report how many items the
 * clipboard holds, and it hides itself whenever that count is zero. setValue reads a Clipboard,
 * stores its count and plural flag, and picks the icon by shared or exported state. When the
 * clipboard's path changes, it also pulses the background from the palette default color to the
 * clipboard background color. setCompact switches between a rounded compact style and a flat style
 * by rebuilding the background in setColor and the text in updateText. The constructor calls
 * setValue(null) and then setCompact(false), so the row starts hidden with the flat style.
 */
package nextapp.fx.ui.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.clipboard.Clipboard;
import app.core3.ObjectUtils;
import app.ui.layout.ThemeBuilder;
import nextapp.fx.ui.animation.ViewAnimations;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.Theme;
import app.res.ColorIds;
import app.res.Strings;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

/**
 * Displays the state of a clipboard item.
 */
public class ClipboardItemView extends LinearLayout {
    /**
     * Theme source for the palette, spacing, base size, focus color and animation setting used
     * throughout.
     */
    private final ThemeBuilder displayInfo;
    private final TextView countView;
    private final TextView labelView;
    private final ImageView icon;
    /**
     * Item count from the last setValue call; zero hides the view and makes hasCount return false.
     */
    private int count;
    private boolean plural;
    private boolean compact;
    /**
     * One controller is reused by every background pulse started in setValue.
     */
    private final ViewAnimations.AnimationController colorAnimator = ViewAnimations.createController();
    /**
     * Rounded drawables exist only while compact, are created once, and are then recolored by
     * later setColor calls; the flat style sets them back to null.
     */
    private GradientDrawable normalBackground;
    private GradientDrawable focusedBackground;
    /**
     * Path of the last clipboard shown; a pulse runs only when a new item's path differs from it.
     */
    private String lastPath;

    public ClipboardItemView(Context context) {
        super(context);

        setFocusable(true);

        displayInfo = ThemeBuilder.from(context);
        Resources resources = context.getResources();
        int textColor;
        // Text color is chosen to contrast with the background: a light clipboard background gets
        // dark text, otherwise light text.
        if (displayInfo.palette.getFlag(Theme.ThemeFlag.clipboardBackgroundLight)) {
            textColor = resources.getColor(ColorIds.clipboardTextDark);
        } else {
            textColor = resources.getColor(ColorIds.clipboardTextLight);
        }

        setOrientation(HORIZONTAL);

        icon = new ImageView(context);
        icon.setPadding(displayInfo.spacing / 3, 0, 0, 0);
        icon.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(false, true, 1));
        addView(icon);

        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setPadding(displayInfo.spacing / 3, 0, displayInfo.spacing / 2 , 0);
        textContainer.setGravity(Gravity.CENTER_VERTICAL);
        textContainer.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(false, true, 1));
        textContainer.setOrientation(VERTICAL);
        addView(textContainer);

        countView = new TextView(context);
        countView.setTextSize(10);
        countView.setMaxLines(1);
        countView.setTypeface(null, Typeface.BOLD);
        countView.setTextColor(textColor);
        textContainer.addView(countView);

        labelView = new TextView(context);
        labelView.setTextSize(11);
        labelView.setMaxLines(1);
        labelView.setTextColor(textColor);
        labelView.setLayoutParams(ViewUtil.linearLayoutParams(false, false));
        textContainer.addView(labelView);

        // A null value gives count 0, so the view starts GONE with the non-shared icon.
        setValue(null);
        setShared(false);

        // Builds the initial flat background and fills in the text.
        setCompact(false);
    }

    /**
     * Compact mode puts the bare number on the top line and the bold singular or plural word below
     * it. Flat mode puts the upper-cased title on top and "count word" below, e.g. count 3 with
     * the plural flag gives "3 " followed by the plural string.
     */
    private void updateText() {
        Resources resources = getResources();
        String countLabel = resources.getString(plural ? Strings.clipboardItemsPlural : Strings.clipboardItemSingular);
        if (compact) {
            countView.setText(String.valueOf(count));
            labelView.setText(countLabel);
            labelView.setTypeface(Fonts.bold);
            LinearLayout.LayoutParams params = ViewUtil.linearLayoutParams(false, false);
            // A negative margin of a quarter base size pulls the two lines together; for example,
            // base size 48 gives a margin of -12 px.
            params.bottomMargin = -displayInfo.baseSize / 4;
            countView.setLayoutParams(params);
        } else {
            countView.setText(resources.getString(Strings.clipboardTitle).toUpperCase());
            String text = count + " " + countLabel;
            labelView.setText(text);
            labelView.setTypeface(Typeface.DEFAULT);
            countView.setLayoutParams(ViewUtil.linearLayoutParams(false, false));
        }
    }

    /**
     * The icon name depends on shared state, and the alternate variant is chosen to suit a light
     * or dark background.
     */
    private void setShared(boolean shared) {
        boolean lightBackground = displayInfo.palette.getFlag(Theme.ThemeFlag.clipboardBackgroundLight);
        icon.setImageDrawable(ActionIcons.getIconAlt(getResources(), shared ? "action_paste_shared" : "action_paste", lightBackground));
    }

    public boolean hasCount() {
        return count != 0;
    }

    /**
     * The focused state is added before the empty state set because StateListDrawable uses the
     * first state set that matches, and the empty set matches every state.
     */
    public void setColor(int color) {
        int focusedColor = displayInfo.focusedControlColor(ThemeBuilder.Surface.WINDOW);
        StateListDrawable stateList = new StateListDrawable();

        if (compact) {
            if (normalBackground == null || focusedBackground == null) {
                normalBackground = new GradientDrawable();
                // Corners round to a third of the base size, e.g. 16 px for a base size of 48.
                normalBackground.setCornerRadius((displayInfo.baseSize / 3f));
                focusedBackground = new GradientDrawable();
                focusedBackground.setCornerRadius((displayInfo.baseSize / 3f));
            }
            normalBackground.setColor(color);
            focusedBackground.setColor(focusedColor);
            stateList.addState(new int[]{android.R.attr.state_focused}, focusedBackground);
            stateList.addState(new int[]{}, normalBackground);
        } else {
            // The flat style drops the cached rounded drawables, so the next switch to compact
            // creates new ones.
            normalBackground = null;
            focusedBackground = null;
            stateList.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(focusedColor));
            stateList.addState(new int[]{}, new ColorDrawable(color));
        }

        setBackground(stateList);
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
        // The background is rebuilt because its drawable type depends on the compact flag just
        // set.
        setColor(displayInfo.palette.getColor(getResources(), Theme.ThemeColor.clipboardBackground));
        updateText();
    }

    public void setValue(Clipboard<?> clipboardItem) {
        Resources resources = getResources();
        count = clipboardItem == null ? 0 : clipboardItem.getCount();
        plural = clipboardItem != null && clipboardItem.plural;

        // Text is refreshed only when the view becomes visible; while hidden, the old text is
        // kept.
        if (count == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            updateText();
        }

        // An item counts as shared when it is either shared or exported, which selects the shared
        // paste icon.
        boolean shared = clipboardItem != null && (clipboardItem.isShared() || clipboardItem.isExported());
        setShared(shared);

        if (clipboardItem != null) {
            String path = clipboardItem.path;
            if (!ObjectUtils.objectsEqual(path, lastPath)) {
                lastPath = path;

                // The pulse runs from the palette default color back to the clipboard background
                // over 500 ms. When animations are off, lastPath is still updated and no pulse is
                // ever shown for that path.
                int color = displayInfo.palette.getColor(resources, Theme.ThemeColor.clipboardBackground);
                int pulseColor = displayInfo.palette.getDefaultColor(resources);
                if (displayInfo.settings.isAnimation()) {
                    ViewAnimations.animateBackgroundColor(500L, colorAnimator, this, "color", pulseColor, color);
                }
            }
        }
    }
}
