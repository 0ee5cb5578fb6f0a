/*
 * Draws a world map drawable stretched over the whole view. After setLocation has been called, it
 * also draws a round marker at the point for that latitude and longitude. onMeasure takes the
 * height from the width alone. onDraw redraws the map every time and only adds the marker once a
 * location has been set.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.res.DrawableIds;

/**
 * A world map in the Gall-Peters projection with a marker at one location. The view is as wide as
 * its parent allows and keeps the projection's aspect ratio (pi / 2).
 */
public class DividerItem extends View {
    /**
     * Width divided by height. For example, a width of 1000 px gives a height of round(1000 /
     * 1.5708) = 637 px.
     */
    private static final float ASPECT = (float) (Math.PI / 2);

    private final Drawable map;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float markerRadius;
    private double latitude;
    private double longitude;
    private boolean located = false;

    public DividerItem(Context context) {
        super(context);
        map = context.getResources().getDrawable(DrawableIds.worldMap);
        // Five density-independent pixels; the ring's stroke width is a third of this.
        markerRadius = 5 * context.getResources().getDisplayMetrics().density;
        markerPaint.setColor(0xffff3f3f);
        markerBorderPaint.setColor(0xffffffff);
        markerBorderPaint.setStyle(Paint.Style.STROKE);
        markerBorderPaint.setStrokeWidth(markerRadius / 3);
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        located = true;
        // Triggers a redraw so the marker moves; before the first call no marker is drawn.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit, the map's own width is used.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = map.getIntrinsicWidth();
        }
        // resolveSize lets an exact or at-most height spec from the parent override the height
        // worked out from the aspect ratio.
        setMeasuredDimension(width, resolveSize(Math.round(width / ASPECT), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        map.setBounds(0, 0, width, height);
        map.draw(canvas);
        if (!located) {
            return;
        }
        // Gall-Peters: x is linear in longitude, y is linear in the sine of latitude.
        float x = (float) ((longitude + 180) / 360 * width);
        // Examples: longitude 0 gives x = width / 2; latitude 30 gives sin 0.5, so y = 0.25 ×
        // height; latitude −90 gives y = height.
        float y = (float) ((1 - Math.sin(Math.toRadians(latitude))) / 2 * height);
        canvas.drawCircle(x, y, markerRadius, markerPaint);
        // The ring uses the same radius as the fill, so its stroke lies half inside and half
        // outside the filled circle.
        canvas.drawCircle(x, y, markerRadius, markerBorderPaint);
    }
}
