/*
 * A Preference that adds nothing of its own; both constructors defer to the two-argument
 * superclass constructor.
 */
package nextapp.maui.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class LabelPreference extends Preference {

    public LabelPreference(Context context) {
        this(context, null);
    }

    public LabelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
