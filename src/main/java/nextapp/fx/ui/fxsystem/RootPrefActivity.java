/*
 * Settings screen for root access, loaded from a preference resource. It offers a confirmed way to
 * turn root off, resets the access cache duration when the authentication timeout changes, and
 * opens a diagnostic activity. Turning root off notifies MainPrefActivity through a local
 * broadcast and closes this screen.
 */
package nextapp.fx.ui.fxsystem;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core2.RootAccess;

import app.res.PrefResources;
import app.res.Strings;

import app.launch.ActivityLauncher;

import access.check.AccessCache;

import nextapp.fx.ui.activitysupport.SettingsActivity;
import nextapp.fx.ui.widget.DialogUtil;

public class RootPrefActivity extends SettingsActivity {

    private void onRootDisableConfirmed(final boolean confirmed) {
        if (!confirmed) {
            return;
        }
        RootAccess.setRootEnabled(this, false);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // MainPrefActivity only sets a flag on this broadcast, so the main screen rebuilds when it
        // resumes after this finish().
        lbm.sendBroadcast(new Intent("nextapp.fx.intent.action.PreferenceReloadRequired"));
        finish();
    }

    private boolean onRootDisableClick(final Preference preference) {
        DialogUtil.showConfirmation(this, Strings.gd, Strings.fd,
                0, this::onRootDisableConfirmed);
        return true;
    }

    private static boolean onAuthTimeoutChanged(final Preference preference, final Object newValue) {
        AccessCache.resetDuration();
        // Resets AccessCache's duration on any change, and returns true so the new value is
        // accepted.
        return true;
    }

    private boolean onRootDiagnosticClick(final Preference preference) {
        Intent intent = new Intent().setClassName(this, "nextapp.fx.ui.root.RootDiagnosticActivity");
        ActivityLauncher.launch(this, intent);
        return true;
    }

    @Override
    protected String getPreferenceRootKey() {
        return getString(Strings.bc);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadPreferences(PrefResources.k);

        // When hasRootPackage is true, the whole disable category is removed and no disable
        // listener is attached; otherwise the rootDisable entry gets the confirming click handler.
        if (RootAccess.hasRootPackage(this)) {
            removePreferenceFromScreen(null, "root_disable_category");
        } else {
            Preference rootDisablePreference = findPreference("rootDisable");
            if (rootDisablePreference != null) {
                rootDisablePreference.setOnPreferenceClickListener(this::onRootDisableClick);
            }
        }

        Preference atPref = findPreference("rootAuthenticationTimeout");
        if (atPref != null) {
            atPref.setOnPreferenceChangeListener(RootPrefActivity::onAuthTimeoutChanged);
        }

        Preference rootDiagnosticPreference = findPreference("rootDiagnostic");
        if (rootDiagnosticPreference != null) {
            rootDiagnosticPreference.setOnPreferenceClickListener(this::onRootDiagnosticClick);
        }
    }
}
