/*
 * Loads themes by id and memoizes them in a process-wide synchronized map. Loading fails over
 * first to the package's material_white theme, then to the built-in base theme.
 */
package nextapp.fx.ui.res;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import normevo.IconThemeLoader;

public class ThemeCache {
    private static final Map<String, Theme> themeCache = Collections.synchronizedMap(new HashMap<String, Theme>());

    /**
     * A null id means the default. Failed loads are logged and not cached, so a later call retries
     * them. The recursive call passes the default id, whose own failure returns BASE_THEME, so the
     * recursion is at most one level deep.
     */
    public static Theme getTheme(Context context, String id) {
        String defaultId = context.getPackageName() + "/material_white";

        if (id == null) {
            id = defaultId;
        }

        Theme theme = themeCache.get(id);
        if (theme != null) {
            return theme;
        }

        try {
            IconThemeLoader.IconThemeResource themeSource = IconThemeLoader.loadIconTheme(context, id);
            theme = ThemeParser.parseTheme(context, id, themeSource.resources, themeSource.getThemeXml());
            themeCache.put(id, theme);
            return theme;
        } catch (IconException | IconThemeLoader.IconThemeLookupException e) {
            Log.d("nextapp.fx", "Error loading theme " + id + ".", e);
        }

        if (defaultId.equals(id)) {
            return Theme.BASE_THEME;
        }

        return getTheme(context, defaultId);
    }
}
