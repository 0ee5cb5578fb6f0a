/*
 * Defers a dismissal requested while the dialog is not showing or its content view is not
 * attached: dismiss then only sets a flag, and onAttachedToWindow posts a new dismiss when the
 * flag is set. show clears the flag so an old request cannot close a fresh showing, and logs a
 * BadTokenException instead of throwing it.
 */
package nextapp.fx.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public abstract class DismissableDialog extends Dialog {
    private boolean requestDismiss = false;

    protected DismissableDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void dismiss() {
        View contentView = getContentView();
        if (!isShowing() || contentView == null || !contentView.isAttachedToWindow()) {
            requestDismiss = true;
        } else {
            super.dismiss();
        }
    }

    protected abstract View getContentView();

    protected boolean isRequestDismiss() {
        return requestDismiss;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (requestDismiss) {
            // Posting runs the dismissal after the attach callback has returned rather than inside
            // it.
            new Handler().post(this::dismiss);
        }
    }

    @Override
    public void show() {
        requestDismiss = false;
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            Log.d("nextapp.fx", "Error opening dialog, activity finished.", e);
        }
    }
}
