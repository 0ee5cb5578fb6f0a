/*
 * Preloads item icons at startup: it reads the preferred theme to learn whether it is light,
 * updates ItemIcons for the theme, then fetches each listed icon with that light flag, discarding
 * the returned icons.
 */
package nextapp.fx.ui;

import android.content.Context;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;

import nextapp.cat.annotation.EntryPoint;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.res.ThemeCache;

import app.core2.Preferences;

public class ResourcePreload {
    private ResourcePreload() {
    }

    @EntryPoint
    public static void initContext(Context context) {
        Preferences preferences = Preferences.getInstance(context);
        Resources resources = context.getResources();

        Theme theme = ThemeCache.getTheme(context, preferences.getThemeName());
        boolean light = theme.getFlag(Theme.ThemeFlag.light);

        // The theme update comes before the lookups so they use the current theme.
        ItemIcons.updateTheme(context);

        String[] keys = {"phone", "card", "system_storage", "root", "camera", "video", "package_android", "recently_updated", "cleaning_tools", "help", "folder", "folder_android", "folder_alarm", "folder_camera", "folder_document", "folder_download", "folder_junk", "folder_music", "folder_download"};
        List<String> keyList = Arrays.asList(keys);
        for (String key : keyList) {
            ItemIcons.getFlaggedIcon(resources, key, light);
        }
    }
}
