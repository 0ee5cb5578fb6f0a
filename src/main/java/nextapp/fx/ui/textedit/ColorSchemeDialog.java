/*
 * Shows a menu dialog of text editor color schemes, each with a two-color swatch of foreground and
 * background. Tapping an entry saves that scheme to settings, notifies the optional listener and
 * dismisses the dialog. The first entry has a null scheme, meaning follow the theme, and its
 * swatch previews the theme's light editor colors. The entry matching the scheme loaded when the
 * dialog opened is shown as selected.
 */
package nextapp.fx.ui.textedit;

import android.content.Context;
import android.content.res.Resources;

import app.core2.CountMap;
import app.core2.Preferences;

import app.core3.ObjectUtils;

import app.drawable.ColorBarDrawable;

import items.ClickableItem;
import items.Divider;
import items.Section;
import items.TaggedStateItem;

import nextapp.fx.ui.widget.ActionBarDialog;

import app.res.Strings;

import app.ui.layout.ThemeBuilder;

class ColorSchemeDialog extends ActionBarDialog {
    interface SchemeChangeListener {
        void onSchemeChanged();
    }

    /**
     * This is read once at construction and used only to mark the selected entry.
     */
    private final CountMap currentScheme;
    private SchemeChangeListener dismissListener;
    private final ThemeBuilder appearance;

    ColorSchemeDialog(Context context) {
        super(context, DialogType.MENU);
        appearance = ThemeBuilder.from(context);
        currentScheme = settings.getTextViewColors();
        setHeader(getContext().getResources().getString(Strings.color_scheme_title));

        Section section = new Section();
        addSchemeItem(section, Strings.color_scheme_theme, null);
        section.addItem(new Divider());
        addSchemeItem(section, Strings.color_scheme_default, Preferences.SCHEME_DEFAULT);
        addSchemeItem(section, Strings.color_scheme_dark, Preferences.SCHEME_WHITE_ON_BLACK_COMPACT);
        section.addItem(new Divider());
        addSchemeItem(section, Strings.color_scheme_light, Preferences.SCHEME_BLACK_ON_WHITE_GREEN);
        addSchemeItem(section, Strings.color_scheme_contrast, Preferences.SCHEME_DARK_SLATE);
        section.addItem(new Divider());
        addSchemeItem(section, Strings.color_scheme_blue, Preferences.SCHEME_WHITE_ON_BLUE_COMPACT);
        addSchemeItem(section, Strings.color_scheme_sepia, Preferences.SCHEME_LIGHT_SLATE);
        section.addItem(new Divider());
        addSchemeItem(section, Strings.color_scheme_green, Preferences.SCHEME_GREEN_ON_BLACK_COMPACT);
        addSchemeItem(section, Strings.color_scheme_amber, Preferences.SCHEME_ORANGE_ON_BLACK_COMPACT);
        setMenuModel(section);
    }

    private void addSchemeItem(Section section, int labelId, CountMap scheme) {
        Resources res = getContext().getResources();
        ColorBarDrawable swatch = new ColorBarDrawable();
        // The swatch is a square with a side of twice the theme spacing.
        int dim = appearance.spacing * 2;
        swatch.setSize(dim, dim);
        CountMap colors = scheme;
        // The fallback colors only feed the swatch preview; the raw scheme, possibly null, is what
        // gets saved and compared.
        if (colors == null) {
            colors = appearance.lightEditorColors();
        }
        swatch.setColors(new int[]{colors.getCount("foregroundText"), colors.getCount("background")});

        // The click handler captures the raw scheme, so choosing the theme entry saves null rather
        // than the preview colors.
        TaggedStateItem item = new TaggedStateItem(res.getString(labelId), swatch, "color", true, (it) -> applyScheme(scheme, it));
        if (ObjectUtils.objectsEqual(scheme, currentScheme)) {
            item.setSelected(true);
        }
        section.addItem(item);
    }

    private void applyScheme(CountMap scheme, ClickableItem item) {
        // The scheme is saved before the listener runs, so the listener observes the new value.
        settings.saveTextViewColors(scheme);
        if (dismissListener != null) {
            dismissListener.onSchemeChanged();
        }
        dismiss();
    }

    void setDismissListener(SchemeChangeListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
