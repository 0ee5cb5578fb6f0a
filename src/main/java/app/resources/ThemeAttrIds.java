/*
 * Holds one theme attribute identifier as a fixed integer constant.
 */
package app.resources;

public final class ThemeAttrIds {
    public static final int themeAttrId = 2130771977;
}
