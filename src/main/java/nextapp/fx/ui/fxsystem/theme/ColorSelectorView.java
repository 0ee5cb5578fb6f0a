/*
 * Offers a two-way color choice: a default option that clears the color, and a custom option that
 * opens a dialog of theme preset swatches. Either choice goes through applyColor, which updates
 * the checked option and its preview via setColor and then tells the listener, passing null for
 * the default. setColor remembers the last non-null preset so the custom option can restore it.
 * The requireTextUse and showSecondary flags are read when the dialog is built and when colors are
 * shown, so they should be set before those calls.
 */
package nextapp.fx.ui.fxsystem.theme;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.core3.ObjectUtils;

import nextapp.fx.ui.widget.ActionBarDialog;

import app.ui.layout.ThemeBuilder;

import app.ui.util.ViewUtil;

import app.res.Strings;

import app.card.ColorSwatch;
import app.card.FlowLayout;
import app.card.OptionView;

public class ColorSelectorView extends LinearLayout {

    private class ColorPickerDialog extends ActionBarDialog {

        private ColorPickerDialog(Context context) {
            super(context, DialogType.DEFAULT_WITH_CLOSE);

            setHeader(Strings.colorPickerTitle);

            LinearLayout content = getDefaultContentLayout();

            ThemePreset[] themePresets = ThemePreset.values();

            // Null forces a section to be created for the first preset.
            FlowLayout flowLayout = null;
            int lastTitleRes = 0;
            for (ThemePreset themePreset : themePresets) {
                boolean darkuse = themePreset.dark;

                // When requireTextUse is set, only presets marked dark are offered.
                if (requireTextUse & !darkuse) {
                    continue;
                }

                // A preset with no accent resource gets 0 for both colors, so neither resource is
                // read.
                int accentColor = themePreset.accentColorResId == 0 ? 0 : resources.getColor(themePreset.accentColorResId);
                int primaryColor = themePreset.accentColorResId == 0 ? 0 : resources.getColor(themePreset.primaryColorResId);

                // Start a new titled group whenever the preset's title changes.
                if (flowLayout == null || lastTitleRes != themePreset.titleResId) {
                    // Grouping relies on presets with the same title being next to each other in
                    // enum order; a title that comes back after a different one starts a second
                    // section.
                    lastTitleRes = themePreset.titleResId;

                    View sectionLabel = ui.createLabel(ThemeBuilder.Surface.ACTIVITY, lastTitleRes);
                    content.addView(sectionLabel);

                    flowLayout = new FlowLayout(context);
                    flowLayout.setLayoutParams(ViewUtil.linearLayoutParamsMargins(false,
                            ui.baseSize, ui.baseSize / 2, ui.baseSize, ui.baseSize / 2));
                    content.addView(flowLayout);
                }

                ColorSwatch swatch = new ColorSwatch(getContext());
                // With showSecondary, the swatch shows the primary color with the accent as its
                // second color.
                if (showSecondary) {
                    swatch.setColorSecondary(accentColor);
                    swatch.setColor(primaryColor);
                } else {
                    swatch.setColor(accentColor);
                }
                swatch.setSelectionColor(ui.trimAccentColor());
                swatch.setOnClickListener(this::onColorClicked);
                // The tag carries the preset back to onColorClicked.
                swatch.setTag(themePreset);
                if (ObjectUtils.objectsEqual(themePreset, selectedColor)) {
                    swatch.setChecked(true);
                }
                flowLayout.addView(swatch);
            }
        }

        /**
         * Applies the clicked preset, which also notifies the listener, then closes the picker.
         */
        private void onColorClicked(View view) {
            ThemePreset themePreset = (ThemePreset) view.getTag();
            applyColor(themePreset);
            dismiss();
        }
    }

    public interface OnColorSelectListener {
        void onColorSelected(ThemePreset color);
    }

    private OnColorSelectListener colorSelectListener;
    private boolean requireTextUse = false;
    private boolean showSecondary = false;
    /**
     * Field initializers run after the superclass constructor, so getResources is available here.
     */
    private final Resources resources = getResources();
    private ThemePreset selectedColor;
    private final OptionView primaryOption;
    private final OptionView secondaryOption;
    /**
     * The most recent non-null preset. It is kept while the default option is selected so the
     * custom option can bring it back.
     */
    private ThemePreset lastColor;

    public ColorSelectorView(Context context) {
        this(context, null);
    }

    public ColorSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ThemeBuilder theme = ThemeBuilder.from(context);

        primaryOption = theme.createOptionItem(ThemeBuilder.Surface.ACTIVITY);
        primaryOption.setOptionSize(theme.baseSize * 4);
        primaryOption.setPadding(theme.baseSize / 2, theme.baseSize / 2, theme.baseSize / 2, theme.baseSize / 2);
        primaryOption.setText(resources.getString(Strings.colorDefault));
        primaryOption.setOnClickListener((view) -> ColorSelectorView.this.onDefaultClicked(view));
        addView(primaryOption);

        secondaryOption = theme.createOptionItem(ThemeBuilder.Surface.ACTIVITY);
        secondaryOption.setOptionSize(theme.baseSize * 4);
        secondaryOption.setPadding(theme.baseSize / 2, theme.baseSize / 2, theme.baseSize / 2, theme.baseSize / 2);
        secondaryOption.setText(resources.getString(Strings.colorCustom));
        secondaryOption.setOnClickListener((view) -> ColorSelectorView.this.onMoreClicked(view));
        addView(secondaryOption);
    }

    private void onDefaultClicked(View view) {
        applyColor(null);
    }

    // Re-applies the last custom color, then lets the user pick another one.
    private void onMoreClicked(View view) {
        // With no earlier custom color, the selection stays as it is until a swatch is picked.
        if (lastColor != null) {
            applyColor(lastColor);
        }
        (new ColorPickerDialog(getContext())).show();
    }

    /**
     * The view updates before the listener runs, so the listener sees the new checked state.
     */
    private void applyColor(ThemePreset preset) {
        setColor(preset);
        if (colorSelectListener != null) {
            colorSelectListener.onColorSelected(preset);
        }
    }

    /**
     * Only the default option previews these colors. With showSecondary and a nonzero secondary,
     * the two are swapped: setPreviewColors(P, S) shows S as the main color and P as the second. A
     * zero secondary falls back to P alone.
     */
    public void setPreviewColors(int primary, int secondary) {
        if (showSecondary && secondary != 0) {
            primaryOption.setColor(secondary);
            primaryOption.setColorSecondary(primary);
        } else {
            primaryOption.setColor(primary);
            primaryOption.setColorSecondary(0);
        }
    }

    /**
     * Does not notify the listener; only applyColor does. A null preset checks the default option
     * and leaves the custom option's colors unchanged.
     */
    public void setColor(ThemePreset colorId) {
        this.selectedColor = colorId;

        if (colorId == null) {
            primaryOption.setChecked(true);
            secondaryOption.setChecked(false);
        } else {
            lastColor = selectedColor;
            primaryOption.setChecked(false);
            secondaryOption.setChecked(true);
            if (showSecondary) {
                secondaryOption.setColor(resources.getColor(colorId.primaryColorResId));
                secondaryOption.setColorSecondary(resources.getColor(colorId.accentColorResId));
            } else {
                secondaryOption.setColor(resources.getColor(colorId.accentColorResId));
            }
        }
    }

    public void setOnColorSelectListener(OnColorSelectListener colorSelectListener) {
        this.colorSelectListener = colorSelectListener;
    }

    public void setRequireTextUse(boolean requireTextUse) {
        this.requireTextUse = requireTextUse;
    }

    public void setShowSecondary(boolean showSecondary) {
        this.showSecondary = showSecondary;
    }
}
