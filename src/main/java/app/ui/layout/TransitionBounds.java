package app.ui.layout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.core3.IntPair;

/**
 * This object represents the bounds of an activity with respect to an display space from which the activity has
 * originated.  The display space itself may be of a zero-sized Rectangle.
 * In other words, the function of this class is to identify the origin of an activity in relative terms on the display
 * and should not be assumed to accurately reflect the real-world dimensions or positioning of any displays on a system.
 */
public class TransitionBounds {
    /**
     * Create a TransitionBounds object from an Intent bundle written by a previous activity using
     * <code>writeToIntent</code>.  If the Intent cannot be parsed correctly, it will just return null.
     *
     * @param intent The intent from which the bounds should be read.
     * @return null if Intent should not be used to animate UI, or non-null TransitionBounds object reflecting space
     *         from which UI should animate.
     * @see #writeToIntent(Activity, Intent, Rect, Rect)
     */
    public static TransitionBounds fromIntent(Intent intent) {
        // Any missing or invalid field yields null, meaning no animation.
        if (intent == null) {
            return null;
        }

        Bundle intentExtras = intent.getExtras();
        if (intentExtras == null) {
            return null;
        }

        if (!intentExtras.getBoolean("nextapp.fx.intent.extra.ANIMATE_IN", false)) {
            return null;
        }

        // Activity size must be positive; -1 marks a missing extra.
        int activitySizeWidth = intentExtras.getInt("nextapp.fx.intent.extra.ACTIVITY_SIZE_WIDTH", -1);
        int activitySizeHeight = intentExtras.getInt("nextapp.fx.intent.extra.ACTIVITY_SIZE_HEIGHT", -1);
        if (activitySizeWidth <= 0 || activitySizeHeight <= 0) {
            // Not enough data to properly animate.
            return null;
        }
        IntPair activitySize = new IntPair(activitySizeWidth, activitySizeHeight);

        int positionX = intentExtras.getInt("nextapp.fx.intent.extra.POSITION_X", -1);
        int positionY = intentExtras.getInt("nextapp.fx.intent.extra.POSITION_Y", -1);
        int sizeWidth = intentExtras.getInt("nextapp.fx.intent.extra.SIZE_WIDTH", -1);
        int sizeHeight = intentExtras.getInt("nextapp.fx.intent.extra.SIZE_HEIGHT", -1);

        // -1 is the missing marker, so a real window position of exactly -1 is also rejected.
        if (positionX == -1 || positionY == -1 || sizeWidth == -1 || sizeHeight == -1) {
            // Not enough data to properly animate.
            return null;
        }
        // Stored as width and height, rebuilt here as right and bottom edges; e.g. x 10, width 50
        // gives right 60.
        Rect windowBounds = new Rect(positionX, positionY, positionX + sizeWidth, positionY + sizeHeight);

        // Container extras default to 0, so a missing container yields an empty rect at the origin
        // instead of null.
        positionX = intentExtras.getInt("nextapp.fx.intent.extra.CONTAINER_POSITION_X", 0);
        positionY = intentExtras.getInt("nextapp.fx.intent.extra.CONTAINER_POSITION_Y", 0);
        sizeWidth = intentExtras.getInt("nextapp.fx.intent.extra.CONTAINER_SIZE_WIDTH", 0);
        sizeHeight = intentExtras.getInt("nextapp.fx.intent.extra.CONTAINER_SIZE_HEIGHT", 0);

        // Rejects a container only when an extra was written as exactly -1.
        if (positionX == -1 || positionY == -1 || sizeWidth == -1 || sizeHeight == -1) {
            // Not enough data to properly animate.
            return null;
        }
        Rect containerBounds = new Rect(positionX, positionY, positionX + sizeWidth, positionY + sizeHeight);

        return new TransitionBounds(windowBounds, containerBounds, activitySize);
    }

    /**
     * Write a <code>Rect</code> representing the bounds of an object in the window space relative to the size of the
     * activity to an intent so that the new activity can animate relative to the correct origin.
     *
     * @param activity        The activity from which the intent should be launched.
     * @param intent          The intent on which the bounds should be written.
     * @param windowBounds    The bounds of the UI item to which the Activity should animate.
     * @param containerBounds The bounds of the UI item that contains the UI item to which the Activity should animate.
     * @see #fromIntent(android.content.Intent)
     */
    public static void writeToIntent(Activity activity, Intent intent, Rect windowBounds, Rect containerBounds) {
        // An empty or null item rect writes nothing, so fromIntent will later return null.
        if (windowBounds == null || windowBounds.width() <= 0 || windowBounds.height() <= 0) return;

        intent.putExtra("nextapp.fx.intent.extra.ANIMATE_IN", true);
        intent.putExtra("nextapp.fx.intent.extra.POSITION_X", windowBounds.left);
        intent.putExtra("nextapp.fx.intent.extra.POSITION_Y", windowBounds.top);
        intent.putExtra("nextapp.fx.intent.extra.SIZE_WIDTH", windowBounds.width());
        intent.putExtra("nextapp.fx.intent.extra.SIZE_HEIGHT", windowBounds.height());

        // Container data is optional; when absent the reader gets a zero-sized container rect.
        if (containerBounds != null && windowBounds.width() > 0 && windowBounds.height() > 0) {
            intent.putExtra("nextapp.fx.intent.extra.CONTAINER_POSITION_X", containerBounds.left);
            intent.putExtra("nextapp.fx.intent.extra.CONTAINER_POSITION_Y", containerBounds.top);
            intent.putExtra("nextapp.fx.intent.extra.CONTAINER_SIZE_WIDTH", containerBounds.width());
            intent.putExtra("nextapp.fx.intent.extra.CONTAINER_SIZE_HEIGHT", containerBounds.height());
        }

        // Activity size is written last; if the window or its decor has no size yet, the intent
        // carries position only and fromIntent returns null.
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        intent.putExtra("nextapp.fx.intent.extra.ACTIVITY_SIZE_WIDTH", width);
        intent.putExtra("nextapp.fx.intent.extra.ACTIVITY_SIZE_HEIGHT", height);
    }

    /**
     * A rect which represents the constraints of the container from which this activity is transitioning.
     */
    public final Rect containerBounds;

    /**
     * A rect which represents the actual bounds of the object with respect to the activity.
     */
    public final Rect windowBounds;

    /**
     * The size of the activity at the time of transition.
     */
    public final IntPair activitySize;

    private TransitionBounds(Rect windowBounds, Rect containerBounds, IntPair activitySize) {
        this.windowBounds = windowBounds;
        this.containerBounds = containerBounds;
        this.activitySize = activitySize;
    }
}
