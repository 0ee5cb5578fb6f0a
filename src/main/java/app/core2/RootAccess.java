/*
 * Decides whether root features are enabled. The answer comes from a stored preference or, failing
 * that, from whether one specific package is installed. A positive answer is cached in a static
 * flag, and setRootEnabled updates both the flag and the preference.
 */
package app.core2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class RootAccess {

    private static boolean rootEnabled;

    private static SharedPreferences getPrefs(Context context) {
        String appPackageName = context.getPackageName();
        return context.getSharedPreferences(appPackageName + "_license", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public static boolean isRooted(Context context) {
        return checkRoot(context);
    }

    public static boolean checkRoot(Context context) {
        // Only true is cached: once it is set, the later calls skip both lookups, while a false
        // result is worked out again on every call.
        if (rootEnabled) return true;
        boolean enabled = getPrefs(context).getBoolean("root_enabled", false);
        if (enabled) {
            rootEnabled = true;
        } else {
            rootEnabled = hasRootPackage(context);
        }
        return rootEnabled;
    }

    public static boolean hasRootPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only the package's presence matters; NameNotFoundException signals that it is
            // absent.
            pm.getPackageInfo("nextapp.fx.rr", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressLint("ApplySharedPref")
    public static void setRootEnabled(Context context, boolean enabled) {
        rootEnabled = enabled;
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("root_enabled", enabled);
        editor.putLong("_lastUpdate", System.currentTimeMillis());
        // commit writes synchronously, so the new value is stored by the time this method returns.
        editor.commit();
    }
}
