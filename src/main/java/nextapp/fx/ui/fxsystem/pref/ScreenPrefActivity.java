/*
 * Shows one preference screen picked by an intent extra. onCreate looks the key up in
 * PreferenceItemRegistry, loads that entry's preferences and then runs the entry's handler over
 * them. The entry's title string also serves as the preference root key.
 */
package nextapp.fx.ui.fxsystem.pref;

import android.os.Bundle;

import nextapp.fx.ui.activitysupport.SettingsActivity;

/**
 * One registered preference screen, named by the PREFERENCE_SCREEN_ID extra (a PreferenceItemRegistry
 * key, set by HeaderPreference). An unknown key closes the screen.
 */
public class ScreenPrefActivity extends SettingsActivity {

    private PreferenceItemRegistry.RegistryEntry entry;

    @Override
    protected String getPreferenceRootKey() {
        // Reads entry, which onCreate sets; the screen is closed before any use when no entry
        // matches.
        return getString(entry.titleRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entry = PreferenceItemRegistry.find(getIntent().getStringExtra("nextapp.fx.intent.extra.PREFERENCE_SCREEN_ID"));
        if (entry == null) {
            finish();
            return;
        }

        // The preferences are loaded before the handler runs, so the handler finds them in place.
        loadPreferences(entry.categoryRes);
        // The entry's handler wires the screen's preferences (PrefHandlers); null needs none.
        if (entry.action != null) {
            entry.action.run(this);
        }
    }
}
