/*
 * Anything that can produce display text for itself, given an Android context.
 */
package app.error;

import android.content.Context;

public interface Labeled {
    String getLabel(Context context);
}
