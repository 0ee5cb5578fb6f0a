/*
 * Holds one theme as three enum-keyed maps: colours mapped to resource ids, boolean flags, and
 * string items. Package-private setters fill the maps while a theme document is parsed, and public
 * getters read them afterwards. A shared base theme is built once in the static initializer with a
 * few light-theme flags and header and action bar colours. Colour lookups treat a missing entry
 * and a stored zero alike as "no colour", and resolve any other id through the supplied Resources
 * at call time.
 */
package nextapp.fx.ui.res;

import android.content.res.Resources;

import app.res.ColorIds;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Theme {
    /**
     * Initialized before BASE_THEME and the static block, since static initializers run in text
     * order; holds the name of every ThemeFlag constant in a read-only set, so a string can be
     * tested without catching an exception from valueOf.
     */
    static final Set<String> FLAG_NAMES = getFlagNames();
    /**
     * Filled in by the static block below and shared by every caller, so any change to it is seen
     * everywhere; ThemeCache returns it when even the default theme cannot be loaded.
     */
    static final Theme BASE_THEME = new Theme();

    public enum ThemeItemKey {

    }

    /**
     * Each constant is a key a theme document may set, matched by exact name through valueOf in
     * ThemeParser, so renaming a constant stops documents that use the old name from setting it.
     */
    public enum ThemeColor {
        menuBackground,
        windowBackground,
        contentBackground,
        headerForeground,
        headerBackground,
        headerForegroundInactive,
        headerBackgroundInactive,
        drawerHeaderBackground,
        drawerActionButtonBackground,
        boxBackground,
        boxPressedBackground,
        boxEffectOnlyPressedBackground,
        boxFlatPressedBackground,
        specialTextColor,
        controlFocusedBackground,
        controlSelectionBackground,
        selectionBackground,
        selectionFocusedBackground,
        selectionPressedBackground,
        clipboardBackground,
        clipboardAnnounceBackground,
        usageGradientStart,
        usageGradientEnd,
        defaultTrimBase,
        defaultTrimAccent,
        optionText,
        actionBarBackground,
        actionBarBackgroundOpaque,
        actionModeBackground,
        activeWindowTrim,
        controlMenuCapColor,
        editorBackground,
        editorText,
        editorIndex,
        editorHex,
        progressComplete,
        progressRemaining,
        tabActivityActionBarBackground,
        navigationBarAccentBackground,
        navigationBarDarkBackground,
        navigationBarLightBackground
    }

    /**
     * These names are copied into FLAG_NAMES and must match the name attribute of option tags
     * exactly.
     */
    public enum ThemeFlag {
        clipboardBackgroundLight,
        headerLowContrastIcons,
        headerBackgroundLight,
        actionBarBackgroundLight,
        translucent,
        light,
        tabActivityActionBarBackgroundLight,
        drawerHeaderBackgroundTrim,
        drawerHeaderBackgroundTrimDim

    }

    /**
     * Values are resource ids, not resolved colours; zero is treated as unset by hasColor and
     * getColor.
     */
    private final Map<ThemeColor, Integer> colors = new EnumMap<>(ThemeColor.class);
    /**
     * An absent key differs from a stored false: hasFlag reports presence, while getFlag returns
     * false in both cases.
     */
    private final Map<ThemeFlag, Boolean> flags = new EnumMap<>(ThemeFlag.class);
    private final Map<ThemeItemKey, String> items = new EnumMap<>(ThemeItemKey.class);

    public String name;

    static {


        // Only these entries are set on the base theme; every other colour reads as 0 and every
        // other flag as false.
        BASE_THEME.name = "BASE";
        BASE_THEME.flags.put(ThemeFlag.light, true);
        BASE_THEME.flags.put(ThemeFlag.translucent, false);
        BASE_THEME.flags.put(ThemeFlag.headerBackgroundLight, true);

        BASE_THEME.colors.put(ThemeColor.headerBackground, ColorIds.headerBackground);
        BASE_THEME.colors.put(ThemeColor.headerBackgroundInactive, ColorIds.headerBackgroundInactive);
        BASE_THEME.colors.put(ThemeColor.headerForeground, ColorIds.headerForeground);
        BASE_THEME.colors.put(ThemeColor.actionBarBackground, ColorIds.actionBarBackground);
    }

    /**
     * Collects each ThemeFlag name once; the set is sized to the constant count, so it is not
     * resized while filling.
     */
    private static Set<String> getFlagNames() {
        ThemeFlag flags[] = ThemeFlag.values();
        Set<String> flagNames = new HashSet<>(flags.length);
        for (ThemeFlag flag : flags) {
            flagNames.add(flag.name());
        }
        return Collections.unmodifiableSet(flagNames);
    }

    /**
     * Package-private, so only code in this package (the parser and BASE_THEME) creates themes.
     */
    Theme() {
    }

    /**
     * Prefers clipboardAnnounceBackground when it is set to a non-zero id, and otherwise uses
     * defaultTrimBase. If neither is set, the result is 0 because getColor returns 0 for unset
     * entries.
     */
    public int getDefaultColor(Resources resources) {
        if (hasColor(ThemeColor.clipboardAnnounceBackground)) {
            return getColor(resources, ThemeColor.clipboardAnnounceBackground);
        }
        return getColor(resources, ThemeColor.defaultTrimBase);
    }

    /**
     * Returns 0 without touching Resources when the id is missing or zero; otherwise resolves the
     * id to a colour value.
     */
    public int getColor(Resources resources, ThemeColor themeColor) {
        Integer value = colors.get(themeColor);
        if (value == null || value == 0) {
            return 0;
        }
        return resources.getColor(value);
    }

    /**
     * Null-safe unboxing: an absent flag yields false instead of a NullPointerException.
     */
    public boolean getFlag(ThemeFlag flag) {
        Boolean value = flags.get(flag);
        return value != null && value ? true : false;
    }

    public boolean hasColor(ThemeColor color) {
        Integer value = colors.get(color);
        return value == null || value == 0 ? false : true;
    }

    public boolean hasFlag(ThemeFlag flag) {
        return flags.get(flag) != null;
    }

    /**
     * Storing 0 makes hasColor false and getColor return 0, the same as never setting the colour.
     */
    void setColor(ThemeColor color, int value) {
        colors.put(color, value);
    }

    void setItem(ThemeItemKey key, String value) {
        items.put(key, value);
    }

    void setFlag(ThemeFlag flag, boolean value) {
        flags.put(flag, value);
    }

    @Override
    public String toString() {
        // Falls back to a fixed label when no name was assigned.
        return name == null ? "[Theme]" : name;
    }
}
