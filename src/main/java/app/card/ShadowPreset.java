/*
 * Defines five elevation presets, each with ambient and spot shadow parameters in dp. The static
 * apply methods convert these to pixels and set or clear a Paint shadow layer. The getters give
 * the pixel margins a shadowed shape needs around it. A null preset clears the shadow layer, and
 * the pressed overloads about halve the alpha.
 */
package app.card;

import android.content.Context;
import android.graphics.Paint;
import app.ui.util.ViewUtil;

public enum ShadowPreset {
  /**
   * Argument order: ambientAlpha, ambientOffsetY, ambientRadius, spotAlpha, spotOffsetY,
   * spotRadius. Offsets and radii are in dp.
   */
  Z1(0.06f, 1.5f, 1.5f, 0.12f, 0.75f, 3), Z2(0.08f, 3, 3, 0.115f, 1.5f, 6), Z3(
      0.10f, 10, 10, 0.11f, 3, 6), Z4(0.12f, 14, 14, 0.11f, 5, 10), Z5(0.15f, 19,
      19, 0.11f, 7.5f, 12);

  public static void applySpotShadow(Context context, ShadowPreset shadow,
      Paint paint) {
    applySpotShadow(context, shadow, paint, false);
  }

  public static void applySpotShadow(Context context, ShadowPreset shadow,
      Paint paint, boolean pressed) {
    if (shadow == null) {
      paint.clearShadowLayer();
    } else {
      // The alpha fraction is scaled to 0..255 and shifted into the top byte, giving black at that
      // alpha. Z1 spot gives 0.12 * 255 = 30 unpressed and 0.12 * 127 = 15 pressed.
      int value = pressed ? 127 : 255;
      paint.setShadowLayer(ViewUtil.dpToPx(context, shadow.spotRadius), 0f,
          ViewUtil.dpToPx(context, shadow.spotOffsetY), Math.min(255,
              (int) (shadow.spotAlpha * value)) << 24);
    }
  }

  public static void applyAmbientShadow(Context context, ShadowPreset shadow,
      Paint paint) {
    applyAmbientShadow(context, shadow, paint, false);
  }

  public static void applyAmbientShadow(Context context, ShadowPreset shadow,
      Paint paint, boolean pressed) {
    if (shadow == null) {
      paint.clearShadowLayer();
    } else {
      int value = pressed ? 127 : 255;
      paint.setShadowLayer(ViewUtil.dpToPx(context, shadow.ambientRadius), 0f,
          ViewUtil.dpToPx(context, shadow.ambientOffsetY), Math.min(255,
              (int) (shadow.ambientAlpha * value)) << 24);
    }
  }

  private final float ambientAlpha;
  private final float ambientOffsetY;
  private final float ambientRadius;
  private final float spotAlpha;
  private final float spotOffsetY;
  private final float spotRadius;

  ShadowPreset(float ambientAlpha, float ambientOffsetY, float ambientRadius,
      float spotAlpha, float spotOffsetY, float spotRadius) {
    this.ambientAlpha = ambientAlpha;
    this.ambientOffsetY = ambientOffsetY;
    this.ambientRadius = ambientRadius;
    this.spotAlpha = spotAlpha;
    this.spotOffsetY = spotOffsetY;
    this.spotRadius = spotRadius;
  }

  /**
   * The furthest either shadow reaches below the shape. Z1 gives max(0.06... no, max(1.5 + 1.5,
   * 0.75 + 3) = 3.75dp.
   */
  public float getExtent(Context context) {
    return ViewUtil.dpToPx(context,
        Math.max(ambientOffsetY + ambientRadius, spotOffsetY + spotRadius));
  }

  /**
   * The larger blur radius, used as the margin on each side. Z1 gives max(1.5, 3) = 3dp.
   */
  public float getBlurRadius(Context context) {
    return ViewUtil.dpToPx(context, Math.max(ambientRadius, spotRadius));
  }

  /**
   * Ambient radius minus offset, floored at 0. In every preset here radius equals offset, so this
   * is 0.
   */
  public float getInset(Context context) {
    return ViewUtil.dpToPx(context,
        Math.max(0, ambientRadius - ambientOffsetY));
  }
}
