/*
 * Builds a horizontal toolbar for the text editor with cursor-movement buttons and undo/redo
 * buttons, colored from the editor's color preferences. The constructor first settles the panel
 * color and the darkTheme flag, then lays out three groups: up/down at the left, undo/redo in a
 * centered, horizontally scrollable middle, and left/right at the right. Every button stores its
 * ToolbarAction as its view tag and shares one click listener, which forwards that tag to whatever
 * listener setActionListener last installed.
 */
package nextapp.fx.ui.textedit;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.ui.layout.ThemeBuilder;

import app.res.ColorIds;

import nextapp.fx.ui.res.Theme;

import app.core2.CountMap;

import app.ui.util.ViewUtil;

import app.drawable.ColorUtil;

class TextEditToolbar extends LinearLayout {
    enum ToolbarAction { CURSOR_UP, CURSOR_DOWN, CURSOR_LEFT, CURSOR_RIGHT, UNDO, REDO }

    interface ToolbarActionListener {
        void onAction(ToolbarAction action);
    }

    private final boolean darkTheme;
    private ToolbarActionListener actionListener;

    /**
     * Shared by every button: the action is read back from the tag set in addActionButton, and
     * clicks are dropped while no listener is installed.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ToolbarAction action = (ToolbarAction) view.getTag();
            if (actionListener != null) {
                actionListener.onAction(action);
            }
        }
    };

    TextEditToolbar(Context context) {
        super(context);

        ThemeBuilder themeBuilder = ThemeBuilder.from(context);
        Resources resources = getResources();
        int panelColor = 0;

        CountMap colorSchemePrefs = themeBuilder.resolveLightEditorColors();
        // A background count of 0 is taken as no custom editor background, so the panel falls back
        // to the theme. It uses a translucent color when the palette has the translucent flag, and
        // otherwise the action-mode background.
        if (colorSchemePrefs.getCount("background") == 0) {
            // darkTheme is final and must be assigned on every path, because addActionButton reads
            // it when the buttons are built below.
            darkTheme = themeBuilder.actionBarLight;
            if (themeBuilder.palette.getFlag(Theme.ThemeFlag.translucent)) {
                panelColor = resources.getColor(themeBuilder.actionBarLight ? ColorIds.translucentBackgroundLight :
                        ColorIds.translucentBackgroundDark);
            } else {
                panelColor = themeBuilder.palette.getColor(resources, Theme.ThemeColor.actionModeBackground);
            }
        } else {
            int bc = colorSchemePrefs.getCount("background");

            // Determine if the background is light
            //
            int luminance = ColorUtil.averageChannel(bc);
            // An average channel above 127 counts as a light background: the panel is interpolated
            // 0.07 toward opaque black and darkTheme is true. For example, 200 takes this branch,
            // while 100 takes the else branch, shifts toward opaque white and sets darkTheme
            // false.
            if (luminance > 127) {
                panelColor = ColorUtil.interpolate(bc, 0xFF000000, 0.07f, false);
                darkTheme = true;
            } else {
                panelColor = ColorUtil.interpolate(bc, 0xFFFFFFFF, 0.07f, false);
                darkTheme = false;
            }
        }

        setBackgroundColor(panelColor);

        LinearLayout panel1 = new LinearLayout(context);
        panel1.setLayoutParams(ViewUtil.linearLayoutParams(false, true));
        addView(panel1);

        FrameLayout panel2Frame = new FrameLayout(context);
        // The weighted middle frame takes all the leftover width, so panel1 and panel3 stay at the
        // two ends at their natural widths.
        panel2Frame.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        addView(panel2Frame);

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        FrameLayout.LayoutParams scrollParams = ViewUtil.frameLayoutParams(false, true);
        // Centering the scroll view keeps undo/redo in the middle when they fit, and lets them
        // scroll sideways when the toolbar is too narrow.
        scrollParams.gravity = Gravity.CENTER_HORIZONTAL;
        scrollView.setLayoutParams(scrollParams);
        panel2Frame.addView(scrollView);

        LinearLayout panel2 = new LinearLayout(context);
        panel2.setLayoutParams(ViewUtil.frameLayoutParams(false, true));
        panel2.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(panel2);

        LinearLayout panel3 = new LinearLayout(context);
        panel3.setLayoutParams(ViewUtil.linearLayoutParams(false, true));
        addView(panel3);

        addActionButton(panel1, "action_arrow_up", ToolbarAction.CURSOR_UP);
        addActionButton(panel1, "action_arrow_down", ToolbarAction.CURSOR_DOWN);
        addActionButton(panel3, "action_arrow_left", ToolbarAction.CURSOR_LEFT);
        addActionButton(panel3, "action_arrow_right", ToolbarAction.CURSOR_RIGHT);
        addActionButton(panel2, "action_undo", ToolbarAction.UNDO);
        addActionButton(panel2, "action_redo", ToolbarAction.REDO);
    }

    private void addActionButton(LinearLayout panel, String iconId, ToolbarAction action) {
        Context context = getContext();
        ImageButton imageButton = TextEditViews.createIconButton(context, iconId, darkTheme);
        imageButton.setTag(action);
        imageButton.setOnClickListener(clickListener);
        panel.addView(imageButton);
    }

    /**
     * Replaces any earlier listener; passing null stops clicks from being forwarded.
     */
    void setActionListener(ToolbarActionListener listener) {
        actionListener = listener;
    }
}
