/*
 * Forwards every broadcast it receives, unchanged and with its context, to
 * UsbStorageMonitor.onUsbIntent, without filtering by action and without keeping any state of its
 * own.
 */
package app.ui.dialog2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the system's USB device attach and detach broadcasts (declared in the manifest for
 * android.hardware.usb.action.USB_DEVICE_ATTACHED and USB_DEVICE_DETACHED) and hands them to
 * UsbStorageMonitor.
 */
public class UsbStorageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbStorageMonitor.onUsbIntent(context, intent);
    }
}
