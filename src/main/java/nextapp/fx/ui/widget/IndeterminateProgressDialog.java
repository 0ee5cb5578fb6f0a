/*
 * Shows a dialog whose content is a single centred spinning ProgressBar, optionally wired to a
 * cancel callback.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.ui.util.ViewUtil;

public class IndeterminateProgressDialog extends ActionBarDialog {

    public interface CancelListener {
        void onCancel();
    }

    private CancelListener cancelListener;

    public IndeterminateProgressDialog(Context context, CancelListener cancelListener) {
        // Without a listener the dialog gets the type with a close button; with a listener it gets
        // a primary action that cancels.
        super(context, cancelListener == null ? DialogType.DEFAULT_WITH_CLOSE : DialogType.DEFAULT);
        setCancelListener(cancelListener);

        LinearLayout contentLayout = getDefaultContentLayout();

        ProgressBar progressBar = new ProgressBar(context);
        LinearLayout.LayoutParams pbParams = ViewUtil.linearLayoutParams(false, false);
        pbParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressBar.setLayoutParams(pbParams);
        contentLayout.addView(progressBar);
    }

    private void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
        if (cancelListener != null) {
            // The primary action goes through cancel, so the listener fires.
            setMenuModel(new PrimaryActionMenuModel(getContext()) {
                @Override
                public void performAction() {
                    IndeterminateProgressDialog.this.cancel();
                }
            });
        }
    }

    @Override
    public void cancel() {
        // Every cancel, whether from the action or from the dialog framework, reaches the listener
        // after the dialog's own cancel handling.
        super.cancel();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }
}
