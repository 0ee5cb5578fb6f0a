/*
 * Checks the lock in front of the root settings with the add-on installed: a first-use warning
 * whose box must be ticked, then a PIN or password that must match before RootPrefActivity starts.
 * settingsWithLock stores a lock as a bare SHA1 digest and opens the main settings. The last test
 * instead sets a PIN through the root settings themselves and checks that it is stored salted yet
 * still opens the gate.
 */
package nextapp.fx.ui.root;

import static nextapp.fx.ui.root.RootScreen.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core2.Preferences;
import app.res.Strings;
import nextapp.fx.ui.fxsystem.MainPrefActivity;
import nextapp.fx.ui.fxsystem.RootPrefActivity;
import security.FileDigest;

/**
 * The root gate with the root add-on installed: the lock the user chose (after the first-use
 * warning) stands before the root settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RootGateTest {

    private final Preferences preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Installs the add-on, then stores the secret's unsalted digest under the given lock type, so
     * the gate has a value to compare entries against.
     */
    private MainPrefActivity settingsWithLock(int type, String secret) {
        installAddOn();
        preferences.setRootAuthentication(type, FileDigest.hashStringToString("SHA1", secret, false));
        return Robolectric.buildActivity(MainPrefActivity.class).setup().get();
    }

    @Test
    public void thePinAsksFirstAndAWrongPinIsRefused() {
        MainPrefActivity settings = settingsWithLock(1, "1234");
        tapPreference(settings, string(Strings.id));
        // First use: the warning, accepted once its box is ticked.
        assertTrue(hasText(string(Strings.device_lock_message)));
        tick();
        press(string(Strings.actionConfirm));
        // Three wrong entries of "9": after each of the first two a message must be confirmed, and
        // after the third no message is left and the settings have started nothing.
        for (int attempt = 1; attempt <= 3; attempt++) {
            press("9");
            press(string(Strings.submit));
            if (attempt < 3) {
                assertTrue(hasText(string(Strings.pinCheckMessage)));
                press(string(Strings.actionConfirm));
            }
        }
        assertFalse(hasText(string(Strings.pinCheckMessage)));
        assertNull(shadowOf(settings).getNextStartedActivity());

        // The warning was accepted above, so it does not come back, and the right digits now open
        // the root settings.
        tapPreference(settings, string(Strings.id));
        assertFalse(hasText(string(Strings.device_lock_message)));
        for (String digit : new String[] {"1", "2", "3", "4"}) {
            press(digit);
        }
        press(string(Strings.submit));
        next(settings, RootPrefActivity.class);
    }

    @Test
    public void thePasswordAsksFirstAndAWrongPasswordIsRefused() {
        MainPrefActivity settings = settingsWithLock(2, "secret");
        // The warning is marked as shown, so the gate goes straight to the password entry.
        preferences.markRootWarningShown();
        tapPreference(settings, string(Strings.id));
        type("guess");
        press(string(Strings.actionConfirm));
        assertTrue(hasText(string(Strings.passwordCheckMessage)));
        press(string(Strings.actionConfirm));
        type("secret");
        press(string(Strings.actionConfirm));
        next(settings, RootPrefActivity.class);
    }

    @Test
    public void theWarningMustBeTickedAndCanBeDeclined() {
        MainPrefActivity settings = settingsWithLock(0, "");
        tapPreference(settings, string(Strings.id));
        // Confirming with the box unticked only brings up the not-confirmed message; cancelling
        // then leaves the warning unrecorded, so it will be shown again.
        press(string(Strings.actionConfirm));
        assertTrue(hasText(string(Strings.device_lock_not_confirmed)));
        press(string(Strings.actionCancel));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(preferences.isRootWarningShown());
    }

    @Test
    public void aPinSetInTheRootSettingsIsKeptSaltedAndOpensTheGate() {
        unlocked();
        MainPrefActivity settings = Robolectric.buildActivity(MainPrefActivity.class).setup().get();
        tapPreference(settings, string(Strings.id));
        RootPrefActivity root = next(settings, RootPrefActivity.class);
        String first = setPin(root, "1234");
        String second = setPin(root, "1234");
        // A fresh salt each time: the same PIN is never kept as its bare digest.
        assertNotEquals(first, second);
        assertNotEquals(FileDigest.hashStringToString("SHA1", "1234", false), second);

        // A fresh settings screen, so the gate checks the salted value setPin stored, not state
        // left from the first screen.
        MainPrefActivity again = Robolectric.buildActivity(MainPrefActivity.class).setup().get();
        tapPreference(again, string(Strings.id));
        for (String digit : new String[] {"1", "2", "3", "4"}) {
            press(digit);
        }
        press(string(Strings.submit));
        next(again, RootPrefActivity.class);
    }

    private String setPin(RootPrefActivity root, String pin) {
        tapPreference(root, "Authentication");
        ((Spinner) views(v -> v instanceof Spinner).get(0)).setSelection(1);
        waitFor(() -> views(v -> v instanceof EditText).size() == 2);
        for (View field : views(v -> v instanceof EditText)) {
            ((EditText) field).setText(pin);
        }
        press(string(Strings.actionConfirm));
        // Returns what ended up stored, so the caller can compare two settings of one PIN.
        return preferences.getRootAuthenticationSecretHash();
    }
}
