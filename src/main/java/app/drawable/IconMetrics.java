/*
 * Holds the four arguments of one skew as immutable fields; pivotX and pivotY give the point that
 * the skew keeps fixed.
 */
package app.drawable;

/**
 * Skew of an icon overlay, applied with Matrix.postSkew(skewX, skewY, pivotX, pivotY).
 */
public class IconMetrics {
    public final float skewX;
    public final float skewY;
    public final float pivotX;
    public final float pivotY;

    public IconMetrics(float skewX, float skewY, float pivotX, float pivotY) {
        this.skewX = skewX;
        this.skewY = skewY;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }
}
