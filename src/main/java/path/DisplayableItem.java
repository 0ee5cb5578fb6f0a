/*
 * Lets a path element name itself, given a Context.
 */
package path;

import android.content.Context;

/**
 * A path element that supplies its own display name.
 */
public interface DisplayableItem {

    String getDisplayName(Context context);
}
