/*
 * Installs a stub package named nextapp.fx.rr so that the root choice appears. It then starts the
 * same EXECUTE_SCRIPT intent, with the run-as-root flag set, before and after approving it.
 * Unapproved, the not-verified notice shows and Normal stays selected. After ExecScreen.approve,
 * the next start selects Root.
 */
package nextapp.fx.ui.viewer;

import static nextapp.fx.ui.viewer.ExecScreen.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import app.res.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With the root add-on installed the preview offers the run-as-root choice; an intent's run-as-root
 * flag selects it only for an approved script.
 */
@RunWith(RobolectricTestRunner.class)
public class ExecRootChoiceTest {

    @Test
    public void runAsRootFlagIsHonouredOnlyForTheApprovedScript() throws Exception {
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "nextapp.fx.rr";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(addOn);

        // Parameters null, auto-execute off, run-as-root on. The component comes from resolving
        // the action through the manifest.
        Intent intent = executeScript(script("root.sh", "id -u\n"), null, false, true);
        start(intent);
        assertTrue(hasText(string(Strings.messageNotVerified)));
        press(string(Strings.actionConfirm));
        assertTrue(checked(string(Strings.optionNormal)));
        assertFalse(checked(string(Strings.optionRoot)));

        approve(intent);
        start(intent);
        assertTrue(checked(string(Strings.optionRoot)));
        assertFalse(checked(string(Strings.optionNormal)));
    }
}
