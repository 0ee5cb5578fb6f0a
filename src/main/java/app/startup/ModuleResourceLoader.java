/*
 * Reads the application's own manifest meta-data and collects the integer resource ids stored
 * under keys that begin with the module name followed by a slash.
 */
package app.startup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.core3.AppConstants;

public class ModuleResourceLoader {

    public static class ModuleLookupException extends Exception {
        private ModuleLookupException(Throwable cause) {
            super(cause);
        }
    }

    public static List<Integer> getModuleResourceIds(Context parent, String name) throws ModuleLookupException {
        PackageManager pm = parent.getPackageManager();

        PackageInfo packageInfo;

        try {
            packageInfo = pm.getPackageInfo(parent.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package surfaces as the checked ModuleLookupException.
            throw new ModuleLookupException(e);
        }

        List<Integer> results = new ArrayList<>();

        // With the name viewer, keys viewer/a and viewer/b match, while viewer itself and
        // viewerx/a do not.
        String prefix = name + "/";
        // metaData is null when the application declares none, and then the list is empty.
        Bundle bundle = packageInfo.applicationInfo.metaData;
        if (bundle == null) return Collections.unmodifiableList(results);
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            if (!key.startsWith(prefix)) continue;

            // A missing or non-integer value reads as the default 0 and is rejected below, since 0
            // is never a valid resource id.
            int value = bundle.getInt(key, 0);

            if (0 == value) {
                Log.e(AppConstants.logTag, "Invalid resource for module name \"" + key + "\"");
                continue;
            }

            // Ids are added in the Bundle's key iteration order.
            results.add(value);
        }

        return Collections.unmodifiableList(results);
    }
}
