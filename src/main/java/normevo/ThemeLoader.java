/*
 * Turns a qualified id of the form package/id into an icon entry of that package's module, paired
 * with the package's Resources. It uses the same split, package lookup and module load as
 * IconThemeLoader, but looks the bare id up with getIcon. The result is therefore an icon-theme
 * element, and getThemeXml opens that entry's resource.
 */
package normevo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

public class ThemeLoader {

    public static ThemeResource loadTheme(Context context, String path) throws ThemeNotFoundException {
        int pos = path.indexOf('/');
        if(pos == -1) {
            throw new ThemeNotFoundException("Invalid theme id: " + path, null);
        }

        // Example: com.example.icons/light gives package com.example.icons and icon id light.
        String packageName = path.substring(0, pos);
        String resourceName = path.substring(pos + 1);

        PackageManager pm = context.getPackageManager();
        Resources r;
        try {
            r = pm.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ThemeNotFoundException("Theme not found: " + packageName, e);
        }

        IconModule iconModule;
        try {
            iconModule = IconModule.load(context, packageName);
        } catch(IconModule.ModuleException ex) {
            // Wrapped with no message of its own; the cause carries the detail.
            throw new ThemeNotFoundException(null, ex);
        }
        IconModule.IconEntry icon = iconModule.getIcon(resourceName);
        // Null when no icon-theme element has this id, or when parsing stopped on a logged error
        // before reaching it.
        if(icon == null) {
            throw new ThemeNotFoundException("Theme not found: " + resourceName, null);
        }

        return new ThemeResource(r, icon);
    }

    public static class ThemeResource {
        public final Resources resources;
        public final IconModule.IconEntry entry;

        private ThemeResource(Resources resources, IconModule.IconEntry entry) {
            this.resources = resources;
            this.entry = entry;
        }

        /**
         * Opens a new parser on the icon entry's resource on each call, and the caller owns it.
         */
        public XmlResourceParser getThemeXml() {
            return resources.getXml(entry.resourceId);
        }
    }

    public static class ThemeNotFoundException extends Exception {
        private ThemeNotFoundException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }
}
