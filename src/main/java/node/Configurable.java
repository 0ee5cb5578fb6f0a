/*
 * Applies configuration, optionally forcing a reload, and reports a hidden mark.
 */
package node;

import android.content.Context;

public interface Configurable {
  void applyConfig(Context c, boolean forceReload);
  boolean isMarkedHidden();
}
