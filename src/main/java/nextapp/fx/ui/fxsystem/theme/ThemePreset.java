package nextapp.fx.ui.fxsystem.theme;

import android.content.res.Resources;

import resource.ColorResources;
import app.res.Strings;

/**
 * Color pairs offered in the theme pickers, grouped by title. All presets are dark unless flagged
 * light.
 */
enum ThemePreset {

    MATERIAL_BLUE(ColorResources.materialBluePrimary, ColorResources.materialBlueAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_LIGHT_BLUE(ColorResources.materialLightBluePrimary, ColorResources.materialLightBlueAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_GREEN(ColorResources.materialGreenPrimary, ColorResources.materialGreenAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_LIGHT_GREEN(ColorResources.materialLightGreenPrimary, ColorResources.materialLightGreenAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_YELLOW(ColorResources.materialYellowPrimary, ColorResources.materialYellowAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_AMBER(ColorResources.materialAmberPrimary, ColorResources.materialAmberAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_ORANGE(ColorResources.materialOrangePrimary, ColorResources.materialOrangeAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_DEEP_ORANGE(ColorResources.materialDeepOrangePrimary, ColorResources.materialDeepOrangeAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_RED(ColorResources.materialRedPrimary, ColorResources.materialRedAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_PINK(ColorResources.materialPinkPrimary, ColorResources.materialPinkAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_PURPLE(ColorResources.materialPurplePrimary, ColorResources.materialPurpleAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_DEEP_PURPLE(ColorResources.materialDeepPurplePrimary, ColorResources.materialDeepPurpleAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_INDIGO(ColorResources.materialIndigoPrimary, ColorResources.materialIndigoAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_CYAN(ColorResources.materialCyanPrimary, ColorResources.materialCyanAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_TEAL(ColorResources.materialTealPrimary, ColorResources.materialTealAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_LIME(ColorResources.materialLimePrimary, ColorResources.materialLimeAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_BLUE_GRAY(ColorResources.materialBlueGrayPrimary, ColorResources.materialBlueGrayAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_BROWN(ColorResources.materialBrownPrimary, ColorResources.materialBrownAccent, Strings.presetGroupMaterial, 0),

    HOLO_BLUE(ColorResources.holoBluePrimary, ColorResources.holoBlueAccent, Strings.presetGroupHolo, 0),
    HOLO_GREEN(ColorResources.holoGreenPrimary, ColorResources.holoGreenAccent, Strings.presetGroupHolo, 0),
    HOLO_ORANGE(ColorResources.holoOrangePrimary, ColorResources.holoOrangeAccent, Strings.presetGroupHolo, 0),
    HOLO_RED(ColorResources.holoRedPrimary, ColorResources.holoRedAccent, Strings.presetGroupHolo, 0),
    HOLO_PURPLE(ColorResources.holoPurplePrimary, ColorResources.holoPurpleAccent, Strings.presetGroupHolo, 0),

    STEEL_BLUE(ColorResources.steelBluePrimary, ColorResources.steelBlueAccent, Strings.presetGroupOther, 0),
    SILVER_GREEN(ColorResources.silverGreenPrimary, ColorResources.silverGreenAccent, Strings.presetGroupOther, 0),
    LIGHT_GREEN(ColorResources.lightGreenPrimary, ColorResources.lightGreenAccent, Strings.presetGroupOther, 0),
    FUCHSIA(ColorResources.fuchsiaPrimary, ColorResources.fuchsiaAccent, Strings.presetGroupOther, 0),
    ANDROID_GREEN(ColorResources.androidGreenPrimary, ColorResources.androidGreenAccent, Strings.presetGroupOther, 0),
    DARK_ORANGE(ColorResources.darkOrangePrimary, ColorResources.darkOrangeAccent, Strings.presetGroupOther, 0),
    DARK_RED(ColorResources.darkRedPrimary, ColorResources.darkRedAccent, Strings.presetGroupOther, 0),

    WHITE(ColorResources.whitePrimary, ColorResources.whiteAccent, Strings.presetGroupOther, ThemePreset.FLAG_LIGHT),
    GRAY(ColorResources.grayPrimary, ColorResources.grayAccent, Strings.presetGroupOther, ThemePreset.FLAG_LIGHT),

    ;

    /**
     * The only flag bit read. Any flags value without this bit set gives a dark preset.
     */
    private static final int FLAG_LIGHT = 0x0001;

    public final boolean dark;
    public final int primaryColorResId;
    public final int accentColorResId;
    public final int titleResId;

    ThemePreset(int primaryColorResId, int accentColorResId, int titleResId, int flags) {
        this.primaryColorResId = primaryColorResId;
        this.accentColorResId = accentColorResId;
        this.titleResId = titleResId;
        // Inverts the flag: 0 gives dark = true, and FLAG_LIGHT gives dark = false.
        this.dark = (flags & FLAG_LIGHT) == 0;
    }

    /**
     * Matches a resolved color value against each preset's resolved accent color, returning the
     * first match in declaration order. Presets that share an accent color can never be returned
     * after the first of them.
     */
    public static ThemePreset findByAccentColor(Resources resources, int color) {
        // A color of 0 means "not set" to the callers, so it never matches a preset.
        if (color == 0) {
            return null;
        }

        for (ThemePreset preset : values()) {
            if (preset.accentColorResId != 0) {
                if (resources.getColor(preset.accentColorResId) == color) {
                    return preset;
                }
            }
        }

        return null;
    }
}
