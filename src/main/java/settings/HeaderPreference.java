/*
 * A label preference that, when clicked, opens ScreenPrefActivity and passes the preference's key
 * as an intent extra naming the preference screen to show.
 */
package settings;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import nextapp.fx.ui.fxsystem.pref.ScreenPrefActivity;
import nextapp.maui.ui.preference.LabelPreference;

public class HeaderPreference extends LabelPreference {


    public HeaderPreference(Context context) {
        this(context, null);
    }

    public HeaderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        String key = getKey();
        // Without a key there is no screen to name, so the click is ignored.
        if (key == null) {
            return;
        }
        Context context = getContext();
        Intent i = new Intent(context, ScreenPrefActivity.class);
        i.putExtra("nextapp.fx.intent.extra.PREFERENCE_SCREEN_ID", key);
        context.startActivity(i);
    }
}
