/*
 * Image view with 2 sp padding that hands a drag to an ItemDragHandler on the first move of a
 * touch, passing the point where the finger went down rather than where it moved to.
 */
package nextapp.maui.ui.dataview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.ui.util.ViewUtil;

public class TouchImageView extends ImageView {

    private ItemDragHandler manager;
    private boolean touchActive = false;
    private float touchX;
    private float touchY;

    public TouchImageView(Context context) {
        super(context);

        int padding = ViewUtil.spToPx(context, 2);
        setPadding(padding, padding, padding, padding);
    }

    private synchronized void notifyTouch(float x, float y) {
        if (manager == null) {
            return;
        }
        manager.startDrag(this, x, y);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down is consumed so the move events arrive; touchActive lets startDrag run at most once
        // per gesture, and every move returns false.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                touchActive = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchActive) {
                    notifyTouch(touchX, touchY);
                    touchActive = false;
                }
                return false;
        }
        return true;
    }

    public void setManager(ItemDragHandler manager) {
        this.manager = manager;
    }
}
