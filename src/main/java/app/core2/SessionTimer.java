/*
 * Measures time since a keyring session started, using elapsedRealtime so that wall-clock changes
 * have no effect. A session starts only when a password hash is stored. Each query first expires
 * the session once its timeout, in seconds, has passed.
 */
package app.core2;

import android.content.Context;
import android.os.SystemClock;

public class SessionTimer {

    private static long startTime;
    private static CharSequence sessionKey;

    public static synchronized void reset() {
        sessionKey = null;
        startTime = 0;
    }

    public static synchronized long getElapsedTime(Context context) {
        expireIfStale(context);
        if (startTime == 0) {
            // -1 means no session, as distinct from 0, which is what a session started this
            // instant returns.
            return -1L;
        }
        return Math.max(0L, SystemClock.elapsedRealtime() - startTime);
    }

    public static synchronized boolean isKeyPresent(Context context) {
        String k = Preferences.getInstance(context).getKeyringPasswordHash();
        return k != null && k.trim().length() > 0;
    }

    public static synchronized void start(Context context) {
        expireIfStale(context);
        if (!isKeyPresent(context)) return;
        sessionKey = Preferences.getInstance(context).getKeyringPasswordHash();
        startTime = SystemClock.elapsedRealtime();
    }

    private static synchronized void expireIfStale(Context context) {
        if (sessionKey == null) return;
        long currentTime = SystemClock.elapsedRealtime();
        Preferences prefs = Preferences.getInstance(context);
        long expiry = prefs.getKeyringTimeout() * 1000L;
        // Seconds are scaled to ms: with a 60 s timeout and a start at 10000, any time past 70000
        // resets the session.
        if (currentTime > startTime + expiry) {
            reset();
        }
    }
}
