/*
 * Switches the configuration locale of the given resources to or from the fixed US locale in
 * CatalogIds. It updates the resources only when the locale actually changes.
 */
package app.core;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.core3.ObjectUtils;

public class LocaleUtil {
    public static void applyLocale(Resources resources, boolean override) {
        Configuration configuration = resources.getConfiguration();

        Locale applyLocale = null;
        // With override on, US is forced unless it is already set. With override off, US is
        // replaced by the JVM default only when US is current and the default differs, so a device
        // whose default is US is left alone.
        if (override) {
            if (!ObjectUtils.objectsEqual(configuration.locale, CatalogIds.defaultLocale)) {
                applyLocale = CatalogIds.defaultLocale;
            }
        } else {
            Locale defaultLocale = Locale.getDefault();
            if (ObjectUtils.objectsEqual(configuration.locale, CatalogIds.defaultLocale) && !ObjectUtils.objectsEqual(configuration.locale, defaultLocale)) {
                applyLocale = defaultLocale;
            }
        }

        if (applyLocale != null) {
            configuration.locale = applyLocale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
