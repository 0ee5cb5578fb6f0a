/*
 * Builds a centered message block for empty or error states: an optional icon above a line of
 * text, and optionally a button below. The icon, text and button are faded together through the
 * container's alpha. The constructor creates the icon and title views once. configure then fills
 * and styles them, and it can be called again on the same card, in which case it replaces any
 * earlier button. Both static factories construct a card and run configure once; create passes no
 * click listener, so its card has no button.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.card.TypedTextView;
import app.drawable.SizedDrawable;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import nextapp.fx.ui.res.ActionIcons;

public class MessageCard extends FrameLayout {
    /**
     * The message type sets both the container's fade level and the text type given to
     * TypedTextView.
     */
    public enum MessageType {
        DEFAULT, ERROR
    }

    /**
     * A button is added only when onClickListener is non-null; otherwise buttonText and buttonIcon
     * have no effect.
     */
    public static MessageCard createWithButton(Context context, MessageType type, CharSequence text, String icon, CharSequence buttonText,
                                               String buttonIcon, View.OnClickListener onClickListener, boolean light) {
        MessageCard messageCard = new MessageCard(context);
        messageCard.configure(type, text, icon, buttonText, buttonIcon, onClickListener, light);
        return messageCard;
    }

    public static MessageCard create(Context context, MessageType type, CharSequence headerText, String iconName, boolean lightBackground) {
        MessageCard messageCard = new MessageCard(context);
        messageCard.configure(type, headerText, iconName, null, null, null, lightBackground);
        return messageCard;
    }

    private final ThemeBuilder ui;
    private final LinearLayout container;
    private final ImageView icon;
    private final TypedTextView titleView;
    /**
     * Stays null until configure is given a click listener, and is kept so that a later configure
     * can remove it before adding a new one.
     */
    private Button button;

    public MessageCard(Context context) {
        super(context);
        this.ui = ThemeBuilder.from(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // The container wraps its content and sits centered in the frame, so the whole block stays
        // in the middle of the card.
        FrameLayout.LayoutParams containerLayoutParams = ViewUtil.frameLayoutParams(false, false);
        containerLayoutParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerLayoutParams);
        addView(container);

        icon = new ImageView(context);
        LinearLayout.LayoutParams iconLayoutParams = ViewUtil.linearLayoutParams(false, false);
        iconLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        icon.setLayoutParams(iconLayoutParams);
        // Stays hidden until configure resolves a drawable for a non-null icon name.
        icon.setVisibility(View.GONE);
        container.addView(icon);

        titleView = new TypedTextView(context);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(titleView);
    }

    public void configure(MessageType type, CharSequence headerText, String iconName, CharSequence buttonText,
                          String buttonIcon, View.OnClickListener onClickListener, boolean lightBackground) {
        // Picks the alpha from type and background: DEFAULT on a light background gives 0.2 and on
        // a dark one 0.4, while ERROR gives 0.4 and 0.6. An error is therefore drawn more opaque
        // than a default message on the same background.
        container.setAlpha(
                type == MessageType.DEFAULT ? (lightBackground ? 0.2f : 0.4f) : (lightBackground ? 0.4f : 0.6f));
        if (iconName != null) {
            Drawable iconDrawable = ActionIcons.getIconAlt(getResources(), iconName, lightBackground);
            if (iconDrawable != null) {
                // The icon is drawn at three base sizes through SizedDrawable, whatever the
                // drawable's own size.
                icon.setImageDrawable(new SizedDrawable(iconDrawable, ui.baseSize * 3));
                icon.setVisibility(View.VISIBLE);
            }
        }

        titleView.setBackgroundLight(lightBackground);
        titleView.setText(headerText);
        titleView.setType(type == MessageType.ERROR ? TypedTextView.TextType.ERROR : TypedTextView.TextType.DEFAULT);

        LinearLayout.LayoutParams headerLayoutParams = ViewUtil.linearLayoutParams(false, false);
        // The negative top margin of one base size pulls the text up toward the icon; it applies
        // only when an icon name was given.
        if (iconName != null) {
            headerLayoutParams.topMargin = -ui.baseSize;
        }
        headerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(headerLayoutParams);

        // The old button is removed first, so repeated configure calls never stack buttons in the
        // container.
        if (button != null) {
            container.removeView(button);
        }
        if (onClickListener != null) {
            button = new Button(getContext());
            // Black text on a light background and white text on a dark one keep the label
            // readable.
            button.setTextColor(lightBackground ? Color.BLACK : Color.WHITE);
            Drawable buttonFocusDrawable = ui.createStateDrawable(
                    lightBackground ? ThemeBuilder.Surface.SPECIAL_BG_LIGHT : ThemeBuilder.Surface.SPECIAL_BG_DARK,
                    ThemeBuilder.BackgroundStyle.EFFECT_ONLY, 1);
            button.setBackground(buttonFocusDrawable);

            LinearLayout.LayoutParams buttonLayoutParams = ViewUtil.linearLayoutParams(false, false);
            buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            // A top margin of three base sizes separates the button from the text above it.
            buttonLayoutParams.topMargin = ui.baseSize * 3;
            button.setLayoutParams(buttonLayoutParams);
            if (buttonIcon != null) {
                Drawable buttonIconDrawable = ActionIcons.getIconAlt(getResources(), buttonIcon, lightBackground);
                if (buttonIconDrawable != null) {
                    // The icon goes in the start (left) slot, scaled to two base sizes, and no
                    // other compound drawables are set.
                    button.setCompoundDrawablesWithIntrinsicBounds(
                            new SizedDrawable(buttonIconDrawable, ui.baseSize * 2), null, null, null);
                }
            }
            button.setText(buttonText);
            button.setOnClickListener(onClickListener);
            container.addView(button);
        }
    }
}
