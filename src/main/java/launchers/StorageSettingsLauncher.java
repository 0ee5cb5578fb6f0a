/*
 * Opens the system storage settings screen through ActivityLauncher with request code 1.
 */
package launchers;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.launch.ActivityLauncher;

public class StorageSettingsLauncher {
    public static void openStorageSettings(Context context) {
        ActivityLauncher.startForResult(
                context,
                new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS),
                1
        );

    }
}
