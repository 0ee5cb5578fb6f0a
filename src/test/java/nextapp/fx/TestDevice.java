/*
 * Mounts primary external storage in Robolectric's shadow environment at the path that the app's
 * StorageVolumes singleton already holds, so the volume the app lists and Environment's directory
 * are the same.
 */
package nextapp.fx;

import android.os.Environment;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.mime.StorageVolumes;

/**
 * The device that Robolectric plays: a mounted primary external storage, as a phone has.
 */
public final class TestDevice {

    private TestDevice() {
    }

    /**
     * Mounts the primary external storage and returns its root folder: the one the app's storage list read when
     * the app first started in this JVM (Robolectric gives each test a new temporary folder; the list keeps the first).
     */
    public static File storage() {
        // addExternalDir creates the folder at the primary volume's path. The state and directory
        // settings that follow make Environment report it as mounted there.
        File root = ShadowEnvironment.addExternalDir(StorageVolumes.getInstance(RuntimeEnvironment.getApplication()).getPrimaryVolume().path);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        return root;
    }
}
