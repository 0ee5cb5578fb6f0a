/*
 * Tracks whether a USB device with a mass-storage interface is attached and refreshes the storage
 * catalogs when such a device comes or goes. onUsbIntent filters attach and detach intents down to
 * mass-storage devices and starts a background refresh. That refresh records the attached state in
 * a static flag, retries the catalog refresh when asked to announce it, and sends a local
 * broadcast only once a refresh succeeds. isMassStorageAttached reports the flag from the last
 * completed refresh.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Map;

import nextapp.fx.dirimpl.storage.StorageRegistry;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UsbStorageMonitor {

    /**
     * Written by the refresh thread and read by isMassStorageAttached; holds the result of the
     * last completed query.
     */
    private static boolean massStorageAttached;

    private static boolean hasMassStorageInterface(UsbDevice device) {
        if (device == null) {
            return false;
        }
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMassStorageAttached() {
        return massStorageAttached;
    }

    /**
     * With announceUpdate, catalog refresh is tried up to three times one second apart, stopping
     * at the first success; without it, only once. Example: three failures take about two seconds
     * and send no broadcast.
     */
    private static void refreshMassStorageState(Context context, boolean announceUpdate) {
        massStorageAttached = queryMassStorageAttached(context);
        boolean ret = false;
        for (int i = 0; i < 3; i++) {
            ret = StorageRegistry.refreshCatalogs(context);
            if (ret) {
                break;
            }
            if (!announceUpdate) {
                break;
            }
            // No wait after the last attempt.
            if (i == 2) {
                break;
            }
            // An interrupted sleep is ignored and the next attempt follows at once.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        if (ret) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                    "nextapp.fx.intent.action.USB_DEVICE_STATE"));
        }
    }

    /**
     * Only attach and detach intents whose device has a mass-storage interface start a refresh;
     * other actions and other devices are ignored, and on detach the device's interfaces are still
     * read from the intent extra.
     */
    public static void onUsbIntent(Context context, Intent intent) {
        String action = intent.getAction();
        boolean refresh = false;
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            refresh = hasMassStorageInterface(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            refresh = hasMassStorageInterface(device);
        }
        if (refresh) {
            refreshMassStorageAsync(context, true);
        }
    }

    /**
     * A missing UsbManager or any RuntimeException from the USB service is reported as no device
     * attached, the exception after being logged.
     */
    private static boolean queryMassStorageAttached(Context context) {
        try {
            UsbManager usbManager = (UsbManager)
                    context.getSystemService(Context.USB_SERVICE);

            if (usbManager == null) {
                Log.w("nextapp.fx", "No USB Manager available.");
                return false;
            }
            Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (String deviceName : deviceList.keySet()) {
                UsbDevice device = deviceList.get(deviceName);
                if (hasMassStorageInterface(device)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            Log.w("nextapp.fx", "Internal error querying mass storage.", e);
        }
        return false;
    }

    public static void refreshMassStorageAsync(final Context context, final boolean announceUpdate) {
        // Uses a new thread because refreshMassStorageState may sleep up to two seconds between
        // attempts.
        new Thread(() -> refreshMassStorageState(context, announceUpdate)).start();
    }
}
