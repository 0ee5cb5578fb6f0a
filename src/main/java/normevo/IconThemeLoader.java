/*
 * Turns a qualified id of the form package/theme-id into a color theme declared by that package's
 * module, and returns it together with the package's Resources so the theme's XML can be parsed.
 * The path is split at its first slash, the package's Resources are fetched, the module is loaded,
 * and the theme is looked up by its bare id. Each failure along the way becomes an
 * IconThemeLookupException.
 */
package normevo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

public class IconThemeLoader {

    public static IconThemeResource loadIconTheme(Context context, String path) throws IconThemeLookupException {
        int pos = path.indexOf('/');
        if(pos == -1) {
            throw new IconThemeLookupException("Invalid theme id: " + path, null);
        }

        // Example: com.example.icons/dark gives package com.example.icons and id dark, and a/b/c
        // gives package a and id b/c.
        String packageName = path.substring(0, pos);
        String resourceName = path.substring(pos + 1);

        PackageManager pm = context.getPackageManager();
        Resources r;
        try {
            r = pm.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IconThemeLookupException("Theme not found: " + packageName, e);
        }

        IconModule iconModule;
        try {
            iconModule = IconModule.load(context, packageName);
        } catch(IconModule.ModuleException ex) {
            // Wrapped with no message of its own; the cause carries the detail.
            throw new IconThemeLookupException(null, ex);
        }
        IconModule.IconTheme theme = iconModule.getTheme(resourceName);
        // Also reached when the theme was translucent and skipped, or when parsing stopped on a
        // logged error before reaching it.
        if(theme == null) {
            throw new IconThemeLookupException("Theme not found: " + resourceName, null);
        }

        return new IconThemeResource(r, theme);
    }

    public static class IconThemeResource {
        public final Resources resources;
        public final IconModule.IconTheme theme;

        private IconThemeResource(Resources resources, IconModule.IconTheme theme) {
            this.resources = resources;
            this.theme = theme;
        }

        /**
         * Opens a new parser on the theme's XML resource on each call, and the caller owns it.
         */
        public XmlResourceParser getThemeXml() {
            return resources.getXml(theme.resourceId);
        }
    }

    public static class IconThemeLookupException extends Exception {
        private IconThemeLookupException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }
}
