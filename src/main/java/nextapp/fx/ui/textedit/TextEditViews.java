/*
 * Static factories for editor widgets: a bare LinearLayout, a single-line EditText with fixed
 * light-on-dark text styling, and an icon ImageButton whose background surface and icon variant
 * both follow the darkTheme flag.
 */
package nextapp.fx.ui.textedit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.ui.layout.ThemeBuilder;

import app.res.DrawableIds;

import nextapp.fx.ui.res.ActionIcons;

import app.ui.util.ViewUtil;

class TextEditViews {
    static LinearLayout createLayout(Context context) {
        return new LinearLayout(context);
    }

    static EditText createEditText(Context context) {
        EditText editText = new EditText(context);
        int padding = ViewUtil.spToPx(context, 10);
        editText.setHintTextColor(0xAFAFAFAF);
        editText.setTextColor(0xFFFFFFFF);
        editText.setBackgroundResource(DrawableIds.editTextBackgroundDark);
        // Horizontal padding is 10sp and vertical padding a fifth of that by integer division,
        // e.g. 30px at the sides and 6px top and bottom when 10sp converts to 30px.
        editText.setPadding(padding, padding / 5, padding, padding / 5);
        editText.setSingleLine();
        editText.setTextSize(15);
        return editText;
    }

    static ImageButton createIconButton(Context context, String iconId, boolean darkTheme) {
        int padding = ViewUtil.spToPx(context, 10);
        ImageButton imageButton = new ImageButton(context);
        ThemeBuilder theme = ThemeBuilder.from(context);
        // darkTheme true selects the SPECIAL_BG_LIGHT surface and false selects SPECIAL_BG_DARK;
        // the same flag goes to getIconAlt to pick the icon.
        Drawable backgroundDrawable = theme.createBackground(darkTheme ? ThemeBuilder.Surface.SPECIAL_BG_LIGHT :
                ThemeBuilder.Surface.SPECIAL_BG_DARK, ThemeBuilder.BackgroundStyle.EFFECT_ONLY);
        imageButton.setBackground(backgroundDrawable);
        imageButton.setPadding(padding, padding, padding, padding);
        Drawable icon = ActionIcons.getIconAlt(context.getResources(), iconId, darkTheme);
        imageButton.setImageDrawable(icon);
        return imageButton;
    }
}
