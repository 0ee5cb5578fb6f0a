/*
 * Walks from the main settings through the root settings to the diagnostics screen with root
 * unlocked. It waits for the shell tests to finish and reads each result as the text after its
 * label. The expected entry count comes from the root directory of the machine running the test,
 * so the shell must list that same directory.
 */
package nextapp.fx.ui.root;

import static nextapp.fx.ui.root.RootScreen.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.res.Strings;
import nextapp.fx.ui.fxsystem.MainPrefActivity;
import nextapp.fx.ui.fxsystem.RootPrefActivity;

@RunWith(RobolectricTestRunner.class)
public class RootDiagnosticActivityTest {

    /** The value shown after a label in the diagnostics table. */
    private static String valueOf(String label) {
        List<String> texts = texts();
        // Labels are shown upper-cased, so the lookup upper-cases too; the value is the next text
        // in view order.
        return texts.get(texts.indexOf(label.toUpperCase()) + 1);
    }

    @Test
    public void diagnosticsShowTheShellTestResults() {
        unlocked();
        MainPrefActivity settings = Robolectric.buildActivity(MainPrefActivity.class).setup().get();
        tapPreference(settings, string(Strings.id));
        RootPrefActivity rootSettings = next(settings, RootPrefActivity.class);
        tapPreference(rootSettings, "Diagnostics");
        next(rootSettings, RootDiagnosticActivity.class);

        // The data entries label is awaited before any value is read, as a sign that the results
        // are shown.
        waitFor(() -> hasText(string(Strings.dataEntriesLabel).toUpperCase()));
        assertEquals(string(Strings.rootEnabledValue), valueOf(string(Strings.rootStatusLabel)));
        // The busybox stand-in was installed from the assets.
        assertEquals(string(Strings.rootEnabledValue), valueOf(string(Strings.rootFoundLabel)));
        assertEquals("OK", valueOf(string(Strings.testResultLabel)));
        assertEquals(String.valueOf(new File("/").list().length), valueOf(string(Strings.rootEntriesLabel)));
    }
}
