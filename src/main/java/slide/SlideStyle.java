/*
 * Eight slide styles: four directions, two overlays, a reveal and a flip.
 */
package slide;

public enum SlideStyle {
  UP, DOWN, LEFT, RIGHT, OVERLAY_LEFT, OVERLAY_RIGHT, REVEAL_LEFT, FLIP_UP;
}
