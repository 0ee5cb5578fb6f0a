/*
 * Measures a folder in the usage view, renames it through the selection menu, and waits until the
 * new name shows with the same share.
 */
package nextapp.fx.ui.dircontent;

import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A rename the app reports updates the file index in the folder it was made in, without a walk of
 * the whole index: the usage view measures the renamed folder at once.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexRenameTest {

    @Test
    public void aRenamedFolderIsMeasuredUnderItsNewName() throws Exception {
        Browser b = new Browser();
        b.file("Docs/big.bin", 9000, Browser.date(2020, 1, 1));
        b.file("small.txt", 1000, Browser.date(2020, 1, 1));
        b.start();
        b.menu("View mode usage");
        // Docs holds 9,000 of the 10,000 bytes in the folder, so its share is 90%.
        b.waitFor("the share of Docs", () -> b.texts("Docs").contains("90%"));

        Ops.select(b, "Docs");
        b.menu("Menu rename");
        b.all(EditText.class).get(0).setText("Papers");
        b.click("ACTION CONFIRM");
        // The same share under the new name shows that the measurement moved with the rename.
        b.waitFor("the share of Papers", () -> b.names().contains("Papers") && b.texts("Papers").contains("90%"));
    }
}
