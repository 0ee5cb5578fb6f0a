/*
 * InteractiveShell subclass whose getName returns the busybox path set in Preferences, or, when
 * none is set, the one from ShellUtils.getBusyboxPath. Preferences are fetched once at
 * construction. ProcessRunner creates one of these for each command it runs.
 */
package app.shell2;

import android.content.Context;

import app.core2.Preferences;
import app.device.InteractiveShell;
import app.device.ShellType;
import app.device.ShellUtils;

public class ShellSession extends InteractiveShell {
    private final Context context2;
    private final Preferences settings;

    public ShellSession(Context context2, ShellType shellType) throws InteractiveShellException {
        super(context2, shellType);
        this.context2 = context2;
        this.settings = Preferences.getInstance(context2);
    }

    @Override
    public String getName() {
        String result = this.settings.getBusyboxPath();
        if (result == null) {
            return ShellUtils.getBusyboxPath(this.context2);
        }
        return result;
    }
}
