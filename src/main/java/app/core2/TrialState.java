/*
 * Caches the trial expiry in a static field, using Long.MIN_VALUE to mean not yet loaded, and
 * reports the trial active only in a window before expiry.
 */
package app.core2;

import android.content.Context;

public class TrialState {

    private static long cachedExpiry = Long.MIN_VALUE;

    public static long getExpiry(Context context) {
        if (cachedExpiry == Long.MIN_VALUE) {
            cachedExpiry = Preferences.getInstance(context).getTrialPlusExpiration();
        }
        return cachedExpiry;
    }

    public static boolean isTrialActive(Context context) {
        long expiry = getExpiry(context);
        if (expiry <= 0) return false;
        long currentTime = System.currentTimeMillis();
        // Requires the expiry to be in the future and less than 864000000 ms (ten days) away, so
        // an expiry set further ahead counts as inactive.
        return currentTime < expiry && expiry - currentTime < 864000000L;
    }

    static void setExpiry(Context context, long expiry) {
        Preferences prefs = Preferences.getInstance(context);
        TrialState.cachedExpiry = expiry;
        prefs.setTrialPlusExpiration(expiry);
    }
}
