/*
 * Builds an explicit intent that opens the app details screen for one package, passing the package
 * name as a string extra.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

public class AppDetailsIntents {
    public static Intent createAppDetailsIntent(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setClassName(context, "nextapp.fx.ui.app.AppDetailsActivity");
        intent.putExtra("nextapp.fx.intent.extra.PACKAGE_NAME", packageName);
        return intent;
    }
}
