/*
 * Receives a tint as one color, a ColorStateList, or a PorterDuff blending mode.
 */
package tint;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface TintTarget {
  void setTint(int tintColor);
  void setTintList(ColorStateList tint);
  void setTintMode(PorterDuff.Mode tintMode);
}
