/*
 * A vertical, focusable tile with an icon centred above a label of at most two lines, which is cut
 * short with an ellipsis at its end.
 */
package app.ui.dialog2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.layout.ThemeBuilder;
import app.ui.util.Fonts;

import nextapp.maui.ui.IconView;

import static app.ui.util.ViewUtil.linearLayoutParams;

class IconTextView extends LinearLayout {
    private final IconView iconView;
    private final TextView labelView;

    IconTextView(Context context) {
        super(context);

        ThemeBuilder ui = ThemeBuilder.from(context);

        setFocusable(true);
        setOrientation(VERTICAL);
        // Draws only the touch and focus effect over the window surface, with no fill of its own.
        setBackground(ui.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.EFFECT_ONLY));

        iconView = new IconView(getContext());
        LinearLayout.LayoutParams iconViewLayoutParams = linearLayoutParams(false, false);
        iconViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(iconViewLayoutParams);
        addView(iconView);

        labelView = new TextView(context);
        labelView.setTypeface(Fonts.regular);
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setMaxLines(2);
        LinearLayout.LayoutParams labelViewLayoutParams = linearLayoutParams(false, false);
        // A fixed width of four and a half base sizes keeps every label the same width, so long
        // labels wrap instead of widening the tile.
        labelViewLayoutParams.width = 9 * ui.baseSize / 2;
        labelViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        labelView.setLayoutParams(labelViewLayoutParams);
        addView(labelView);
    }

    void setContent(CharSequence label, Drawable icon) {
        // The icon is passed with a false flag, and the label text then replaces any earlier
        // content.
        iconView.setIcon(icon, false);
        labelView.setText(label);
    }
}
