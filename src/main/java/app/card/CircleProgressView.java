/*
 * Draws a round button of a set pixel diameter: an optional shadow, a filled circle, a focus ring
 * when focused, an icon or else text in the middle, and three rotating arcs while progress is
 * animating. getRenderSize, which onMeasure calls, stores the shadow margins in shadowSide,
 * shadowTop and shadowBottom, and onDraw reads them, so drawing uses the values from the last
 * measure pass. setShadow and setPressed put shadow layers on the two circle paints through
 * ShadowPreset. A TimeAnimator exists only while animation is on and the view is attached. Each
 * frame stores the elapsed time and redraws.
 */
package app.card;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import app.core3.IntPair;
import app.ui.util.ViewUtil;

public class CircleProgressView extends View {
  /**
   * Reused by each animated draw, which resets it with set() instead of allocating bounds inside
   * onDraw.
   */
  private final RectF arcBounds = new RectF();
  private final int strokeWidth;
  private final Paint arcPaint;
  private final Paint textPaint = new Paint();
  private final Paint circlePaint;
  private String text;
  private int color = Color.WHITE;
  /**
   * onDraw treats 0 as unset, so a fully transparent black pressed color cannot be chosen.
   */
  private int pressedColor = 0; // Default: no press indication
  /**
   * Taken as dp. onDraw truncates it to int before converting, so 15.5 draws at 15dp.
   */
  private float textSize = 15;
  private Drawable icon;
  /**
   * In pixels: the constructor converts its 50dp default, and setSize stores its argument
   * unconverted.
   */
  private int diameter;
  private boolean animating;
  private TimeAnimator animator;
  private long animationTime;
  private final Paint shadowPaint;
  /**
   * Pixel margins reserved for the shadow, recomputed only in getRenderSize: side is applied on
   * both left and right, top from the inset, bottom from the extent.
   */
  private int shadowSide;
  private int shadowTop;
  private int shadowBottom;
  private ShadowPreset shadow;

  /**
   * A 1px wide view whose measured height comes from computeSize, so a layout can reserve the same
   * vertical space as a button.
   */
  private static class SpacerView extends View {
    private final int height;

    private SpacerView(Context context, int diameter, ShadowPreset shadow,
        int additional) {
      super(context);
      this.height = computeSize(context, diameter, shadow, additional);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      setMeasuredDimension(1, height);
    }
  }

  /**
   * Inset and extent are already in pixels from ShadowPreset, as in getRenderSize.
   */
  private static int computeSize(Context context, int diameter,
      ShadowPreset shadow, int additional) {
    // Adds the preset's top inset and bottom extent to the height, with no side blur. Each is
    // truncated to int on its own.
    if (shadow == null) {
      return diameter + additional;
    }

    // Example: diameter 150, additional 30, inset 0, extent 20.6 gives 150 + 30 + 0 + 20 = 200.
    return diameter + additional
        + (int) shadow.getInset(context)
        + (int) shadow.getExtent(context);
  }

  public CircleProgressView(Context context) {
    super(context);
    setFocusable(true);

    shadowPaint = new Paint();
    shadowPaint.setAntiAlias(true);
    shadowPaint.setColor(0);

    // Also used in onDraw to inset the arc bounds by half a stroke.
    strokeWidth = ViewUtil.dpToPxInt(context, 8);
    arcPaint = new Paint();
    arcPaint.setAntiAlias(true);
    arcPaint.setStyle(Paint.Style.STROKE);
    arcPaint.setStrokeWidth(strokeWidth);
    arcPaint.setColor(Color.WHITE);
    // 0.625 * 255 = 159.375, truncated to alpha 159.
    arcPaint.setAlpha((int) (0.625f * 255));
    circlePaint = new Paint();
    circlePaint.setAntiAlias(true);
    diameter = ViewUtil.dpToPxInt(context, 50);

    // Ensure shadow is drawn in software
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  private void onAnimationFrame(TimeAnimator animation, long totalTime,
      long deltaTime) {
    // Frames that arrive before the first layout leave animationTime unchanged and trigger no
    // redraw.
    if (!isLaidOut()) {
      return;
    }

    // totalTime counts from this animator's start, so each new animator starts the rotation again
    // at angle 0.
    animationTime = totalTime;
    invalidate();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void startAnimator() {
    // Repeated calls keep the running animator, so the listener is never added twice.
    if (animator != null) {
      return;
    }

    animator = new TimeAnimator();
    animator.setTimeListener(this::onAnimationFrame);
    animator.start();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void stopAnimator() {
    if (animator == null) {
      return;
    }

    // Cancels and drops every listener before releasing the animator, so a later startAnimator
    // builds a fresh one.
    animator.cancel();
    animator.setTimeListener(null);
    animator.removeAllListeners();
    animator = null;
  }

  /**
   * The extra height passed to the spacer is the caller's value plus vertical padding plus 10sp,
   * the same sum that measureWithPadding uses.
   */
  public View createSpacer(int additional) {
    return new SpacerView(getContext(), diameter, shadow,
        additional + getPaddingTop() + getPaddingBottom()
            + ViewUtil.spToPx(getContext(), 10));
  }

  /**
   * The parameter is extra height, not the circle size: this.diameter draws the circle. The result
   * equals the measured height from getRenderSize plus the argument plus 10sp.
   */
  public int measureWithPadding(int diameter) {
    return computeSize(getContext(), this.diameter, shadow,
        diameter + getPaddingTop() + getPaddingBottom()
            + ViewUtil.spToPx(getContext(), 10));
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Restarts an animation that was requested before attach, or before a detach that stopped it.
    if (animating) {
      startAnimator();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The animating flag is kept, so reattaching resumes the animation.
    stopAnimator();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();
    // The circle's top-left corner sits inside both the padding and the shadow margin from the
    // last getRenderSize.
    int left = getPaddingLeft() + shadowSide;
    int top = getPaddingTop() + shadowTop;
    int right = getPaddingRight() + shadowSide;
    int bottom = getPaddingBottom() + shadowBottom;
    // Used only to center text. With no shadow and the measured width, it equals the diameter.
    int contentWidth = width - left - right;
    int contentHeight = height - top - bottom;

    // Draw base circle
    boolean pressed = isPressed();
    // Uses pressedColor only when the view is pressed and pressedColor is non-zero.
    circlePaint
        .setColor(pressedColor != 0 && pressed ? pressedColor : color);
    // Set on every draw because the focus ring below leaves circlePaint with stroke style and a
    // translucent color.
    circlePaint.setStyle(Paint.Style.FILL);
    // shadowPaint's color is 0 (transparent), so only its ambient shadow layer shows, under the
    // circle. circlePaint carries the spot shadow.
    canvas.drawCircle(left + diameter / 2f, top + diameter / 2f,
        diameter / 2f, shadowPaint);
    canvas.drawCircle(left + diameter / 2f, top + diameter / 2f,
        diameter / 2f, circlePaint);

    // If the button has keyboard focus, draw a ring around it
    if (isFocused()) {
      // The ring is a tenth of the diameter, drawn at a radius reduced by half its width so its
      // outer edge meets the circle. Diameter 150 gives width 15 and radius 67.5, covering radii
      // 60 to 75.
      int ringSize = diameter / 10;
      circlePaint.setColor(0x7fffffff);
      circlePaint.setStyle(Paint.Style.STROKE);
      circlePaint.setStrokeWidth(ringSize);
      canvas.drawCircle(left + diameter / 2f, top + diameter / 2f,
          diameter / 2f - ringSize / 2f, circlePaint);
    }

    // The icon wins if set, though setIcon and setText each clear the other.
    if (icon != null) {
      int w = icon.getIntrinsicWidth();
      int h = icon.getIntrinsicHeight();
      // Centered at intrinsic size. An icon wider than the diameter gets a negative offset and
      // extends past the circle.
      int iconLeft = left + (diameter - w) / 2;
      int iconTop = top + (diameter - h) / 2;
      icon.setBounds(iconLeft, iconTop, iconLeft + w, iconTop + h);
      icon.draw(canvas);
    } else if (text != null) {
      // textSize is converted as dp on each draw, so a later setTextSize takes effect on the next
      // invalidate.
      int px = ViewUtil.dpToPxInt(getContext(), (int) textSize);
      textPaint.setTextSize(px);
      float width1 = textPaint.measureText(text);
      // The baseline is placed 0.85 of the text size below the top of a text-size-tall box, which
      // is centered vertically in the content area.
      float y = px * 0.85f;
      canvas.drawText(text, left + (contentWidth - width1) / 2, top
          + (contentHeight - px) / 2f + y, textPaint);
    }

    // Draw progress indicator
    if (animating) {
      // Inset by half the stroke so the arc stroke stays inside the circle.
      arcBounds.set(left + strokeWidth / 2f, top + strokeWidth / 2f, left
          + diameter - strokeWidth / 2f, top + diameter - strokeWidth / 2f);
      // One full turn every 5000ms. animationTime 6250 gives 6250 % 5000 = 1250, then 1250 * 360 /
      // 5000 = 90 degrees.
      float angle = animationTime % 5000 * 360f / 5000;
      // Three 60-degree arcs spaced 120 degrees apart rotate together.
      canvas.drawArc(arcBounds, angle, 60, false, arcPaint);
      canvas.drawArc(arcBounds, angle + 120, 60, false, arcPaint);
      canvas.drawArc(arcBounds, angle + 240, 60, false, arcPaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The parent's measure specs are ignored. The view always asks for its render size.
    IntPair size = getRenderSize();
    setMeasuredDimension(size.first, size.second);
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  public void setIcon(int resource) {
    // Resource 0 clears the icon.
    setIcon(resource == 0 ? null : getResources().getDrawable(resource));
  }

  public void setIcon(Drawable icon) {
    // Icon and text are exclusive: setting one clears the other.
    this.text = null;
    this.icon = icon;
    invalidate();
  }

  @Override
  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    Context context = getContext();
    // Pressing scales the shadow alpha by 127 instead of 255, which about halves it. Both shadows
    // are reapplied when the press is released.
    ShadowPreset.applyAmbientShadow(context, shadow, shadowPaint, pressed);
    ShadowPreset.applySpotShadow(context, shadow, circlePaint, pressed);
    invalidate();
  }

  public void setPressedColor(int pressedColor) {
    this.pressedColor = pressedColor;
    invalidate();
  }

  public void setProgressAnimating(boolean animating) {
    this.animating = animating;
    if (animating) {
      startAnimator();
    } else {
      stopAnimator();
    }
  }

  /**
   * Takes pixels. requestLayout is needed because the measured size depends on the diameter.
   */
  public void setSize(int diameter) {
    this.diameter = diameter;
    requestLayout();
  }

  /**
   * Only repaints. The shadow margins in layout follow on the next measure pass through
   * getRenderSize.
   */
  public void setShadow(ShadowPreset shadow) {
    this.shadow = shadow;
    Context context = getContext();
    ShadowPreset.applyAmbientShadow(context, shadow, shadowPaint);
    ShadowPreset.applySpotShadow(context, shadow, circlePaint);
    invalidate();
  }

  public void setText(int string) {
    setText(string == 0 ? null : getResources().getString(string));
  }

  public void setText(String text) {
    this.icon = null;
    this.text = text;
    invalidate();
  }

  public void setTextColor(int color) {
    textPaint.setColor(color);
    invalidate();
  }

  public void setTextSize(float sizeDp) {
    this.textSize = sizeDp;
    invalidate();
  }

  public void setTypeface(Typeface typeface) {
    textPaint.setTypeface(typeface);
  }

  /**
   * View coordinates made from left and top padding plus half the diameter, using integer
   * division, so an odd diameter rounds down.
   */
  public IntPair getCenter() {
    return new IntPair(getPaddingLeft() + diameter / 2, getPaddingTop()
        + diameter / 2);
  }

  /**
   * Also refreshes the shadow margin fields that onDraw reads. Example: padding 0, diameter 150,
   * blur 8, inset 0, extent 10 gives 166 by 160.
   */
  public IntPair getRenderSize() {
    Context context = getContext();
    if (shadow == null) {
      shadowSide = shadowBottom = shadowTop = 0;
    } else {
      shadowTop = (int) shadow.getInset(context);
      shadowBottom = (int) shadow.getExtent(context);
      shadowSide = (int) shadow.getBlurRadius(context);
    }

    int contentWidth = getPaddingLeft() + getPaddingRight();
    int contentHeight = getPaddingTop() + getPaddingBottom();
    return new IntPair(contentWidth + diameter + shadowSide * 2,
        contentHeight + diameter + shadowTop + shadowBottom);
  }
}
