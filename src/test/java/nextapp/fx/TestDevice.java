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
     * Mounts the primary external storage and returns its root folder: the folder Robolectric
     * already reports, which the app's storage list read when the app started.
     */
    public static File storage() {
        File root = ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        return root;
    }
}
