/*
 * Holds a fixed map from icon ids to Icon2 entries and turns entries into Drawables through a
 * synchronized cache built on a BoundedLinkedMap sized 40. The attribute queries read straight
 * from the stored entry and return fallback values for unknown ids. getDrawable checks the cache
 * first, then the map, then a generic "folder" entry for unknown ids starting with "folder_". The
 * two shared lighting filters defined here are applied by SimpleIcon and ShapeIcon.
 */
package nextapp.fx.ui.res;

import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.drawable.IconMetrics;
import app.util.BoundedLinkedMap;
import icon.Icon2;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IconSet {
    /**
     * LightingColorFilter multiplies RGB by the given color and adds the second value. Multiplying
     * by white leaves RGB as is, while darkFilter's black multiplier turns every pixel's RGB to
     * black and keeps its alpha.
     */
    static final ColorFilter whiteFilter = new LightingColorFilter(0xffffffff, 0);
    static final ColorFilter darkFilter = new LightingColorFilter(0xff000000, 0);

    public final boolean hasLightVariant;
    public final boolean hasDarkVariant;

    private final Map<String, Drawable> drawableCache;
    private final Map<String, Icon2> icons;

    IconSet(Map<String, Icon2> icons, boolean hasLightVariant, boolean hasDarkVariant) {
        // The map is copied before it is wrapped, so later changes to the caller's map do not
        // reach this set.
        this.icons = Collections.unmodifiableMap(new HashMap<>(icons));
        this.hasLightVariant = hasLightVariant;
        this.hasDarkVariant = hasDarkVariant;
        drawableCache = Collections.synchronizedMap(new BoundedLinkedMap<String, Drawable>(40));
    }

    public int getFlags(String iconId) {
        Icon2 icon = icons.get(iconId);
        // Reports the entry's getHeight value, or 0 when the id is unknown. ShapeIcon and
        // SimpleIcon both return 0 from it.
        return icon == null ? 0 : icon.getHeight();
    }

    public int getThreshold(String iconId) {
        Icon2 icon = icons.get(iconId);
        // The fallback of 25 matches ShapeIcon's fixed width and SimpleIcon's default threshold.
        return icon == null ? 25 : icon.getWidth();
    }

    public Rect getPadding(String iconId) {
        Icon2 icon = icons.get(iconId);
        return icon == null ? null : icon.getBounds();
    }

    public IconMetrics getBorder(String iconId) {
        Icon2 icon = icons.get(iconId);
        return icon == null ? null : icon.getStyle();
    }

    public Drawable getDrawable(Resources res, String iconId, int size, Map<String, Object> extras, int flags) {
        // An example key is "folder_music/48/1". A null id still builds the key "null/48/1".
        String key = iconId + "/" + size + "/" + flags;
        // A hit returns the same stored instance to every caller.
        Drawable drawable = drawableCache.get(key);
        if (drawable != null)
            return drawable;

        Icon2 icon = icons.get(iconId);
        if (icon == null) {
            // Unknown folder variants fall back to the generic folder icon.
            if (iconId != null && iconId.startsWith("folder_")) {
                Icon2 folderIcon = icons.get("folder");
                if (folderIcon == null) return null;

                Drawable d = folderIcon.createDrawable(res, size, extras, flags);
                // The fallback result is cached under the requested key, so later calls for this
                // variant skip the folder lookup.
                if (d != null) drawableCache.put(key, d);
                return d;
            } else {
                return null;
            }
        }
        Drawable d = icon.createDrawable(res, size, extras, flags);
        // Null results are never cached, so an entry that yields null is asked again on each call.
        if (d != null)
            drawableCache.put(key, d);
        return d;
    }

    public Collection<String> getNames() {
        return Collections.unmodifiableSet(icons.keySet());
    }

    public boolean contains(String iconId) {
        return icons.get(iconId) != null;
    }

    public boolean isComposite(String iconId) {
        Icon2 icon = icons.get(iconId);
        // The result depends only on the entry's runtime type, with ShapedIcon checked here.
        return icon instanceof ShapedIcon;
    }

    public boolean isStretchable(String iconId) {
        Icon2 icon = icons.get(iconId);
        return icon != null && icon.isCustom();
    }

    @Override
    public String toString() {
        // The identity hash is printed in hex, which tells sets apart when they hold the same
        // count.
        return "IconSet " + Integer.toString(System.identityHashCode(this), 16) + "; count=" + icons.size();
    }
}
