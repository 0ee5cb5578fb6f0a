/*
 * Reads device traits once from a Context into static fields that the getters return; until init
 * runs, the getters report the defaults (false), and touchscreen stays true.
 */
package app.core2;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import app.core3.StorageCompat;

public class DeviceTypes {

    private static int sdkVersion;
    private static boolean televisionMode;
    private static boolean touchscreen = true;
    private static boolean largeScreen;

    public static void init(Context context) {
        sdkVersion = StorageCompat.getTargetSdk(context);
        UiModeManager uimm = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uimm != null && uimm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            televisionMode = true;
        }
        PackageManager packageManager = context.getPackageManager();
        touchscreen = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        DisplayMetrics defaultMetrics = context.getResources().getDisplayMetrics();
        // Pixels are divided by density before the comparison: a 1600x2560 screen at density 2.0
        // gives max(800, 1280) = 1280, so it counts as large.
        largeScreen = Math.max(defaultMetrics.widthPixels / defaultMetrics.density, defaultMetrics.heightPixels / defaultMetrics.density) >= 800;
    }

    public static boolean isOldAndroid() {
        // True when either the target SDK read by init or StorageCompat.sdkInt is below 24; before
        // init sdkVersion is 0, so this returns true.
        return sdkVersion < 24 || StorageCompat.sdkInt < 24;
    }

    public static boolean isTelevision() {
        return televisionMode;
    }

    public static boolean isLargeScreen() {
        return largeScreen;
    }
}
