/*
 * Holds one style attribute identifier as a fixed integer constant.
 */
package app.resources;

public final class StyleAttrIds {
    public static final int styleAttrId = 2130903057;
}
