/*
 * Keeps a process-wide flag of whether the screen is on, updated from screen on and off
 * broadcasts, and reports a larger timeout value while it is on.
 */
package app.error;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util2.PendingIntents;

public class ScreenStateReceiver extends BroadcastReceiver {
    private static boolean screenOn = true;
    private static boolean registered;

    public static long getTimeout() {
        return screenOn ? 90000 : 10000;
    }

    /**
     * Registers at most once per process; later calls return early, whatever context they pass.
     */
    static synchronized void register(Context context) {
        if(registered) {
            return;
        }

        registered = true;
        context.registerReceiver(new ScreenStateReceiver(), PendingIntents.createIntentFilter(
                Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON));
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    public ScreenStateReceiver() {
        super();
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        // Any action other than screen-on clears the flag; after each received broadcast a local
        // update request is sent.
        screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("nextapp.xf.intent.action.SESSION_MANAGER_UPDATE_REQUEST"));
    }
}
