/*
 * Runs the explorer in QSAF storage mode, from the access request through StorageLinkActivity and
 * a simulated tree picker to a listing of the volume through QIS. StorageDocuments is installed as
 * a shadow of its Query class. It maps the volume primary to the Browser's root and the app's
 * folder to its external files dir, so the tree the picker returns resolves to real files.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import app.card.CircleProgressView;
import app.core3.StorageCompat;
import app.core3.StorageMode;
import app.res.Strings;
import nextapp.fx.StorageDocuments;
import nextapp.fx.dirimpl.qis.QISCatalog;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.dir.StorageLinkActivity;

/**
 * Job: in the storage mode that reaches shared storage only through a granted volume tree (the
 * app chooses it on Android 10 without legacy storage: the device here reports API 29 before the
 * app starts), the explorer asks for access, and once granted the volume lists through QIS.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "h1600dp", shadows = StorageDocuments.Query.class)
public class ScopedStorageTest {

    @Test
    public void theExplorerAsksForTheVolumeAndListsItOnceGranted() throws IOException {
        // SDK_INT must read 29 before the Browser is built, because the lazily loaded application
        // takes its storage mode from it; the assert below checks the result.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        Browser b = new Browser();
        assertEquals(StorageMode.QSAF, StorageCompat.storageMode);
        Files.write(new File(b.root, "readme.txt").toPath(), "hi".getBytes());
        new File(b.root, "Music").mkdir();
        StorageDocuments.install();
        StorageDocuments.mount("primary", b.root);
        // The link screen checks the granted tree by reading back the marker it wrote in the app's folder.
        StorageDocuments.place("primary:Android/data/nextapp.fx/files", RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        b.settings().markLicenseAccepted();
        // The explorer is built directly with a MAIN intent and set as the Browser's activity, so
        // later Browser calls work on it.
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        b.activity = explorer;
        b.waitFor("the access request", () -> b.find(explorer.getString(Strings.storage_access_required)) != null);

        b.click(explorer.getString(Strings.storage_access_action));
        ShadowActivity.IntentForResult link = shadowOf(explorer).getNextStartedActivityForResult();
        assertEquals(StorageLinkActivity.class.getName(), link.intent.getComponent().getClassName());
        // The explorer starts the link screen for a result with request code 1008. The result is
        // delivered below by passing link.intent back, which Robolectric matches to that request.
        assertEquals(1008, link.requestCode);

        // The link screen, started as the explorer asked: continue opens the folder picker, the
        // user picks the volume, and confirm keeps the link (result 7).
        StorageLinkActivity linker = Robolectric.buildActivity(StorageLinkActivity.class, link.intent).setup().get();
        b.idle();
        pressFloatingButton(b, linker);
        ShadowActivity.IntentForResult picker = shadowOf(linker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker answers RESULT_OK with a tree Uri for the volume primary.
        shadowOf(linker).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(StorageDocuments.tree("primary")));
        b.idle();
        pressFloatingButton(b, linker);
        assertEquals(7, shadowOf(linker).getResultCode());
        // The link screen's result code 7 is handed to the explorer with no data intent.
        shadowOf(explorer).receiveResult(link.intent, 7, null);
        b.idle();

        b.waitFor("home screen", () -> b.find("Label storage phone") != null);
        b.click("Label storage phone");
        // The volume's root lists the app's sandbox too.
        b.expect(explorer.getString(Strings.isolatedStorageName), "Music", "readme.txt");
        // The class of the directory's catalog confirms that the listing came through QIS.
        assertEquals(QISCatalog.class, b.content().getDirectory().getCatalog().getClass());
    }

    /** Presses the link screen's floating button (continue, then confirm). */
    private static void pressFloatingButton(Browser b, Activity activity) {
        // Views of both activities may be found, so only the CircleProgressView whose context is
        // the link screen is pressed.
        for (View view : b.all(CircleProgressView.class)) {
            if (view.getContext() == activity) {
                view.performClick();
                b.idle();
                return;
            }
        }
        // Fails the test when the link screen shows no such button.
        throw new AssertionError("No floating button");
    }
}
