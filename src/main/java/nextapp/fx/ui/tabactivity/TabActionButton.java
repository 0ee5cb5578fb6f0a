/*
 * Draws a white circle with an icon, centered in the band between topInset and bottomInset, and
 * optionally a small badge icon at its lower right. The circle's size and opacity follow the drawn
 * diameter relative to totalWidth minus both insets: nothing is drawn below 30%, it fades at a
 * fixed 60% size between 30% and 60%, and it is fully opaque above that. onDraw records the
 * circle's center and radius and onTouchEvent records the last touch point. A click reaches the
 * icon listener only when that point lies within the circle's bounding square. Icons are mutated
 * so per-draw alpha changes stay private to this view.
 */
package nextapp.fx.ui.tabactivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import app.ui.util.ViewUtil;

public class TabActionButton extends View implements HeaderContent {
    private Drawable actionIcon;
    private int actionIconBackground;
    private int actionIconHeight;
    private int actionIconWidth;
    private final int bottomInset;
    private final Rect bounds = new Rect();
    private int centerX;
    private int centerY;
    /**
     * Fraction of the diameter used for the circle: radius = diameter × circleScale / 2.
     */
    private float circleScale = DEFAULT_CIRCLE_SCALE;
    private OnClickListener iconClickListener;
    /**
     * Caps the icon height at this fraction of the diameter.
     */
    private float iconScale = DEFAULT_ICON_SCALE;
    private Drawable icon;
    private int iconHeight;
    private int iconWidth;
    private final Paint paint;
    private final int padding;
    /**
     * Set to 0 when the circle is hidden, which shrinks the clickable square to the single center
     * point.
     */
    private float radius;
    private float touchX;
    private float touchY;
    private final int topInset;
    private final int totalWidth;

    public TabActionButton(Context context, Drawable iconImage, int totalWidth, int topInset, int bottomInset) {
        super(context);

        if (iconImage != null) {
            // mutate lets onDraw change this drawable's alpha without altering other users of it.
            this.icon = iconImage.mutate();
            iconWidth = iconImage.getIntrinsicWidth();
            iconHeight = iconImage.getIntrinsicHeight();
        }

        paint = new Paint();
        paint.setAntiAlias(true);

        // 16 dp in pixels; used only to set the badge ring's stroke width (padding / 12).
        padding = ViewUtil.dpToPxInt(context, 16);

        this.totalWidth = totalWidth;
        this.topInset = topInset;
        this.bottomInset = bottomInset;

        // Every click goes through dispatchIconClick, which filters by touch position.
        setOnClickListener(this::dispatchIconClick);
    }

    private static final float DEFAULT_ICON_SCALE = 0.6f;
    private static final float DEFAULT_CIRCLE_SCALE = 0.8f;

    // Only touches within the circle's bounding square reach the icon listener.
    private void dispatchIconClick(View v) {
        // Compares the last touch point from onTouchEvent with the center and radius from the last
        // onDraw.
        if (touchX < centerX - radius || touchX > centerX + radius) {
            return;
        }
        if (touchY < centerY - radius || touchY > centerY + radius) {
            return;
        }
        if (iconClickListener != null) {
            iconClickListener.onClick(v);
        }
    }

    @Override
    public void release() {
        // Do nothing.
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getDrawingRect(bounds);

        // Height of the band between the insets, where the circle is centered.
        int visibleHeight = bounds.height() - topInset - bottomInset;

        int diameter = Math.min(bounds.width(), visibleHeight);

        int availableWidth = totalWidth - topInset - bottomInset;

        // Example: totalWidth 1000 and insets 100 and 100 give availableWidth 800; any diameter
        // below 240 draws nothing.
        if (diameter < availableWidth * 0.3f) {
            radius = 0f;
            return;
        }

        float opacity = 1f;
        // Between 240 and 480 the opacity is (d / 800 − 0.3) / 0.3, so d = 360 gives 0.5. The
        // diameter is then fixed at 480, so the circle fades rather than shrinks.
        if (diameter < availableWidth * 0.6f) {
            opacity = Math.max(0f, Math.min(1f, ((float)diameter / (float)availableWidth - 0.3f) / 0.3f));
            diameter = (int) (availableWidth * 0.6f);
        }

        centerX = bounds.left + bounds.width() / 2;
        // Centered in the inset band, offset by topInset rather than bounds.top.
        centerY = topInset + visibleHeight / 2;
        radius = diameter * circleScale / 2f;

        // Clamps the 0–1 opacity to a 0–255 alpha, which goes into the top byte over white.
        int opacityInt = Math.max(0, Math.min(255, (int) (opacity * 255f)));

        paint.setColor((opacityInt << 24) | 0xffffff);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, radius, paint);

        if (icon != null && iconWidth > 0 && iconHeight > 0) {
            // Height is the smallest of the intrinsic width, iconScale × diameter and the
            // intrinsic height; width keeps the aspect ratio. Example: diameter 480 and scale 0.6
            // give 288, so a 96×96 icon draws at 96.
            int iconDrawHeight = Math.min(iconWidth, Math.min((int) (iconScale * diameter), iconHeight));
            int iconDrawWidth = iconDrawHeight * iconWidth / iconHeight;
            icon.setAlpha(opacityInt);
            // Right and bottom use center + size − size / 2, so odd sizes still span exactly size
            // pixels.
            icon.setBounds(centerX - iconDrawWidth / 2,
                    centerY - iconDrawHeight / 2,
                    centerX + iconDrawWidth - iconDrawWidth / 2,
                    centerY + iconDrawHeight - iconDrawHeight / 2);
            icon.draw(canvas);

            if (actionIcon != null && actionIconHeight > 0 && actionIconWidth > 0) {
                paint.setColor((opacityInt << 24) | 0xefefef);
                // The badge center sits two-thirds of the radius right of and below the circle
                // center; its circle has radius / 5 and its icon is at most radius / 4 tall.
                int actionIconCenterX = (int) (centerX + radius * 2f / 3f);
                int actionIconCenterY = (int) (centerY + radius * 2f / 3f);
                int actionIconDrawHeight = (int) Math.min(actionIconHeight, radius / 4f);
                int actionIconDrawWidth = actionIconDrawHeight * actionIconWidth / actionIconHeight;

                paint.setStyle(Paint.Style.FILL);
                // Keeps the badge color's RGB but replaces its alpha with the current opacity.
                paint.setColor((opacityInt << 24) | (0xffffff & actionIconBackground));
                canvas.drawCircle(actionIconCenterX, actionIconCenterY, radius / 5f, paint);
                // A white ring is drawn over the filled badge circle.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor((opacityInt << 24) | 0xffffff);
                paint.setStrokeWidth(padding / 12f);
                canvas.drawCircle(actionIconCenterX, actionIconCenterY, radius / 5f, paint);

                actionIcon.setAlpha(opacityInt);
                actionIcon.setBounds(actionIconCenterX - actionIconDrawWidth / 2,
                        actionIconCenterY - actionIconDrawHeight / 2,
                        actionIconCenterX + actionIconDrawWidth - actionIconDrawWidth / 2,
                        actionIconCenterY + actionIconDrawHeight - actionIconDrawHeight / 2);
                actionIcon.draw(canvas);
            }
        }
    }

    @Override
     @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The touch point is stored before the base class handles the event, so the click that
        // follows sees it.
        touchX = event.getX();
        touchY = event.getY();
        return super.onTouchEvent(event);
    }

    @SuppressWarnings("unused")
    public void setActionIcon(Drawable actionIconImage) {
        // Null clears the badge, and zero sizes make onDraw skip it.
        if (actionIconImage == null) {
            actionIcon = null;
            actionIconWidth = 0;
            actionIconHeight = 0;
        } else {
            actionIcon = actionIconImage.mutate();
            actionIconWidth = actionIconImage.getIntrinsicWidth();
            actionIconHeight = actionIconImage.getIntrinsicHeight();
        }
    }

    @SuppressWarnings("unused")
    public void setActionIconBackground(int actionIconBackground) {
        this.actionIconBackground = actionIconBackground;
    }

    @Override
    public void setBaseHeight(int baseHeight) {
        // Do nothing.
    }

    public void setCircleSize(float size) {
        // Used on the next draw.
        circleScale = size;
    }

    public void setIcon(Drawable iconImage) {
        // Null removes the icon; either way the view is redrawn.
        if (iconImage == null) {
            icon = null;
            iconWidth = 0;
            iconHeight = 0;
        } else {
            icon = iconImage.mutate();
            iconWidth = iconImage.getIntrinsicWidth();
            iconHeight = iconImage.getIntrinsicHeight();
        }
        invalidate();
    }

    public void setIconOnClickListener(OnClickListener iconClickListener) {
        this.iconClickListener = iconClickListener;
    }

    public void setIconSize(float size) {
        // Used on the next draw.
        iconScale = size;
    }
}
