/*
 * Six direction constants: up, down, left, right, short and long.
 */
package slide;

public enum Direction {
  UP, DOWN, LEFT, RIGHT, SHORT, LONG
}
