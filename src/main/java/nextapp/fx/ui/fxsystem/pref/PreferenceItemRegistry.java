/*
 * Keeps a static, process-wide table that maps a string key to the resources and click action for
 * one settings item. register wraps the values in an immutable entry and stores it under its key.
 * find returns the entry for a key, and PreferenceItems uses it to build a header preference.
 */
package nextapp.fx.ui.fxsystem.pref;

import app.util2.ValueMap;

import nextapp.fx.ui.activitysupport.SettingsActivity;

public class PreferenceItemRegistry {
    public static class RegistryEntry {

        public final String key;
        public final int categoryRes;
        public final int titleRes;
        public final int summaryRes;
        public final int iconRes;
        public final ItemAction action;

        /**
         * Private, so entries can only be created through register.
         */
        private RegistryEntry(String key, int categoryRes, int titleRes, int summaryRes, int iconRes, ItemAction action) {
            this.key = key;
            this.categoryRes = categoryRes;
            this.titleRes = titleRes;
            this.summaryRes = summaryRes;
            this.iconRes = iconRes;
            this.action = action;
        }
    }

    private static final ValueMap<String, RegistryEntry> entries = new ValueMap<>();

    public interface ItemAction {
        void run(SettingsActivity activity);
    }

    public static RegistryEntry find(String key) {
        return entries.get2(key);
    }

    public static void register(String key, int categoryRes, int titleRes, int summaryRes, int iconRes, ItemAction action) {
        RegistryEntry entry = new RegistryEntry(key, categoryRes, titleRes, summaryRes, iconRes, action);
        entries.put(key, entry);
    }
}
