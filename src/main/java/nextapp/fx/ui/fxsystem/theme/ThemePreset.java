/*
 * Fixed list of color presets, each holding a primary and an accent color resource id, a group
 * title resource id and a dark flag. Presets are looked up by resolved accent color, which maps a
 * stored color value back to the preset that produced it.
 */
package nextapp.fx.ui.fxsystem.theme;

import android.content.res.Resources;

import app.res.ColorIds;
import app.res.Strings;

enum ThemePreset {

    /**
     * Material group: eighteen presets, all dark.
     */
    MATERIAL_BLUE(ColorIds.materialBluePrimary, ColorIds.materialBlueAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_LIGHT_BLUE(ColorIds.materialLightBluePrimary, ColorIds.materialLightBlueAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_GREEN(ColorIds.materialGreenPrimary, ColorIds.materialGreenAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_LIGHT_GREEN(ColorIds.materialLightGreenPrimary, ColorIds.materialLightGreenAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_YELLOW(ColorIds.materialYellowPrimary, ColorIds.materialYellowAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_AMBER(ColorIds.materialAmberPrimary, ColorIds.materialAmberAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_ORANGE(ColorIds.materialOrangePrimary, ColorIds.materialOrangeAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_DEEP_ORANGE(ColorIds.materialDeepOrangePrimary, ColorIds.materialDeepOrangeAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_RED(ColorIds.materialRedPrimary, ColorIds.materialRedAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_PINK(ColorIds.materialPinkPrimary, ColorIds.materialPinkAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_PURPLE(ColorIds.materialPurplePrimary, ColorIds.materialPurpleAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_DEEP_PURPLE(ColorIds.materialDeepPurplePrimary, ColorIds.materialDeepPurpleAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_INDIGO(ColorIds.materialIndigoPrimary, ColorIds.materialIndigoAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_CYAN(ColorIds.materialCyanPrimary, ColorIds.materialCyanAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_TEAL(ColorIds.materialTealPrimary, ColorIds.materialTealAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_LIME(ColorIds.materialLimePrimary, ColorIds.materialLimeAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_BLUE_GRAY(ColorIds.materialBlueGrayPrimary, ColorIds.materialBlueGrayAccent, Strings.presetGroupMaterial, 0),
    MATERIAL_BROWN(ColorIds.materialBrownPrimary, ColorIds.materialBrownAccent, Strings.presetGroupMaterial, 0),

    /**
     * Holo group: five presets, all dark.
     */
    HOLO_BLUE(ColorIds.holoBluePrimary, ColorIds.holoBlueAccent, Strings.presetGroupHolo, 0),
    HOLO_GREEN(ColorIds.holoGreenPrimary, ColorIds.holoGreenAccent, Strings.presetGroupHolo, 0),
    HOLO_ORANGE(ColorIds.holoOrangePrimary, ColorIds.holoOrangeAccent, Strings.presetGroupHolo, 0),
    HOLO_RED(ColorIds.holoRedPrimary, ColorIds.holoRedAccent, Strings.presetGroupHolo, 0),
    HOLO_PURPLE(ColorIds.holoPurplePrimary, ColorIds.holoPurpleAccent, Strings.presetGroupHolo, 0),

    /**
     * The Other group starts here; its last two entries are the only light presets.
     */
    STEEL_BLUE(ColorIds.steelBluePrimary, ColorIds.steelBlueAccent, Strings.presetGroupOther, 0),
    SILVER_GREEN(ColorIds.silverGreenPrimary, ColorIds.silverGreenAccent, Strings.presetGroupOther, 0),
    LIGHT_GREEN(ColorIds.lightGreenPrimary, ColorIds.lightGreenAccent, Strings.presetGroupOther, 0),
    FUCHSIA(ColorIds.fuchsiaPrimary, ColorIds.fuchsiaAccent, Strings.presetGroupOther, 0),
    ANDROID_GREEN(ColorIds.androidGreenPrimary, ColorIds.androidGreenAccent, Strings.presetGroupOther, 0),
    DARK_ORANGE(ColorIds.darkOrangePrimary, ColorIds.darkOrangeAccent, Strings.presetGroupOther, 0),
    DARK_RED(ColorIds.darkRedPrimary, ColorIds.darkRedAccent, Strings.presetGroupOther, 0),

    WHITE(ColorIds.whitePrimary, ColorIds.whiteAccent, Strings.presetGroupOther, ThemePreset.FLAG_LIGHT),
    GRAY(ColorIds.grayPrimary, ColorIds.grayAccent, Strings.presetGroupOther, ThemePreset.FLAG_LIGHT),

    ;

    /**
     * The bit in the flags argument that marks a preset as light; any flag value without it leaves
     * the preset dark.
     */
    private static final int FLAG_LIGHT = 0x0001;

    /**
     * True unless FLAG_LIGHT was passed, so only WHITE and GRAY are false.
     */
    public final boolean dark;
    /**
     * Color resource ids, not colors; callers resolve them with Resources.getColor.
     */
    public final int primaryColorResId;
    public final int accentColorResId;
    /**
     * String resource id of the preset's group, shared by every preset in that group.
     */
    public final int titleResId;

    ThemePreset(int primaryColorResId, int accentColorResId, int titleResId, int flags) {
        this.primaryColorResId = primaryColorResId;
        this.accentColorResId = accentColorResId;
        this.titleResId = titleResId;
        this.dark = (flags & FLAG_LIGHT) == 0;
    }

    /**
     * Scans presets in declaration order and returns the first one whose resolved accent equals
     * color, so if two presets resolve to the same value the earlier one wins. Color 0 means unset
     * and yields null without a scan, as does a color that no preset matches. Presets with accent
     * id 0 are skipped.
     */
    public static ThemePreset findByAccentColor(Resources resources, int color) {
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
