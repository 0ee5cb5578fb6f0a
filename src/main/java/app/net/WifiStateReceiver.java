/*
 * Keeps a static flag for Wi-Fi connectivity. checkCurrentNetwork seeds it from NetworkDetector,
 * and network-state broadcasts update it once register has installed the receiver.
 */
package app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

public class WifiStateReceiver extends BroadcastReceiver {
    private static boolean registered = false;
    private static boolean wifiConnected = false;

    public static synchronized void register(Context context) {
        // The flag is set under the class lock before registering, so repeat calls never add a
        // second receiver.
        if (registered) {
            return;
        }

        registered = true;
        BroadcastReceiver receiver = new WifiStateReceiver();
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public static void checkCurrentNetwork(Context context) {
        wifiConnected = NetworkDetector.getActiveInfo(context).type == NetworkDetector.NetworkType.WIFI;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            NetworkInfo info = (NetworkInfo) bundle.getParcelable(WifiManager.EXTRA_NETWORK_INFO);

            if (info != null) {
                // Any state other than CONNECTED, such as CONNECTING or DISCONNECTED, clears the
                // flag; broadcasts without network info leave it unchanged.
                wifiConnected = info.getState() == NetworkInfo.State.CONNECTED;
            }
        }
    }
}
