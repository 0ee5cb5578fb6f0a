/*
 * Builds a focusable list row that shows a titled value with an optional icon and a trailing close
 * button, and reports taps through a two-method listener. The row and its button each get a fresh
 * id so that left and right focus moves can link the two. A click on the row body calls
 * onRowSelected and a click on the button calls onCloseRequested. A null listener makes both
 * clicks do nothing.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.card.ListItemView;
import app.ui.layout.ThemeBuilder;
import nextapp.fx.ui.res.ActionIcons;
import app.text.SpanText;
import app.ui.util.IdSequence;
import app.ui.util.ViewUtil;

class ActionRowView extends ListItemView {
    interface ActionListener {
        void onCloseRequested();

        void onRowSelected();
    }

    ActionRowView(Context context, ThemeBuilder theme, int textId, String iconKey, String valueText, ActionListener listener) {
        super(context);

        setId(IdSequence.nextId());
        Resources res = getResources();

        setFocusable(true);
        setBackground(theme.createBackground(ThemeBuilder.Surface.CONTENT, ThemeBuilder.BackgroundStyle.DEFAULT));
        setTextColor(theme.contentTextColor);

        // With a null iconKey, neither an icon size nor a drawable is set, so the row shows text
        // only.
        if (iconKey != null) {
            // The icon side is 2.4 times the theme spacing, using integer division; a spacing of
            // 10 gives a 24 by 24 icon.
            setIconSize(theme.spacing * 24 / 10, theme.spacing * 24 / 10);
            Drawable icon = ActionIcons.getIconAlt(getResources(), iconKey, theme.contentLight);
            setIconDrawable(icon, false);
        }

        CharSequence title = SpanText.capitalWords(res.getString(textId));
        setTitle(title);
        setLine1Text(valueText);

        ImageButton closeButton = theme.createImageButton();
        closeButton.setId(IdSequence.nextId());
        // Focus is linked both ways: the button's left move returns to the row, and the row's
        // right move (set once the button has its id) goes to the button.
        closeButton.setNextFocusLeftId(getId());
        Drawable closeIcon = ActionIcons.getIconAlt(res, "action_x", theme.contentLight);
        closeButton.setImageDrawable(closeIcon);
        closeButton.setOnClickListener(view -> onCloseClick(listener, view));
        LinearLayout.LayoutParams buttonLayoutParams = ViewUtil.linearLayoutParams(false, true);
        buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        closeButton.setLayoutParams(buttonLayoutParams);
        appendView(closeButton);

        setNextFocusRightId(closeButton.getId());

        setOnClickListener(view -> onRowClick(listener, view));
    }

    private static void onCloseClick(ActionListener listener, View view) {
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    private static void onRowClick(ActionListener listener, View view) {
        if (listener != null) {
            listener.onRowSelected();
        }
    }
}
