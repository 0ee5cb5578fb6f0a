/*
 * Keeps one shared set of action icons in a static field and builds drawables from it. initContext
 * parses the set from an XML resource, and the getters then turn named entries into drawables.
 * These are wrapped in a SizedDrawable at item size or action size, or stacked into a two-layer
 * LayerDrawable when an overlay is given. Every getter returns null until initContext has
 * succeeded, or when the set has no drawable for the name. The selected boolean reaches the set as
 * flag bit 1.
 */
package nextapp.fx.ui.res;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

import app.drawable.SizedDrawable;

import app.res.StyleRes;

import icon.IconResources;

import nextapp.cat.annotation.EntryPoint;

public final class ActionIcons {

    private static IconSet iconSet;

    /**
     * Works at item size; loadIconAlt does the same work at action size instead.
     */
    private static Drawable loadIcon(Resources res, String name, int flags) {
        Drawable rawIcon;
        if (iconSet == null) {
            return null;
        }
        int size = IconResources.getItemSize(res);
        rawIcon = iconSet.getDrawable(res, name, size, null, flags);
        if (rawIcon == null) {
            return null;
        }
        return new SizedDrawable(rawIcon, size);
    }

    public static Drawable getIcon(Resources res, String name, boolean selected) {
        return loadIcon(res, name, selected ? 1 : 0);
    }

    private static Drawable loadIconAlt(Resources res, String name, int flags) {
        Drawable rawIcon;
        if (iconSet == null) {
            return null;
        }
        int size = IconResources.getActionSize(res);
        rawIcon = iconSet.getDrawable(res, name, size, null, flags);
        if (rawIcon == null) {
            return null;
        }
        return new SizedDrawable(rawIcon, size);
    }

    public static Drawable getIconAlt(Resources res, String name, boolean selected) {
        return loadIconAlt(res, name, selected ? 1 : 0);
    }

    private static Drawable loadLayeredIcon(Resources res, String mainName, String overlayName, int flags) {
        // Both layers load at action size. A missing main icon gives null even if the overlay
        // exists, and a missing overlay gives the main icon on its own.
        Drawable mainIcon = loadIconAlt(res, mainName, flags);
        Drawable overlayIcon = loadIconAlt(res, overlayName, flags);
        if (mainIcon == null) {
            return null;
        }
        if (overlayIcon == null) {
            return mainIcon;
        }
        Drawable[] drawables = new Drawable[2];
        drawables[0] = mainIcon;
        drawables[1] = overlayIcon;
        // LayerDrawable draws index 0 first, so the overlay paints over the main icon.
        return new LayerDrawable(drawables);
    }

    public static Drawable getLayeredIcon(Resources res, String mainName, String overlayName, boolean selected) {
        return loadLayeredIcon(res, mainName, overlayName, selected ? 1 : 0);
    }

    /**
     * Loads the action icon set from the internal XML resource.
     */
    @EntryPoint
    public static void initContext(Context context) {
        Resources res = context.getResources();
        XmlResourceParser xmlParser = res.getXml(StyleRes.ACTION_ICONS);
        try {
            iconSet = IconSetParser.parse(context, res, xmlParser);
        } catch (IconException e) {
            // On failure the previous iconSet is kept, which is null on a first call, so the
            // getters keep returning null.
            Log.e("nextapp.fx", "Failed to load internal action icons, resource missing.");
        }
    }
}
