/*
 * Static helpers that hand APK install, view and uninstall requests to the system as Android
 * intents sent through ActivityLauncher. Installing from a path picks the URI form by platform
 * level: a plain file URI before Android N, and from N on a content URI from the app's
 * FileProvider with read and write grants, since file URIs cannot be shared with other apps there.
 */
package launchers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;

import app.core3.StorageCompat;
import app.launch.ActivityLauncher;

import app.installer.SecurityPrefs;

import nextapp.fx.fileprovider.FileProvider;

public class PackageInstaller {
    /**
     * The caller supplies the URI; read and write grants are always added so the installer can
     * open it.
     */
    public static void installFromUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ActivityLauncher.startForResult(context, intent, 1);
    }

    public static void installFromPath(Context context, String path) {
        File file = new File(path);
        // A missing file is only logged; nothing reaches the caller and no installer opens.
        if (!file.exists()) {
            Log.w("nextapp.fx", "No package to install: " + path);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        Uri uri;
        if (StorageCompat.sdkInt < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");

        } else {

            uri = nextapp.fx.fileprovider.FileProvider.buildUriFor(
                    context,
                    file,
                    FileProvider.UriMode.DEFAULT
            );

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        }
        ActivityLauncher.startForResult(context, intent, 1);
    }

    public static void viewPackage(Context context, String path) {
        if(path == null) {
            return;
        }


        // Unlike installFromPath, this always uses a FileProvider URI regardless of platform
        // level, and returns quietly if none can be built.
        Uri uri = FileProvider.buildUriFor(context, new File(path), FileProvider.UriMode.DEFAULT);
        if(uri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ActivityLauncher.launch(context, intent);
    }

    public static void uninstall(Context context, String appId) {
        // Runs before the uninstall screen opens, whether or not the user goes on to finish the
        // uninstall.
        SecurityPrefs.recordNow();

        // For example, appId com.example.app gives the URI package:com.example.app.
        Uri uri = Uri.parse("package:" + appId);
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
        ActivityLauncher.launch(context, intent);
    }

    public static void uninstallSelf(Context context) {
        uninstall(context, context.getPackageName());
    }
}
