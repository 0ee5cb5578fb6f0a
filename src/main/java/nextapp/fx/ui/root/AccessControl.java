/*
 * Decides asynchronously whether a root operation may proceed and reports the outcome through an
 * AccessCallback instead of a return value. Until the root warning has been shown, checkAccess
 * first goes through the DeviceLock dialog. After that it reads the stored lock type and either
 * grants at once, asks for a confirmation, or opens a PIN or password prompt. After a failed
 * entry, each prompt checks input with matchesSecret and reopens itself with a higher attempt
 * count. hashSecret and matchesSecret share deriveKey, so a secret written by one is checked with
 * the same PBKDF2 settings by the other.
 */
package nextapp.fx.ui.root;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import app.core2.Preferences;
import app.text.HexUtil;
import app.ui.dialog.PasswordDialog;
import app.ui.dialog.PinDialog;
import app.res.Strings;
import nextapp.fx.ui.widget.DialogUtil;
import security.ClearableChars;
import security.FileDigest;
import app.dialog.DeviceLock;

public class AccessControl {
    public enum AccessResult {
        ACCESS_GRANTED,
        ACCESS_DENIED,
        USER_CANCEL
    }

    public interface AccessCallback {
        void onResult(AccessResult accessResult);
    }

    /**
     * When secure is true, lock type 3 skips the confirmation dialog and grants directly. Lock
     * type 0 falls through to an immediate grant. Types 1 and 2 hand the callback to the PIN or
     * password prompt, which answers it later.
     */
    public static void checkAccess(Context context, boolean secure, final AccessCallback callback) {
        Preferences prefs = Preferences.getInstance(context);
        if (!prefs.isRootWarningShown()) {
            // The callback is not called here; onDeviceLockResult either re-enters this method or
            // denies.
            DeviceLock.showDialog(context, result -> onDeviceLockResult(context, callback, result));
            return;
        }

        int lockType = prefs.getRootAuthenticationType(3);
        switch (lockType) {
            case 0:
                break;

            case 1:
                showPinPrompt(context, callback, 1);
                return;

            case 2:
                showPasswordPrompt(context, callback, 1);
                return;

            case 3:
                if (!secure) {
                    showAccessConfirmation(context, callback);
                    return;
                }
                break;

            default:
                return;
        }

        callback.onResult(AccessResult.ACCESS_GRANTED);
    }

    private static void showAccessConfirmation(Context context, final AccessCallback callback) {
        DialogUtil.showConfirmation(context,
                Strings.accessTitle,
                Strings.accessMessage,
                0,
                confirm -> notifyConfirmResult(callback, confirm));
    }

    private static void showPasswordPrompt(final Context context, final AccessCallback callback,
            final int attempt) {
        Preferences prefs = Preferences.getInstance(context);
        String hash = prefs.getRootAuthenticationSecretHash();
        final PasswordDialog passwordDialog = new PasswordDialog(context);
        passwordDialog.setHeader(context.getString(Strings.passwordEntryHeader));

        final String passwordHash = hash;

        PasswordDialog.Listener listener = new PasswordDialog.Listener() {
            @Override
            public void onCancel() {
                callback.onResult(AccessResult.USER_CANCEL);
            }

            @Override
            public void onSubmit(ClearableChars text) {
                // attempt starts at 1, so a wrong entry on attempts 1 and 2 offers a retry with
                // attempt + 1, and the third wrong entry answers ACCESS_DENIED. Declining a retry
                // goes through onCancel and answers USER_CANCEL.
                if (!matchesSecret(String.valueOf(text.toCharSequence()), passwordHash)) {
                    // Allow up to three attempts.
                    if (attempt < 3) {
                        DialogUtil.showConfirmation(
                                context,
                                Strings.passwordCheckTitle, Strings.passwordCheckMessage,
                                0,
                                confirm -> {
                                    if (confirm) {
                                        showPasswordPrompt(context, callback, attempt + 1);
                                    } else {
                                        onCancel();
                                    }
                                });
                    } else {
                        callback.onResult(AccessResult.ACCESS_DENIED);
                    }
                } else {
                    callback.onResult(AccessResult.ACCESS_GRANTED);
                }
            }
        };

        passwordDialog.setListener(listener);
        passwordDialog.show();
    }

    private static void showPinPrompt(Context context, final AccessCallback callback, final int attempt) {

        Preferences prefs = Preferences.getInstance(context);
        String hash = prefs.getRootAuthenticationSecretHash();
        final PinDialog pinDialog = new PinDialog(context);
        pinDialog.setHeader(context.getString(Strings.pinEntryHeader));

        final String pinHash = hash;

        PinDialog.Listener listener = new PinDialog.Listener() {
            @Override
            public void onCancel() {
                callback.onResult(AccessResult.USER_CANCEL);
            }

            @Override
            public void onSubmit(String text) {
                // Same attempt rule as the password prompt: entries 1 and 2 may be retried, and
                // the third failure denies.
                if (!matchesSecret(text, pinHash)) {
                    // Allow up to three attempts.
                    if (attempt < 3) {
                        DialogUtil.showConfirmation(context,
                                Strings.pinCheckTitle, Strings.pinCheckMessage,
                                0,
                                confirm -> {
                                    if (confirm) {
                                        showPinPrompt(context, callback, attempt + 1);
                                    } else {
                                        onCancel();
                                    }
                                });
                    } else {
                        callback.onResult(AccessResult.ACCESS_DENIED);
                    }
                } else {
                    callback.onResult(AccessResult.ACCESS_GRANTED);
                }
            }
        };

        pinDialog.setListener(listener);
        pinDialog.show();
    }

    /**
     * The kept form of a PIN or password: a random salt and the secret's PBKDF2 key, in hex,
     * joined by ':'.
     */
    static String hashSecret(String secret) {
        // A fresh salt on each call means hashing the same secret twice gives different strings.
        // Checking must therefore re-derive with the stored salt rather than re-hash and compare.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return HexUtil.toHex(salt, null) + ":" + deriveKey(secret, salt);
    }

    /**
     * A kept form without ':' is the unsalted SHA-1 digest that earlier setups stored.
     */
    private static boolean matchesSecret(String secret, String kept) {
        // With no stored hash, no entry can match, so the prompt counts every entry as wrong.
        if (kept == null) {
            return false;
        }
        int split = kept.indexOf(':');
        if (split == -1) {
            return kept.equals(FileDigest.hashStringToString("SHA1", secret, false));
        }
        // Splits at the first ':' into the hex salt and the hex key, re-derives a key from the
        // entered secret with that salt, and compares the hex texts; the 16-byte salt and 256-bit
        // key match what hashSecret writes.
        return kept.substring(split + 1).equals(deriveKey(secret, HexUtil.fromHex(kept.substring(0, split))));
    }

    private static String deriveKey(String secret, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit output. hashSecret and
            // matchesSecret both rely on these values staying fixed, since changing them makes
            // every stored salted hash fail to match.
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, 10000, 256);
            return HexUtil.toHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), null);
        } catch (GeneralSecurityException e) {
            // On failure null is returned, and in matchesSecret a null key equals no stored text,
            // so the entry counts as wrong.
            return null;
        }
    }

    private static void onDeviceLockResult(Context context, AccessCallback callback, boolean result) {
        if (result) {
            // Re-enters with secure set to true, so lock type 3 grants without the extra
            // confirmation.
            checkAccess(context, true, callback);
        } else {
            callback.onResult(AccessResult.ACCESS_DENIED);
        }
    }

    private static void notifyConfirmResult(AccessCallback callback, boolean confirm) {
        // Declining the confirmation is reported as a user cancel, not a denial.
        callback.onResult(confirm ? AccessResult.ACCESS_GRANTED : AccessResult.USER_CANCEL);
    }
}
