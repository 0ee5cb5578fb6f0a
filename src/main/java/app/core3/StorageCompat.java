/*
 * Derives platform-dependent values once from the SDK level when the class loads: which location
 * permission to request, the storage access mode, whether write permission is needed, and a few
 * version flags. getTargetSdk instead reads the app's own target SDK from the package manager.
 */
package app.core3;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

public final class StorageCompat {

    /**
     * Static fields initialize in textual order, so this must stay above every field that reads
     * it.
     */
    public static final int sdkInt = Build.VERSION.SDK_INT;

    /**
     * Q and later yield fine location, O through P yield coarse location, and anything older
     * yields null.
     */
    public static final String locationPermission = (sdkInt >= Build.VERSION_CODES.Q) ?
            Manifest.permission.ACCESS_FINE_LOCATION :
            ((sdkInt >= Build.VERSION_CODES.O) ?
                Manifest.permission.ACCESS_COARSE_LOCATION : null);

    /**
     * Above Q gives MANAGED, below Q gives LEGACY, and exactly Q depends on the legacy-storage
     * flag; for example API 29 without that flag gives QSAF. isLegacyStorage is reached only when
     * the level is exactly Q.
     */
    public static final StorageMode storageMode =
        (sdkInt >= Build.VERSION_CODES.Q) ? (
            (sdkInt != Build.VERSION_CODES.Q) ? StorageMode.MANAGED :
                isLegacyStorage() ? StorageMode.LEGACY : StorageMode.QSAF
        ) :  StorageMode.LEGACY;

    /**
     * What this platform asks of the app.
     */
    public static final class Features {
        /**
         * Writing to shared storage needs the WRITE_EXTERNAL_STORAGE runtime permission: from
         * Marshmallow (runtime permissions) through Q; later releases use all-files access.
         */
        public final boolean isWriteExternalStorageAccessRequired = sdkInt >= 23 && sdkInt <= 29;
    }

    public static final Features features = new Features();

    public static final boolean nougatOrLater = sdkInt >= 24;
    public static final boolean lollipopOrLater = sdkInt >= 21;

    /**
     * Returns 0 when the package info cannot be read, so callers must treat 0 as unknown.
     */
    public static int getTargetSdk(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
            if (appInfo == null) {
                Log.e(AppConstants.logTag, "Internal error retrieving target SDK.");
                return 0;
            }
            return appInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(AppConstants.logTag, "Internal error retrieving target SDK.", e);
            return 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static boolean isLegacyStorage() {
        return Environment.isExternalStorageLegacy();
    }

}
