/*
 * Opens the filesystem screen from the explorer's home item, with root unlocked and that item
 * switched on, and checks it against the mount table of the machine running the tests. The
 * explorer's start request is captured before next() builds the filesystem screen. That lets the
 * screen's result be fed back to the explorer later with receiveResult, completing the round trip.
 * One test selects /proc and expects result code 4 with its file URI; the other opens /proc as
 * root and expects code 5 and the root label.
 */
package nextapp.fx.ui.root;

import static nextapp.fx.ui.root.RootScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core2.Preferences;
import app.res.Strings;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.filesystem.FilesystemActivity;

/** The filesystem screen: this machine's mounts, read through the root shell, grouped by kind. */
@RunWith(RobolectricTestRunner.class)
public class FilesystemActivityTest {

    /**
     * Finds the first text equal to the given one, ignoring case and any zero-width non-joiner. It
     * returns -1 when none matches, which the ordering checks below rely on for an absent header.
     */
    private static int indexOf(String text) {
        List<String> texts = texts();
        for (int i = 0; i < texts.size(); i++) {
            if (texts.get(i).replace("\u200c", "").equalsIgnoreCase(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listsTheMountsByKindAndOpensTheChosenOneInTheExplorer() throws Exception {
        unlocked();
        TestDevice.storage();
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        // The filesystems home item is off on a fresh install, as HomeCustomizeTest checks, so it
        // is switched on here before the explorer starts.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setHomeScreen("FilesystemManager", true); // chosen on the customize screen
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        clickText(string(Strings.homeItemFilesystemsTitle));
        Intent request = shadowOf(explorer).peekNextStartedActivityForResult().intent;
        FilesystemActivity filesystems = next(explorer, FilesystemActivity.class);
        // The mounts are read in the background, so the virtual header is awaited; once it shows,
        // the list is taken as filled.
        waitFor(() -> hasText(string(Strings.headerVirtualMounts)));

        // Reads the real /proc/mounts of the machine running the test; the second space-separated
        // field of each line is the mount point, and every one must be listed.
        for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
            String mountPoint = line.split(" ")[1];
            assertTrue(mountPoint + " listed", indexOf(mountPoint) >= 0);
        }
        // "/" is a system mount, /proc a virtual one (type proc).
        int system = indexOf(string(Strings.headerSystemMounts));
        int storage = indexOf(string(Strings.headerStorageMounts));
        int virtual = indexOf(string(Strings.headerVirtualMounts));
        // Headers precede their entries: "/" falls between the system header and the storage
        // header, /proc comes after the virtual header, and the other header, when present, comes
        // after /proc.
        assertTrue(system < indexOf("/") && indexOf("/") < storage);
        assertTrue(virtual < indexOf("/proc"));
        int other = indexOf(string(Strings.headerOtherMounts));
        assertTrue(other == -1 || indexOf("/proc") < other);

        clickText("/proc");
        press(string(Strings.actionSelect));
        assertTrue(filesystems.isFinishing());
        // The screen finishes with result code 4 and the chosen mount's file URI as its data.
        assertEquals(4, shadowOf(filesystems).getResultCode());
        Uri chosen = shadowOf(filesystems).getResultIntent().getData();
        assertEquals(Uri.parse("file:///proc"), chosen);

        // The captured request is answered with the screen's code and intent, so the explorer
        // handles the result as if the screen had returned to it.
        shadowOf(explorer).receiveResult(request, shadowOf(filesystems).getResultCode(), shadowOf(filesystems).getResultIntent());
        // The explorer lists /proc: its first folder is init's.
        waitFor(() -> listed().contains("1"));
    }

    @Test
    public void aMountOpenedAsRootOpensInTheRootShell() {
        unlocked();
        TestDevice.storage();
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setHomeScreen("FilesystemManager", true); // chosen on the customize screen
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        clickText(string(Strings.homeItemFilesystemsTitle));
        Intent request = shadowOf(explorer).peekNextStartedActivityForResult().intent;
        FilesystemActivity filesystems = next(explorer, FilesystemActivity.class);
        waitFor(() -> hasText(string(Strings.headerVirtualMounts)));
        clickText("/proc");
        // The root section has to be opened before its open-as-root action can be pressed.
        press(string(Strings.sectionRoot));
        press(string(Strings.actionOpenRoot));
        assertEquals(5, shadowOf(filesystems).getResultCode());

        shadowOf(explorer).receiveResult(request, shadowOf(filesystems).getResultCode(), shadowOf(filesystems).getResultIntent());
        waitFor(() -> listed().contains("1"));
        // The same /proc listing, now with the root label shown beside it.
        assertTrue(hasText(string(Strings.ROOT_LABEL)));
    }
}
