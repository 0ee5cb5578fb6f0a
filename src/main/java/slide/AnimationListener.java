/*
 * Callback invoked when an animation has completed.
 */
package slide;

public interface AnimationListener {
  void onAnimationComplete();
}
