/*
 * Simulates USB mass-storage attach and detach as the system reports them: broadcast updates the
 * UsbManager shadow's device list, then sends the matching action with the device as its extra.
 * The test links a drive through the Drives helper so its entry is on the home screen. It then
 * unmounts the volume in the StorageDocuments shadow and detaches, expecting the entry to give way
 * to the generic USB storage item, and reverses both steps to bring it back. The catalog is always
 * changed before each broadcast, so whatever the broadcast refreshes already sees the new state.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.res.Strings;
import nextapp.fx.StorageDocuments;

/**
 * Job: the system's USB attach and detach broadcasts refresh the storage catalogs and the open
 * windows: pulling out a linked drive takes it off the home screen, plugging it back puts it there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageDocuments.Query.class)
public class UsbDriveTest {

    /** A USB mass-storage device, as the system describes it in its broadcasts. */
    private static UsbDevice massStorage() {
        // The interface's USB class is mass storage, which is what makes the device a storage
        // drive.
        UsbInterface storage = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 100);
        configuration.setInterfaces(new UsbInterface[]{storage});
        // The builder's serial matches the one the stub reader returns.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "Maker", "Stick", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /**
     * Only the attach action adds the device; any other action removes it, and the shadow is
     * updated before sending so a receiver querying UsbManager sees the same state as the extra.
     */
    private static void broadcast(String action, UsbDevice device) {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        } else {
            shadowOf(usbManager).removeUsbDevice(device);
        }
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Test
    public void detachAndAttachRefreshTheHomeScreen() throws Exception {
        // Links the drive, goes back to home and waits until its entry is listed.
        Drives drives = new Drives().start();
        drives.link();
        drives.browser.back();
        drives.browser.waitFor("the drive on home", () -> drives.onHome("Stick"));
        // The generic item's title is read from resources instead of being written out in the
        // test.
        String usbItem = drives.activity().getString(Strings.home_usb_storage_title);
        UsbDevice device = massStorage();

        // Unmounted first, then detached, so the refresh finds no volume and the drive entry must
        // vanish.
        StorageDocuments.unmount(Drives.VOLUME);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        drives.browser.waitFor("the drive gone", () -> !drives.onHome("Stick"));
        // With no drive linked, the home screen offers the generic USB storage item.
        assertTrue(drives.onHome(usbItem));

        StorageDocuments.mount(Drives.VOLUME, drives.drive);
        // Mounting and attaching again restores the drive entry and removes the generic item.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        drives.browser.waitFor("the drive back", () -> drives.onHome("Stick"));
        assertFalse(drives.onHome(usbItem));
    }
}
