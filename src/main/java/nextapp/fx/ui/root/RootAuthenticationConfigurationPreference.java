/*
 * A preference that shows the current root authentication mode as its summary and opens a password
 * setup dialog to change it. The chosen mode and password are saved to Preferences, AccessCache is
 * reset, and the summary is refreshed.
 */
package nextapp.fx.ui.root;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import app.res.Strings;

import app.core2.Preferences;

import access.check.AccessCache;

public class RootAuthenticationConfigurationPreference extends Preference {
    public RootAuthenticationConfigurationPreference(Context context) {
        this(context, null);
    }

    public RootAuthenticationConfigurationPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        updateSummary();
    }

    /**
     * Called from the dialog callback. It saves the choice, resets AccessCache and updates the
     * summary, in that order.
     */
    private void onAuthenticationSelected(Preferences preferences, int mode, String password) {
        preferences.setRootAuthentication(mode, password);
        AccessCache.reset();
        updateSummary();
    }

    private void updateSummary() {
        Preferences preferences = Preferences.getInstance(getContext());
        // 3 is the default when nothing is stored, so an unset mode shows the standard summary.
        // Values other than 1, 2 or 3 fall to the default summary text.
        int mode = preferences.getRootAuthenticationType(3);
        int summaryId;
        switch (mode) {
            case 1:
                summaryId = Strings.rootAuthSummaryCloudApp;
                break;
            case 2:
                summaryId = Strings.rootAuthSummaryPassword;
                break;
            case 3:
                summaryId = Strings.rootAuthSummaryStandard;
                break;
            default:
                summaryId = Strings.rootAuthSummaryDefault;
        }
        setSummary(summaryId);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        Preferences preferences = Preferences.getInstance(context);
        PasswordSetupDialog passwordSetupDialog = new PasswordSetupDialog(context);
        // The dialog opens on the current mode, using the same default of 3 as updateSummary.
        passwordSetupDialog.setMode(preferences.getRootAuthenticationType(3));
        passwordSetupDialog.setCallback((mode, password) -> RootAuthenticationConfigurationPreference.this.onAuthenticationSelected(preferences, mode, password));
        passwordSetupDialog.show();
    }
}
