package node;

import android.content.Context;

/**
 * A file which can have it's contents truncated, reduced to a
 * smaller size.
 */
public interface Truncatable {
  /**
   * The length to truncate the file down to.
   */
  void truncate(Context context, long newLength);
}
