package nextapp.fx;

import android.os.Environment;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device that Robolectric plays: a mounted primary external storage, as a phone has.
 */
public final class TestDevice {

    private TestDevice() {
    }

    /**
     * Mounts the primary external storage and returns its root folder: the folder the platform
     * reported when the app started (StorageVolumes reads it then), also listed as the user's
     * external folder.
     */
    public static File storage() {
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return root;
    }
}
