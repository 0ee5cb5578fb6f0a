/*
 * Builds a real APK with the aapt tool, opens the package installer on it as a file item, and
 * checks the package details it shows and the install command it runs. Install commands are
 * counted as lines of target/pm.log, a file that lives across tests. Each test therefore notes the
 * line count before acting and looks only at the lines added after. The failure cases cover a
 * package deleted after reading, a file that is no package, and a root password refused three
 * times.
 */
package nextapp.fx.ui.root;

import static nextapp.fx.ui.root.RootScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import access.check.AccessCache;
import app.card.CircleProgressView;
import app.core2.Preferences;
import app.dirlist.CatalogFactory;
import app.res.Strings;
import nextapp.fx.TestDevice;
import security.FileDigest;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallerActivityTest {

    /**
     * A relative path, resolved against the working directory of the test run; the tests only read
     * it.
     */
    private final File pmLog = new File("target/pm.log");

    /** A tiny APK made with aapt: package com.example.tiny, version 1.2 (3), two permissions. */
    private static File tinyApk() throws Exception {
        // The manifest goes in a fresh temporary directory, while the APK is written to the test
        // device storage.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.tiny\" android:versionCode=\"3\" android:versionName=\"1.2\">"
                + "<uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"34\"/>"
                + "<uses-permission android:name=\"android.permission.CAMERA\"/>"
                + "<uses-permission android:name=\"android.permission.INTERNET\"/>"
                + "<application android:label=\"Tiny\"/></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(TestDevice.storage(), "tiny.apk");
        // aapt package compiles the manifest against the framework resources given with -I and
        // writes the package with -F, with -f overwriting any old file; inheritIO passes its
        // output to the test log.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A nonzero exit code fails here rather than later inside the installer.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    /** Opens the installer as the file opener does for a package when root installs packages. */
    private static PackageInstallerActivity open(File apk) throws Exception {
        unlocked();
        // The file item travels in an extra, not as a data URI, and unlocked() runs first so root
        // actions need no lock.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), PackageInstallerActivity.class.getName())
                .putExtra("nextapp.fx.intent.extra.ITEM", CatalogFactory.getFileItem(RuntimeEnvironment.getApplication(), apk.getPath()));
        return Robolectric.buildActivity(PackageInstallerActivity.class, intent).setup().get();
    }

    private List<String> pmCalls() throws Exception {
        // An absent log counts as zero lines.
        return pmLog.exists() ? Files.readAllLines(pmLog.toPath()) : Arrays.asList();
    }

    @Test
    public void showsThePackageAndItsPermissionsAndInstallsIt() throws Exception {
        File apk = tinyApk();
        PackageInstallerActivity installer = open(apk);
        // Each permission line is the prefix string, a space and the permission name. INTERNET is
        // awaited because the details appear only once the package has been read.
        String newPermission = string(Strings.packageInstallerNewPermission) + " ";
        waitFor(() -> hasText(newPermission + "android.permission.INTERNET"));
        assertTrue(hasText("Tiny"));
        // Version name 1.2 and version code 3 from the manifest, shown with an r before the code.
        assertTrue(hasText("1.2 (r3)"));
        assertTrue(hasText(newPermission + "android.permission.CAMERA"));

        int calls = pmCalls().size();
        // The circular progress view acts as the install button.
        view(installer, CircleProgressView.class).performClick();
        waitFor(installer::isFinishing);
        assertEquals(string(Strings.packageInstallerSuccess), ShadowToast.getTextOfLatestToast());
        List<String> log = pmCalls();
        assertEquals(calls + 1, log.size());
        // Exactly one new line: the pm install command with -r -d -t, followed by the APK path.
        assertEquals("pm install -r -d -t " + apk.getPath(), log.get(calls));
    }

    @Test
    public void aPackageThePackageManagerCannotOpenShowsItsAnswer() throws Exception {
        File apk = tinyApk();
        PackageInstallerActivity installer = open(apk);
        waitFor(() -> hasText("Tiny"));
        // Deleting the file after its details are shown makes the install itself fail, so the
        // package manager's own error text appears.
        apk.delete();
        view(installer, CircleProgressView.class).performClick();
        waitFor(() -> hasText(string(Strings.packageInstallerErrorTitle)));
        assertTrue(hasText("Error: can't open file: " + apk.getPath()));
    }

    @Test
    public void aFileThatIsNoPackageCannotBeRead() throws Exception {
        File notAPackage = new File(TestDevice.storage(), "broken.apk");
        Files.write(notAPackage.toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
        open(notAPackage);
        // Plain text under an .apk name cannot be parsed, so the read error shows instead of
        // details.
        waitFor(() -> hasText(string(Strings.packageInstallerReadError)));
    }

    @Test
    public void aPasswordRefusedThreeTimesRefusesTheInstallWithItsMessage() throws Exception {
        File apk = tinyApk();
        PackageInstallerActivity installer = open(apk);
        // Lock type 2, the type RootGateTest uses for a password, stored as a SHA1 digest string
        // of the password.
        Preferences.getInstance(installer).setRootAuthentication(2, FileDigest.hashStringToString("SHA1", "secret", false));
        // As choosing a lock in the settings does.
        AccessCache.reset();
        waitFor(() -> hasText("Tiny"));
        int calls = pmCalls().size();
        view(installer, CircleProgressView.class).performClick();
        // Each wrong attempt is confirmed. After the first two, a second confirm dismisses the
        // retry message; the third refusal ends in the error dialog instead.
        for (int attempt = 1; attempt <= 3; attempt++) {
            waitFor(() -> !views(v -> v instanceof EditText).isEmpty());
            type("guess");
            press(string(Strings.actionConfirm));
            if (attempt < 3) {
                press(string(Strings.actionConfirm));
            }
        }
        waitFor(() -> hasText(string(Strings.errorTitle)));
        assertTrue(texts().toString(), texts().stream().anyMatch(t -> t.startsWith("Error no access")));
        // No shown text may contain a percent sign, and the log must have no new line, since
        // nothing was installed.
        assertFalse(texts().toString(), texts().stream().anyMatch(t -> t.contains("%")));
        assertEquals(calls, pmCalls().size());
    }
}
