/*
 * A non-focusable chevron view placed between crumbs. It records the x position of each touch so
 * that a later click can tell which half was pressed, and it reports that to its ArrowListener. It
 * draws a right-pointing chevron in the owning BreadCrumb's text colour with reduced alpha, at a
 * width fixed by the arrow size.
 */
package app.ui.breadcrumb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import app.ui.util.ViewUtil;

class BreadCrumbArrow extends View {

    interface ArrowListener {
        void onArrowSelected(BreadCrumbArrow arrow, boolean leftHalf);
    }

    private final Paint paint;
    private int pressX;
    private final int arrowSize;
    private final BreadCrumb listener;
    private ArrowListener breadCrumb;
    private final Path path;

    BreadCrumbArrow(Context context, BreadCrumb listener) {
        super(context);
        this.listener = listener;
        setFocusable(false);
        // The base size is 10 sp in pixels. It sets the measured width to twice this value and the
        // stroke width to one sixth of it.
        arrowSize = ViewUtil.spToPx(context, 10);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(arrowSize / 6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        path = new Path();

        final BreadCrumbArrow arrow = this;
        setOnClickListener(arrowViewClicked -> arrow.onArrowClicked(arrowViewClicked));
    }

    private void onArrowClicked(View v) {
        if (breadCrumb == null) {
            return;
        }
        // The width is at least 1, so width / 2 stays meaningful before layout. With a width of
        // 40, a press at x 15 counts as the left half.
        int width = Math.max(1, getWidth());
        boolean leftHalf = pressX < width / 2;
        breadCrumb.onArrowSelected(this, leftHalf);
    }

    void setBreadCrumb(ArrowListener breadCrumb) {
        this.breadCrumb = breadCrumb;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        // The mask lowers the alpha byte. An opaque white 0xffffffff becomes 0xafffffff.
        paint.setColor(listener.textColor & 0xafffffff);
        // For a width of 52 and a height of 48: min(52, 24) / 4 = 6. The chevron runs from (23,18)
        // to (29,24) to (23,30), centred in the view.
        int arrowSizeHalf = Math.min(width, height / 2) / 4;
        int arrowSizeFull = arrowSizeHalf * 2;
        int yStart = (height - arrowSizeFull) / 2;
        int xStart = (width - arrowSizeHalf) / 2;
        path.reset();
        path.moveTo(xStart, yStart);
        path.lineTo(xStart + arrowSizeHalf, yStart + arrowSizeHalf);
        path.lineTo(xStart, yStart + arrowSizeFull);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = heightSize;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The parent's height is used only when it is exact. Otherwise the height is 1.
        if (heightMode != MeasureSpec.EXACTLY) {
            height = 1;
        }
        setMeasuredDimension(2 * arrowSize, height);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event updates pressX, the release included, before the base class turns the
        // event into a click.
        pressX = (int) event.getX();
        return super.onTouchEvent(event);
    }
}
