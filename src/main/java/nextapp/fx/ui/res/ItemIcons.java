/*
 * Holds the item icon set for the current theme in static fields. updateTheme reads the icon set
 * name and icon shape from Preferences. When either has changed, it stores new options and parses
 * the theme's icon XML into the shared iconSet, falling back to a bundled theme if the named one
 * is missing. Drawable getters pass themeOptions, which carry the chosen ShapeType, through to the
 * set. The metadata getters return fixed fallbacks of 0, 25, null or false when no set is loaded
 * or the name is absent. Until updateTheme has loaded a set, every drawable getter returns null.
 */
package nextapp.fx.ui.res;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import normevo.ThemeLoader;

import app.core2.Preferences;

import app.core3.ObjectUtils;

import app.drawable.IconMetrics;
import app.drawable.SizedDrawable;

import icon.IconResources;

import nextapp.fx.ui.res.ShapedIcon.ShapeType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ItemIcons {

    private static IconSet iconSet;

    private static String themeName;
    private static Map<String, Object> themeOptions;

    public static Drawable getIcon(Resources res, String name) {
        // Flag 0 asks for the unselected variant.
        return getScaledIcon(res, name, 0);
    }

    public static Drawable getScaledIcon(Resources res, String name, int flags) {
        // Loads the icon at item size and wraps it so that it reports that size.
        int size = IconResources.getItemSize(res);
        Drawable rawIcon = loadIcon(res, name, size, flags);
        if (rawIcon == null) {
            return null;
        }
        return new SizedDrawable(rawIcon, size);
    }

    public static Drawable getUnscaledIcon(Resources res, String name, int flags) {
        // Integer.MAX_VALUE as the size means no breakpoint stops the size scan in ShapedIcon or
        // CompositeIcon, so the last defined resource is used.
        return loadIcon(res, name, Integer.MAX_VALUE, flags);
    }

    public static Drawable getFlaggedIcon(Resources res, String name, boolean flag) {
        // true sets flag bit 1, which selects the selected, light variant.
        return loadIcon(res, name, Integer.MAX_VALUE, flag ? 1 : 0);
    }

    public static int getIconOffset(Resources res, String name) {
        if (iconSet == null || !iconSet.contains(name)) {
            return 0;
        }
        return iconSet.getFlags(name);
    }

    public static int getIconMargin(Resources res, String name) {
        if (iconSet == null || !iconSet.contains(name)) {
            // This fallback of 25 is the same value as ShapedIcon's default inset and
            // CompositeIcon's getWidth.
            return 25;
        }
        return iconSet.getThreshold(name);
    }

    public static Rect getIconBounds(Resources res, String name) {
        if (iconSet == null || !iconSet.contains(name)) {
            return null;
        }
        return iconSet.getPadding(name);
    }

    public static IconMetrics getIconExtra(Resources res, String name) {
        if (iconSet == null || !iconSet.contains(name)) {
            return null;
        }
        return iconSet.getBorder(name);
    }

    public static Drawable getIconWithFlags(Resources res, String name, int size) {
        return loadIcon(res, name, size, 0);
    }

    public static Drawable loadIcon(Resources res, String name, int size, int flags) {
        Drawable rawIcon;
        // Flag 0x200 suppresses loading from the icon set.
        if ((flags & 0x200) != 0 || iconSet == null) {
            rawIcon = null;
        } else {
            rawIcon = iconSet.getDrawable(res, name, size, themeOptions, flags);
        }

        if (rawIcon == null) {
            return null;
        }
        return rawIcon;
    }

    public static Collection<String> getIconNames() {
        if (iconSet == null) {
            // Before a theme is loaded, this returns an empty set rather than null.
            return Collections.emptySet();
        }
        return iconSet.getNames();
    }

    public static boolean isTinted() {
        if (iconSet == null) {
            return false;
        }
        return iconSet.hasLightVariant;
    }

    public static boolean hasShape(Resources res, String name) {
        if (iconSet == null || !iconSet.contains(name)) {
            return false;
        }
        return iconSet.isComposite(name);
    }

    public static boolean hasTint(Resources res, String name) {
        if (iconSet == null || !iconSet.contains(name)) {
            return false;
        }
        return iconSet.isStretchable(name);
    }

    public static boolean isShapedDefault() {
        if (iconSet == null) {
            return false;
        }
        return iconSet.hasDarkVariant;
    }

    public static void updateTheme(Context context) {
        Preferences prefs = Preferences.getInstance(context);
        String newThemeName = prefs.getThemeIconSet();

        // The current shape is read back from the options applied last time, so no separate field
        // is needed for the comparison.
        ShapeType shapeTypeFromOptions = themeOptions == null ? null :
                (ShapeType) themeOptions.get(ShapedIcon.SHAPE_KEY);
        ShapeType newShapeType = ShapeType.fromLabel(prefs.getThemeIconShape());

        // Skips reloading when both the icon set name and the shape match what was last applied.
        if (ObjectUtils.objectsEqual(themeName, newThemeName) &&
                ObjectUtils.objectsEqual(shapeTypeFromOptions, newShapeType)) {
            return;
        }

        Map<String, Object> newOptions = new HashMap<>();
        if (newShapeType != null) {
            newOptions.put(ShapedIcon.SHAPE_KEY, newShapeType);
        }

        // Name and options are replaced before loading. A failed load is therefore not retried on
        // a later call with the same settings, and iconSet keeps its previous value.
        themeOptions = newOptions;
        themeName = newThemeName;

        try {
            ThemeLoader.ThemeResource bundle;

            try {
                bundle = ThemeLoader.loadTheme(context, newThemeName);
            } catch (ThemeLoader.ThemeNotFoundException le) {
                Log.w("nextapp.fx", "Error loading theme: " + newThemeName + ", reverting to default.");
                // Falls back to a theme bundled in this package. If that also fails, the outer
                // catch logs the error and returns.
                bundle = ThemeLoader.loadTheme(context, context.getPackageName() + "/fx_dynamic_copper");
            }

            Resources res = bundle.resources;
            XmlResourceParser xmlParser = bundle.getThemeXml();
            iconSet = IconSetParser.parse(context, res, xmlParser);
        } catch (ThemeLoader.ThemeNotFoundException le) {
            Log.w("nextapp.fx", "Error loading theme: " + newThemeName, le);
            return;
        } catch (IconException le) {
            Log.w("nextapp.fx", "Error loading theme: " + newThemeName, le);
            return;
        }
    }
}
