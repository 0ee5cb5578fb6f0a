package nextapp.fx.ui.dircontent;

import android.os.Environment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Probe2Test {
    @Test
    public void probe() throws Exception {
        File d = Environment.getExternalStorageDirectory();
        System.out.println("default=" + d + " exists=" + d.exists() + " state=" + Environment.getExternalStorageState());
        try { System.out.println("mgr=" + Environment.isExternalStorageManager()); } catch (Throwable t) { System.out.println("mgr threw " + t); }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try { System.out.println("mgr=" + Environment.isExternalStorageManager()); } catch (Throwable t) { System.out.println("mgr threw " + t); }
        ShadowEnvironment.setExternalStorageState(d, Environment.MEDIA_MOUNTED);
        try { System.out.println("mgr=" + Environment.isExternalStorageManager()); } catch (Throwable t) { System.out.println("mgr threw " + t); }
    }
}
