/*
 * Chooses PendingIntent mutability flags for the running SDK once, when the class loads, and
 * offers small helpers that build intent filters and activity pending intents.
 */
package app.util2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class PendingIntents {
    public static int mutableFlag, immutableFlag;

    static {
        int tagInt = Build.VERSION.SDK_INT;
        // On versions below M the flag is 0, so OR-ing it into other flags changes nothing.
        immutableFlag = tagInt >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // FLAG_MUTABLE is only used from S onward, and below that the value stays 0.
        mutableFlag = tagInt >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }

    public static IntentFilter createIntentFilter(String... actions) {
        final IntentFilter intentFilter = new IntentFilter();
        for (String action : actions)
            intentFilter.addAction(action);

        return intentFilter;
    }

    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // The flags pass through unchanged, so callers must OR in immutableFlag or mutableFlag
        // themselves.
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
