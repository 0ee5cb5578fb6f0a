/*
 * Draws one icon drawable inside a sized icon box, optionally cross-fading from the previous icon,
 * rounding its corners and drawing an overlay on top. setIcon and setIconAnimated store the
 * drawable and its clip flag; onDraw then calls drawIcon for the fading previous icon, the current
 * icon and the overlay, and drawIcon places each drawable, clips it and applies a temporary alpha.
 * Rounded corners come either from a view outline chosen by updateOutlineProvider or from a clip
 * path built per draw when no outline is active. In fill mode the icon covers the whole measured
 * view instead of the icon box.
 */
package nextapp.maui.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.Keep;

import app.ui.util.ViewUtil;

import androidx.core.view.ViewCompat;

public class IconView extends View {

    private boolean rtl;
    private boolean fillEnabled = false;
    private int iconHeight;
    private int iconWidth;
    /**
     * lastSetTime and lastDrawTime, in wall-clock milliseconds, let setIconAnimated tell whether
     * the current icon has been set long enough ago and drawn since.
     */
    private long lastSetTime = 0L;
    private long lastDrawTime = 0L;
    private Drawable contentDrawable;
    private Drawable previousDrawable;
    private Drawable overlayDrawable;
    private boolean clipDrawable;
    private boolean previousClipDrawable;
    private boolean outlineEnabled;
    /**
     * Cross-fade position from 0 to 1, driven by the fadeStep animator through setFadeStep.
     */
    private float fadeProgress;
    private AnimatorSet fadeAnimator;
    /**
     * Fraction of the icon width used as corner radius; zero or negative, as by default, means
     * square corners. For example 0.25 on a 48 px wide icon gives a 12 px radius.
     */
    private float cornerRadius = -1.0f;
    /**
     * Inset used by the most recent drawIcon call and returned by getInset; the overlay is drawn
     * last with no corner effect, so a frame with an overlay leaves it at 0.
     */
    private int inset = 0;
    /**
     * Fraction of the shorter icon side trimmed from every edge of corner-effect icons: 0.1 on a
     * 48 px icon gives a 4 px inset.
     */
    private float imageInsetRatio;
    private IconPosition iconPosition = IconPosition.CENTER;
    private final Path clipPath = new Path();

    public IconView(Context context) {
        super(context);

        iconHeight = ViewUtil.spToPx(context, 48);
        iconWidth = iconHeight;

        // Layout direction is read again in drawIcon() once it is resolved, so later direction
        // changes also move LEADING and TRAILING icons.
        rtl = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;

        updateOutlineProvider();
    }

    @SuppressLint("ObsoleteSdkInt")
    private int getDrawableAlpha(Drawable drawable) {
        // Drawable.getAlpha exists only from KitKat, so older systems assume full opacity and
        // restore that after a faded draw.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? drawable.getAlpha() : 0xff;
    }

    /**
     * opacity is an alpha from 0 to 255 applied only for this draw, or -1 to keep the drawable's
     * own alpha; applyCornerEffect turns on fill sizing, image inset and corner rounding.
     */
    private void drawIcon(final Canvas canvas, final Drawable drawable, final boolean applyCornerEffect,
                          final int opacity) {
        int cr = 0;
        if (cornerRadius > 0) {
            cr = (int) (iconWidth * cornerRadius);
        }

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        rtl = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL;

        // Fill mode stretches the drawable over the whole measured view with no inset;
        // SizedDrawable implementations are told the icon size here and -1, -1 in the other
        // branch.
        if (applyCornerEffect && fillEnabled) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if (drawable instanceof IconView.SizedDrawable) {
                ((IconView.SizedDrawable) drawable).applySize(iconWidth, iconHeight);
            }
            drawable.setBounds(0, 0, width, height);
            inset = 0;
        } else {
            if (drawable instanceof IconView.SizedDrawable) {
                ((IconView.SizedDrawable) drawable).applySize(-1, -1);
            }
            int drawablePaddingLeft = 0;
            int drawablePaddingTop = 0;
            int drawablePaddingRight = 0;
            int drawablePaddingBottom = 0;
            int drawableHeight = drawable.getIntrinsicHeight();
            int drawableWidth = drawable.getIntrinsicWidth();
            inset = (applyCornerEffect && imageInsetRatio > 0)
                    ? (int) (Math.min(iconWidth, iconHeight) * imageInsetRatio) : 0;

            // Drawables with an intrinsic size keep their aspect ratio and the spare space becomes
            // padding. A 24x48 drawable in a 48x48 box gives inSize 0.5 and adjsize 24, split 12
            // and 12 for CENTER (an odd pixel goes right), or all on the right for LEADING in
            // left-to-right layout. A 48x24 drawable gives inSize 2 and adjsize (48 - 24) / 2 = 12
            // above and below.
            if (drawableWidth > 0 && drawableHeight > 0) {
                float inSize = (float) drawableWidth / drawableHeight;
                float outSize = (float) iconWidth / iconHeight;
                if (inSize < outSize) {
                    int adjsize = (int) (iconWidth - iconHeight * inSize);
                    switch (iconPosition) {
                        case LEADING:
                            if (rtl) {
                                drawablePaddingLeft += adjsize;
                            } else {
                                drawablePaddingRight += adjsize;
                            }
                            break;
                        case TRAILING:
                            if (rtl) {
                                drawablePaddingRight += adjsize;
                            } else {
                                drawablePaddingLeft += adjsize;
                            }
                            break;
                        default:
                            drawablePaddingLeft += adjsize / 2;
                            drawablePaddingRight += adjsize - (adjsize / 2);
                            break;
                    }
                } else {
                    int adjsize = (int) ((iconHeight - iconWidth / inSize)) / 2;
                    drawablePaddingTop += adjsize;
                    drawablePaddingBottom += adjsize;
                }
            }

            // Bounds are the icon box shifted by the view padding and shrunk by the inset and
            // aspect padding; a drawable without an intrinsic size fills the whole box.
            drawable.setBounds(inset + paddingLeft + drawablePaddingLeft, inset + paddingTop + drawablePaddingTop,
                    -inset + iconWidth + paddingLeft - drawablePaddingRight,
                    -inset + iconHeight + paddingTop - drawablePaddingBottom);
        }

        // The clip path is used only when no outline is rounding the view, so the rounding is not
        // applied twice.
        boolean clip = !outlineEnabled && applyCornerEffect && cr > 0;

        if (clip) {
            clipPath.reset();
            Rect bounds = drawable.getBounds();
            buildRoundRect(clipPath, bounds, cr);
            canvas.save();
            canvas.clipPath(clipPath);
        }

        // The original alpha is read before it is changed and put back in finally, so the drawable
        // keeps its own alpha even if draw throws; such a RuntimeException is logged and the rest
        // of the frame still draws.
        int originalAlpha = -1;
        if (opacity >= 0) {
            originalAlpha = getDrawableAlpha(drawable);
        }
        try {
            if (opacity >= 0) {
                drawable.setAlpha(opacity);
            }
            drawable.draw(canvas);
        } catch (RuntimeException e) {
            Log.w("nextapp.maui", "Failed to draw IconView.", e);
        } finally {
            if (opacity >= 0) {
                drawable.setAlpha(originalAlpha);
            }
        }

        if (clip) {
            canvas.restore();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void buildRoundRect(Path p, Rect r, int cr) {
        // This four-coordinate addRoundRect overload exists only from Lollipop, hence the
        // TargetApi annotation.
        p.addRoundRect(r.left, r.top, r.right, r.bottom, cr, cr, Path.Direction.CW);
    }

    public int getIconHeight() {
        return iconHeight;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public int getInset() {
        return inset;
    }

    public void setIcon(Drawable drawable, boolean clip) {
        lastSetTime = System.currentTimeMillis();
        contentDrawable = drawable;
        clipDrawable = clip;
        updateOutlineProvider();
        invalidate();
    }

    public void setIconResource(int rid, boolean clip) {
        setIcon(getContext().getResources().getDrawable(rid), clip);
        invalidate();
    }

    public void setIconAnimated(Drawable drawable, boolean clip) {
        long currentTime = System.currentTimeMillis();
        Drawable oldContentDrawable = contentDrawable;
        // Cross-fade only when the current icon was set a while ago and has been drawn since.
        if (oldContentDrawable == null || drawable == null || ((currentTime - lastSetTime) < 250)
                || lastDrawTime < lastSetTime) {
            setIcon(drawable, clip);
        } else {
            // The old drawable and its clip flag become the fading-out layer while the new one
            // becomes current at progress 0.
            previousDrawable = oldContentDrawable;
            previousClipDrawable = clipDrawable;
            contentDrawable = drawable;
            clipDrawable = clip;
            fadeProgress = 0;

            // A running fade is cancelled first, so only one animator drives fadeStep.
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
            }
            AnimatorSet as = new AnimatorSet();
            // ObjectAnimator resolves the "fadeStep" property name to setFadeStep by reflection,
            // which is why that setter is marked Keep.
            ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(this, "fadeStep", 0f, 1f);
            as.setDuration(1000L);
            as.play(fadeAnimation);
            as.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    fadeAnimator = null;
                }
            });
            fadeAnimator = as;

            updateOutlineProvider();

            as.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        lastDrawTime = System.currentTimeMillis();
        // fadeProgress is scaled to an alpha and clamped to 0..255: at 0.4 the new icon draws at
        // 102 and the old one at 153. With no previous drawable the current icon keeps its own
        // alpha.
        int fadeAlpha = Math.min(0xff, Math.max(0x00, (int) (fadeProgress * 0xff)));
        if (previousDrawable != null && fadeAlpha < 0xff) {
            drawIcon(canvas, previousDrawable, previousClipDrawable, 0xff - fadeAlpha);
        }
        if (contentDrawable != null) {
            drawIcon(canvas, contentDrawable, clipDrawable, previousDrawable == null ? -1 : fadeAlpha);
        }
        if (overlayDrawable != null) {
            drawIcon(canvas, overlayDrawable, false, -1);
        }
    }

    /**
     * Outline clipping is turned on only for a plain clipped icon: not in fill mode, with content,
     * clipping requested and no overlay. The early returns mean the provider and setClipToOutline
     * change only when that condition flips.
     */
    private void updateOutlineProvider() {
        ViewOutlineProvider outlineProvider = null;
        if (!fillEnabled && contentDrawable != null && clipDrawable && overlayDrawable == null) {
            if (outlineEnabled) {
                return;
            }
            outlineEnabled = true;
            setClipToOutline(true);

            outlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Rechecked at outline time because the provider outlives later setIcon calls;
                    // here the radius is a fraction of the view width, not the icon width.
                    if (contentDrawable != null && clipDrawable) {
                        int inset = 0;
                        if (imageInsetRatio > 0) {
                            inset = (int) (Math.min(iconWidth, iconHeight) * imageInsetRatio);
                        }
                        int left = inset;
                        int top = inset;
                        int right = view.getWidth() - inset;
                        int bottom = view.getHeight() - inset;
                        float cr = cornerRadius > 0 ? view.getWidth() * cornerRadius : 0f;
                        outline.setRoundRect(left, top, right, bottom, cr);
                    } else {
                        outline.setRect(0, 0, view.getWidth(), view.getHeight());
                    }
                }
            };
        } else {
            if (!outlineEnabled) {
                return;
            }
            outlineEnabled = false;
            setClipToOutline(false);
        }

        setOutlineProvider(outlineProvider);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is always the icon width plus horizontal padding. Height follows the parent's size
        // only in fill mode under an AT_MOST or EXACTLY spec; otherwise it is icon height plus
        // vertical padding, e.g. 48 + 4 + 4 = 56.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = iconWidth + getPaddingLeft() + getPaddingRight();
        int height;
        if (fillEnabled && (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY)) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = iconHeight + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    @Keep
    public void setFadeStep(float fadeStep) {
        fadeProgress = fadeStep;
        // At the end of the fade the old icon is dropped and the new one is set to full opacity.
        if (fadeStep >= 1) {
            previousDrawable = null;
            if (contentDrawable != null) {
                contentDrawable.setAlpha(0xff);
            }
        }
        invalidate();
    }

    public void setFill(boolean fill) {
        // Nothing is invalidated or re-laid out here: fill mode applies on the next measure and
        // draw, and the outline choice is rechecked only by setIcon, setIconAnimated or
        // setOverlayDrawable.
        fillEnabled = fill;
    }

    public void setHeight(int iconHeight) {
        this.iconHeight = iconHeight;
        invalidate();
        requestLayout();
    }

    public void setIconPositionHorizontal(IconPosition iconPosition) {
        this.iconPosition = iconPosition;
    }

    public void setImageInsetRatio(float imageInsetRatio) {
        this.imageInsetRatio = imageInsetRatio;
    }

    public void setOverlayDrawable(Drawable drawable) {
        this.overlayDrawable = drawable;
        updateOutlineProvider();
        invalidate();
    }

    public void setSize(int size) {
        iconHeight = size;
        iconWidth = size;
        invalidate();
        requestLayout();
    }

    public void setWidth(int iconWidth) {
        this.iconWidth = iconWidth;
        invalidate();
        requestLayout();
    }

    /**
     * Defines icon position (horizontal only) within IconView.
     * For some drawables with intrinsic sizes, they may not fill the width of the drawing region.
     */
    public enum IconPosition {
        LEADING,
        CENTER,
        TRAILING
    }

    public interface SizedDrawable {
        /**
         * Called by drawIcon with the icon size in fill mode and with -1, -1 otherwise.
         */
        void applySize(int iconWidth, int iconHeight);
    }
}
