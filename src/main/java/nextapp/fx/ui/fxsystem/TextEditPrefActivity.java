/*
 * Text-editing settings screen whose launcher-shortcut checkbox mirrors whether the text editor
 * activity component is enabled in the package manager. onCreate reads the component's runtime
 * state, falling back to its manifest value, to set the box. Every change goes through a
 * confirmation dialog whose callback toggles the component itself.
 */
package nextapp.fx.ui.fxsystem;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import app.res.PrefResources;
import app.res.Strings;

import nextapp.fx.ui.activitysupport.SettingsActivity;
import nextapp.fx.ui.widget.DialogUtil;

public class TextEditPrefActivity extends SettingsActivity {
    private static final String TEXT_EDITOR_ACTIVITY_NAME = "nextapp.fx.ui.textedit.TextEditorActivity";

    /**
     * Reads the manifest value: returns the enabled flag of the activity named
     * TEXT_EDITOR_ACTIVITY_NAME, and false when the package lookup throws, no activities are
     * listed, or no name matches.
     */
    private boolean isTextEditorEnabled(final PackageManager packageManager) {
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException nnfe) {
            return false;
        }

        ActivityInfo[] activities = packageInfo.activities;
        if (activities == null) {
            return false;
        }

        for (ActivityInfo ai : activities) {
            if (TEXT_EDITOR_ACTIVITY_NAME.equals(ai.name)) {
                return ai.enabled;
            }
        }
        return false;
    }

    private static void applyTextEditorState(final CheckBoxPreference cb, final boolean requestedState,
                                             final PackageManager pm, final ComponentName cn, final boolean confirmed) {
        if (!confirmed) {
            return;
        }
        cb.setChecked(requestedState);
        int state = requestedState
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP keeps the running app process alive while the component's enabled state
        // changes.
        pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
    }

    private boolean onLauncherShortcutChanged(final CheckBoxPreference cb, final PackageManager pm, final ComponentName cn,
                                              final Preference preference, final Object newValue) {
        // A non-Boolean value is rejected outright, without a dialog.
        if (!(newValue instanceof Boolean)) {
            return false;
        }
        boolean checked = (Boolean) newValue;
        DialogUtil.showConfirmation(this, Strings.Z1, Strings.md,
                Strings.ld, confirmed -> applyTextEditorState(cb, checked, pm, cn, confirmed));
        // Always false, so the box never changes from the click itself; it changes only in
        // applyTextEditorState after the user confirms.
        return false;
    }

    @Override
    protected String getPreferenceRootKey() {
        return getString(Strings.cc);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadPreferences(PrefResources.l);

        // Set before the null check, so result code 2 holds even when the shortcut preference is
        // absent.
        setResult(2);

        CheckBoxPreference cbp = (CheckBoxPreference) findPreference("textEditLauncherShortcut");
        if (cbp == null) {
            return;
        }

        PackageManager pm = getPackageManager();
        final ComponentName cn = new ComponentName(this, TEXT_EDITOR_ACTIVITY_NAME);

        int state = pm.getComponentEnabledSetting(cn);
        // DEFAULT means the state was never changed at runtime, so the manifest value decides; an
        // explicit state checks the box only when it is ENABLED.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            cbp.setChecked(isTextEditorEnabled(pm));
        } else {
            cbp.setChecked(state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        }
        cbp.setOnPreferenceChangeListener((p, v) -> onLauncherShortcutChanged(cbp, pm, cn, p, v));
    }
}
