package app.ui.util;

import android.graphics.Rect;

/**
 * Used to propagate system inset updates.
 */
public interface SystemInsetsListener {
  /**
   * Implementations receive the current insets when they change.
   */
  public void setSystemInsets(Rect systemInsets);
}
