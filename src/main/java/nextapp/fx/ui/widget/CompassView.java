/*
 * Draws a compass bitmap scaled to the view's width and overlays a horizontal line for pitch, a
 * vertical line for azimuth and a label in the bottom right corner. setAngles stores both angles
 * and invalidates, so the next onDraw turns them into line positions. onMeasure ties the height to
 * the bitmap's aspect ratio and caps the width at maxWidth, which setMaximumWidth can change.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.res.DrawableIds;
import app.res.Strings;

import app.ui.util.RoundedCorners;
import app.ui.util.ViewUtil;

public class CompassView extends View {
    private final Bitmap image;
    private final Matrix matrix = new Matrix();
    private final String label;
    private final Rect clipBounds = new Rect();
    private final Paint bitmapPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint();

    private int maxWidth;
    private final float aspectRatio;

    private final int textPadding;

    private double azimuth = 0d;
    private double pitch = 0d;

    private final Resources resources;

    public CompassView(Context context) {
        this(context, null);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);

        resources = getResources();

        textPadding = ViewUtil.dpToPxInt(context, 16);

        image = BitmapFactory.decodeResource(resources, DrawableIds.compassImage);
        // Width over height of the bitmap, floored at 0.2 so the height onMeasure derives is never
        // more than five times the width.
        aspectRatio = Math.max(0.2f, (float) image.getWidth() / image.getHeight());

        linePaint.setColor(0x7f000000);
        // A quarter dp line, but never thinner than one pixel.
        linePaint.setStrokeWidth(Math.max(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.25f, resources.getDisplayMetrics())));

        maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, resources.getDisplayMetrics());

        // Corner radius is half the 16dp text padding, so 8dp.
        RoundedCorners.apply(this, textPadding / 2);

        textPaint.setColor(0x7f000000);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textPadding * 2 / 3f);

        label = resources.getString(Strings.compassLabel).toUpperCase();
    }

    public void setAngles(double pitch, double azimuth) {
        this.pitch = pitch;
        this.azimuth = azimuth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        matrix.reset();
        canvas.getClipBounds(clipBounds);
        // Scales uniformly by width alone; the bitmap fills the width, and the aspect-ratio height
        // from onMeasure makes it fill the height too.
        float s = (float) clipBounds.width() / image.getWidth();
        matrix.postScale(s, s);
        canvas.drawBitmap(image, matrix, bitmapPaint);

        // Maps azimuth from -180..180 onto 0..1 across the width and clamps anything outside;
        // azimuth 90 gives 270/360 = 0.75, three quarters of the way across.
        double azimuthFraction = (azimuth + 180.0) / 360.0;
        azimuthFraction = Math.max(0.0, azimuthFraction);
        azimuthFraction = Math.min(1d, azimuthFraction);
        int azimuthPosition = (int) (clipBounds.width() * azimuthFraction);

        // Sine of the negated pitch, plus one and halved, maps -90..90 onto 0..height with pitch 0
        // in the middle; pitch 90 gives 0 (top edge), and pitch -30 gives (0.5+1)/2 = 0.75 of the
        // height.
        double pitchFraction = Math.sin(-pitch * Math.PI / 180d);
        pitchFraction += 1;
        int pitchPosition = (int) (clipBounds.height() * pitchFraction / 2);

        canvas.drawLine(clipBounds.left, clipBounds.top + pitchPosition, clipBounds.right, clipBounds.top + pitchPosition, linePaint);
        canvas.drawLine(clipBounds.left + azimuthPosition, clipBounds.top, clipBounds.left + azimuthPosition, clipBounds.bottom, linePaint);

        float textWidth = textPaint.measureText(label);
        // Right-aligned and inset half the padding from the right and bottom edges; the y value is
        // the text baseline.
        canvas.drawText(label, clipBounds.right - textWidth - textPadding / 2f, clipBounds.bottom - textPadding / 2f, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Uses the parent's width when it is bounded, otherwise falls back to 200dp.
        width = widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY ?
                MeasureSpec.getSize(widthMeasureSpec)
                : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, resources.getDisplayMetrics());

        // A maxWidth of zero or less turns the cap off.
        if (maxWidth > 0 && width > maxWidth) {
            width = maxWidth;
        }
        // Height follows the bitmap's proportions; 180px wide with a ratio of 2 gives 90px.
        int height = (int) (width / aspectRatio);
        setMeasuredDimension(width, height);
    }

    public void setMaximumWidth(int width) {
        this.maxWidth = width;
        // Re-measures so the new cap takes effect.
        requestLayout();
    }
}
