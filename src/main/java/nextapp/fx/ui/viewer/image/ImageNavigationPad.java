/*
 * A D-pad style overlay with two rows of three buttons: zoom out, up and zoom in on top; left,
 * down and right below. Each NavButton keeps its NavAction as its view tag and shares a single
 * click listener, which reads the tag back and passes it to the NavigationListener, if one is set.
 * Holding Enter or D-pad center on a button turns into a stream of repeated clicks.
 */
package nextapp.fx.ui.viewer.image;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.drawable.RoundRectDrawable;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import nextapp.fx.ui.res.ActionIcons;

class ImageNavigationPad extends LinearLayout {
    interface NavigationListener {
        void onNavigate(NavAction action);
    }

    enum NavAction {
        UP("action_arrow_up"),
        DOWN("action_arrow_down"),
        LEFT("action_arrow_left"),
        RIGHT("action_arrow_right"),
        ZOOM_IN("action_zoom_in"),
        ZOOM_OUT("action_zoom_out");

        /**
         * Name passed to ActionIcons.getIconAlt to pick the button's icon.
         */
        private final String iconName;

        NavAction(String iconName) {
            this.iconName = iconName;
        }
    }

    /**
     * Inner class, so it can use the pad's theme, resources and shared click listener, all set
     * before any button is built.
     */
    private class NavButton extends ImageButton {
        /**
         * Zero means no key is being held; onKeyUp resets both to zero.
         */
        private long lastKeyDownTime = 0, lastClickTime = 0;

        private NavButton(NavAction direction) {
            super(ImageNavigationPad.this.getContext());
            setBackground(theme.createBackground(ThemeBuilder.Surface.SPECIAL_BG_DARK, ThemeBuilder.BackgroundStyle.EFFECT_ONLY));
            setImageDrawable(ActionIcons.getIconAlt(resources, direction.iconName, false));
            setTag(direction);
            setLayoutParams(ViewUtil.linearLayoutParamsMargins(false, theme.baseSize, theme.baseSize, theme.baseSize, theme.baseSize));
            setOnClickListener(buttonClickListener);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Repeat clicks while the key is held.
                    long timeNow = SystemClock.elapsedRealtime();
                    // The first key-down of a press goes to the superclass, so a single press
                    // still clicks in the usual way.
                    if (lastKeyDownTime == 0) {
                        lastKeyDownTime = timeNow;
                        return super.onKeyDown(keyCode, event);
                    }
                    // Repeats start 200 ms after the first key-down and then fire at most every 50
                    // ms: with a first press at 1000, a repeat at 1150 is ignored, 1250 clicks,
                    // 1280 is skipped and 1310 clicks.
                    if (timeNow > lastKeyDownTime + 200) {
                        if (timeNow > lastClickTime + 50) {
                            lastClickTime = timeNow;
                            performClick();
                        }
                    }
                    // Repeat events are consumed even when no click fires, so the superclass does
                    // not handle them on its own.
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Any key-up clears both times, so the next press starts a fresh delay.
            lastKeyDownTime = lastClickTime = 0;
            return super.onKeyUp(keyCode, event);
        }
    }

    private final ThemeBuilder theme;
    private final Resources resources;

    private NavigationListener navigationCallback;

    public ImageNavigationPad(Context context) {
        this(context, null);
    }

    public ImageNavigationPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        theme = ThemeBuilder.from(context);
        resources = getResources();
        setOrientation(VERTICAL);
        // Rounded background with corner radius and inner padding both equal to the theme's base
        // size.
        setBackground(new RoundRectDrawable(RoundRectDrawable.IconShape.ROUNDRECT, 0x4f00_0000, theme.baseSize, theme.baseSize));
        setPadding(theme.baseSize, theme.baseSize, theme.baseSize, theme.baseSize);

        LinearLayout linearLayout1 = new LinearLayout(context);
        linearLayout1.addView(new NavButton(NavAction.ZOOM_OUT));
        linearLayout1.addView(new NavButton(NavAction.UP));
        linearLayout1.addView(new NavButton(NavAction.ZOOM_IN));
        addView(linearLayout1);

        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.addView(new NavButton(NavAction.LEFT));
        linearLayout2.addView(new NavButton(NavAction.DOWN));
        linearLayout2.addView(new NavButton(NavAction.RIGHT));
        addView(linearLayout2);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor builds the NavButtons.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (navigationCallback != null) {
                // The tag is always the NavAction set in the NavButton constructor. Clicks made
                // before a listener is set are dropped.
                navigationCallback.onNavigate((NavAction) v.getTag());
            }
        }
    };

    void setNavigationListener(NavigationListener navigationCallback) {
        this.navigationCallback = navigationCallback;
    }
}
