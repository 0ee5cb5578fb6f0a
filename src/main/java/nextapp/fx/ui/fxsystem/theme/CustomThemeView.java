/*
 * Lets the user pick a trim color pair and a text color from the presets, and shows the result on
 * a sample card. Each picker's listener writes the chosen preset's resolved colors into the stored
 * settings, with 0 meaning unset, and then recolors the card. The card fills every unset value
 * from the current Theme's defaults. refresh rereads the Theme under the stored theme name and
 * updates both pickers' previews and the card, so it is the call to make after the theme itself
 * changes.
 */
package nextapp.fx.ui.fxsystem.theme;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.card.CircleProgressView;
import app.drawable.ColorUtil;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.ThemeBuilder.Surface;

import app.cardview.CardViewBase;

import app.res.Strings;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.res.Theme.ThemeColor;
import nextapp.fx.ui.res.Theme.ThemeFlag;
import nextapp.fx.ui.res.ThemeCache;

class CustomThemeView
        extends ScrollView {

    /**
     * Supplies the size units and the label and button factories; its settings member is the store
     * that every picker writes to and the card reads from.
     */
    private final ThemeBuilder settings;
    private final AddColorView addView;
    private final Context context;
    private final Resources resources;
    private final ColorSelectorView accentPicker;
    private final ColorSelectorView textPicker;
    /**
     * The Theme loaded by the stored theme name; refresh reassigns it, and
     * AddColorView.updateColors reads it for every fallback color.
     */
    private Theme themeResources;

    CustomThemeView(Context context) {
        super(context);

        this.context = getContext();
        this.resources = getResources();
        settings = ThemeBuilder.from(context);

        themeResources = ThemeCache.getTheme(context, settings.settings.getThemeName());

        // Built before the layout because the pickers' listeners call its updateColors. Its
        // constructor reads context, resources and settings, so those must be assigned above
        // first.
        addView = new AddColorView();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding is one baseSize and vertical padding is half of it, e.g. 16 gives 16
        // and 8.
        int margin = settings.baseSize;
        int vMargin = settings.baseSize / 2;
        layout.setPadding(margin, vMargin, margin, vMargin);
        // Clipping is turned off so that children such as the card can draw into the padding and
        // outside their own bounds.
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        addView(layout);

        Surface surface = Surface.ACTIVITY;

        {
            View themeLabel = settings.createLabel(surface, Strings.accentColorLabel);
            layout.addView(themeLabel);

            accentPicker = new ColorSelectorView(context);
            accentPicker.setShowSecondary(true);
            // The stored trim accent is compared with each preset's resolved accent. A stored 0 or
            // a color with no match yields null, and the picker takes that as its selection.
            ThemePreset activePreset = ThemePreset.findByAccentColor(resources, settings.settings.getTrimColorAccent());
            accentPicker.setColor(activePreset);
            accentPicker.setOnColorSelectListener((preset) -> onPresetSelected(preset));
            layout.addView(accentPicker);
        }

        {
            View themeLabel = settings.createLabel(surface, Strings.textColorLabel);
            layout.addView(themeLabel);

            textPicker = new ColorSelectorView(context);
            textPicker.setRequireTextUse(true);
            // The text picker is also seeded through findByAccentColor, because
            // onTextColorSelected stores a preset's accent color as the text color.
            ThemePreset activePreset = ThemePreset.findByAccentColor(resources, settings.settings.getOptionTextColor());
            textPicker.setColor(activePreset);
            textPicker.setOnColorSelectListener((preset) -> onTextColorSelected(preset));
            layout.addView(textPicker);
        }

        View colorLabel = settings.createLabel(surface, Strings.previewLabel);
        layout.addView(colorLabel);

        layout.addView(addView);

        // Fills the previews and the card now that the Theme is loaded.
        refresh();
    }

    /**
     * A null preset sets both trim colors to 0, meaning unset, so updateColors falls back to the
     * Theme's defaults.
     */
    private void onPresetSelected(ThemePreset preset) {
        if (preset == null) {
            settings.settings.setTrimColors(0, 0);
        } else {
            int primary = resources.getColor(preset.primaryColorResId);
            int accent = resources.getColor(preset.accentColorResId);
            settings.settings.setTrimColors(primary, accent);
        }

        addView.updateColors();
    }

    /**
     * Stores the preset's accent color as the text color, or 0 when the selection is cleared.
     */
    private void onTextColorSelected(ThemePreset preset) {
        if (preset == null) {
            settings.settings.setOptionTextColor(0);
        } else {
            int text = resources.getColor(preset.accentColorResId);
            settings.settings.setOptionTextColor(text);
        }

        addView.updateColors();
    }

    /**
     * Rereads the Theme by the stored name. The text preview uses the Theme's optionText color and
     * falls back to defaultTrimAccent when that is 0, the same chain updateColors applies when no
     * text color is stored.
     */
    void refresh() {
        themeResources = ThemeCache.getTheme(context, settings.settings.getThemeName());
        accentPicker.setPreviewColors(
                themeResources.getColor(resources, ThemeColor.defaultTrimAccent),
                themeResources.getColor(resources, ThemeColor.defaultTrimBase));
        int textFG = themeResources.getColor(resources, ThemeColor.optionText);
        if (textFG == 0) {
            textFG = themeResources.getColor(resources, ThemeColor.defaultTrimAccent);
        }
        textPicker.setPreviewColors(textFG, 0);
        addView.updateColors();
    }

    /**
     * Sample card with a colored strip, an uppercase title and a half-size floating add button in
     * the top end corner.
     */
    private class AddColorView
            extends CardViewBase {

        private final TextView titleLabel;
        private final CircleProgressView addButton;
        private final View spacer;

        private AddColorView() {
            super(CustomThemeView.this.getContext());
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            addView(layout);

            spacer = new View(context);
            // The strip is seven quarters of baseSize high, e.g. 16 gives 28.
            spacer.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, settings.baseSize * 7 / 4));
            layout.addView(spacer);

            titleLabel = new TextView(context);
            titleLabel.setTextSize(16);
            titleLabel.setAllCaps(true);
            titleLabel.setText(Strings.previewTitle);
            // Horizontal padding is three baseSize units and vertical padding is half that, e.g.
            // 16 gives 48 and 24.
            int padding = settings.baseSize * 3;
            titleLabel.setPadding(padding, padding / 2, padding, padding / 2);
            layout.addView(titleLabel);

            addButton = settings.createFloatingButton();
            addButton.setIcon(ActionIcons.getIconAlt(resources, "action_add", false));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Scaling only shrinks the drawing; the layout still reserves the button's full
            // measured size.
            addButton.setScaleX(0.5f);
            addButton.setScaleY(0.5f);
            {
                layoutParams.topMargin = settings.baseSize * 3;
                layoutParams.gravity = Gravity.TOP | Gravity.END;
                addButton.setLayoutParams(layoutParams);
            }
            addButton.setClickable(true);
            // Added after the linear layout, so it is drawn over the strip and the title.
            addView(addButton);
        }

        /**
         * Each color takes the stored value unless that is 0, and otherwise the Theme's default.
         * For text the chain is the stored color, then optionText, then defaultTrimAccent.
         */
        private void updateColors() {
            int background = themeResources.getColor(resources, ThemeColor.actionBarBackground);
            spacer.setBackgroundColor(background);

            int primary = settings.settings.getTrimColorAccent();
            if (primary == 0) {
                primary = themeResources.getColor(resources, ThemeColor.defaultTrimAccent);
            }

            int secondary = settings.settings.getTrimColorBase();
            if (secondary == 0) {
                secondary = themeResources.getColor(resources, ThemeColor.defaultTrimBase);
            }

            int text = settings.settings.getOptionTextColor();
            if (text == 0) {
                text = themeResources.getColor(resources, ThemeColor.optionText);
                if (text == 0) {
                    text = themeResources.getColor(resources, ThemeColor.defaultTrimAccent);
                }
            }

            int contentBackground = themeResources.getColor(resources, ThemeColor.contentBackground);
            // A Theme without a content background is treated as opaque white.
            if (contentBackground == 0) {
                contentBackground = 0xFFFFFFFF;
            }

            // Uses a blend amount toward opaque white of 0.2 for light themes and 0.05 for others.
            setBackgroundColor(ColorUtil.interpolate(contentBackground, 0xFFFFFFFF,
                    themeResources.getFlag(ThemeFlag.light) ? 0.2f : 0.05f, false));

            // The accent becomes the button color and the base becomes its pressed color.
            addButton.setColor(primary);
            addButton.setPressedColor(secondary);
            titleLabel.setTextColor(text);
        }
    }
}
