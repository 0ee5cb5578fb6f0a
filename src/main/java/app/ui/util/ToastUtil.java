/*
 * Shows short toasts one at a time: each new toast cancels the one still held. All methods are
 * synchronized on the class, so replacing the held toast happens as one step.
 */
package app.ui.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Toast lastToast;

    public static synchronized void cancelToast() {
        if (lastToast == null) {
            return;
        }
        lastToast.cancel();
        lastToast = null;
    }

    public static synchronized void showToastResource(Context context, int messageResId) {
        String message = context.getString(messageResId);
        showToast(context, message);
    }

    public static synchronized void showToast(Context context, String message) {
        cancelToast();
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        lastToast = toast;
    }
}
