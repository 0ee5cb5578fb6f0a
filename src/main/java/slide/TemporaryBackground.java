/*
 * Lets a caller switch on or off a temporary background used during animation.
 */
package slide;

public interface TemporaryBackground {
  void setAnimationTemporaryBackgroundEnabled(boolean enabled);
}
