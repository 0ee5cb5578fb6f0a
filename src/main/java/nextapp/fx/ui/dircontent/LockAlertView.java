/*
 * Builds a horizontal alert strip: an icon, a status text that reads locked or unlocked, and a
 * flat button. The button only forwards its click to the ActionListener the owner registers. The
 * view holds no lock state of its own; it only shows what setLocked is given.
 */
package nextapp.fx.ui.dircontent;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.drawable.ColorStateDrawable;
import app.drawable.RoundRectDrawable;
import app.ui.layout.ThemeBuilder;
import app.res.Strings;
import app.ui.util.ViewUtil;

import nextapp.fx.ui.res.ActionIcons;

class LockAlertView extends LinearLayout {
    /** Action callback. */
    interface ActionListener {
        void onAction();
    }

    /**
     * May stay null, in which case button clicks are ignored.
     */
    private ActionListener listener;
    private final TextView statusText;

    /**
     * Constructor.
     *
     * @param context Android context.
     */
    LockAlertView(Context context) {
        super(context);

        ThemeBuilder tb = ThemeBuilder.from(context);

        // Chooses the background tint by whether the theme's content surface is light.
        int dialogColor = tb.contentLight ? 0x0f000000 : 0x0fffffff;
        setBackground(new ColorStateDrawable(RoundRectDrawable.IconShape.ROUNDRECT, dialogColor, 0, 2 * tb.spacing));

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(ActionIcons.getIconAlt(getResources(), "action_lock_alert", tb.contentLight));
        iconView.setBackground(tb.createBorderedDrawable(ThemeBuilder.Surface.CONTENT, 2 * tb.spacing));
        int iconPadding = tb.baseSize;
        // Gives the icon a full baseSize of horizontal padding and half of that vertically.
        iconView.setPadding(iconPadding, iconPadding / 2, iconPadding, iconPadding / 2);
        LinearLayout.LayoutParams iconLp = ViewUtil.linearLayoutParams(false, false);
        iconLp.gravity = Gravity.CENTER_VERTICAL;
        iconView.setLayoutParams(iconLp);
        addView(iconView);

        // Created with no text; it stays empty until setLocked is first called.
        statusText = tb.createDefaultTextView(ThemeBuilder.TextStyle.CONTENT_TEXT_LIGHT, null);
        LinearLayout.LayoutParams statusTextLp = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
        statusTextLp.gravity = Gravity.CENTER_VERTICAL;
        statusText.setLayoutParams(statusTextLp);
        addView(statusText);

        Button button = tb.createButton(ThemeBuilder.Surface.CONTENT, ThemeBuilder.ButtonStyle.FLAT);
        button.setText(Strings.lock_alert_button);
        // Has the same weight of 1 as the status text, so the two split the width left over after
        // the icon.
        LinearLayout.LayoutParams buttonLp = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
        int sideMargin = tb.baseSize;
        buttonLp.leftMargin = sideMargin;
        buttonLp.rightMargin = sideMargin;
        buttonLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        button.setLayoutParams(buttonLp);
        addView(button);

        button.setOnClickListener(this::onButtonClick);
    }

    private void onButtonClick(View v) {
        if (listener != null) {
            listener.onAction();
        }
    }

    /**
     * Set the listener.
     *
     * @param listener The listener.
     */
    void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only swaps the status string; the icon and button look the same in both states.
     */
    void setLocked(boolean locked) {
        statusText.setText(locked ? Strings.lock_alert_locked : Strings.lock_alert_unlocked);
    }
}
