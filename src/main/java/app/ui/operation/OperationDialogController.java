/*
 * Keeps at most one progress dialog on screen, for a single operation id. While that dialog is
 * showing and updating, the controller passes true to its operation definition's setPaused, and it
 * passes false when the dialog is paused, replaced, closed or dismissed. Every public entry point
 * synchronizes on the controller, and the dialog's own dismiss callback clears the state.
 */
package app.ui.operation;

import android.content.Context;

import nextapp.xf.operation.Operation;

public class OperationDialogController {
    /**
     * Holds -1 whenever no dialog is showing.
     */
    private int operationId;
    private OperationProgressDialog dialog;

    public synchronized void close() {
        if (this.dialog != null) {
            // setPaused reads this.dialog, so it must run before the field is nulled or it would
            // do nothing.
            setPaused(false);
            this.dialog.dismiss();
            this.dialog = null;
            this.operationId = -1;
        }
    }

    public synchronized void show(Context context, int operationId) {
        if (this.dialog != null) {
            // Showing the same operation again keeps the existing dialog; a different id replaces
            // it.
            if (this.operationId == operationId) {
                return;
            }
            setPaused(false);
            this.dialog.dismiss();
        }
        this.operationId = operationId;
        OperationProgressDialog newDialog = new OperationProgressDialog(context, operationId);
        newDialog.setDismissListener(() -> {
            onDialogDismissed(newDialog);
        });
        newDialog.show();
        this.dialog = newDialog;
        // This runs after show(), which has already tried to resolve the operation, so
        // getOperation can be non-null here.
        setPaused(true);
    }

    public synchronized void pause() {
        if (this.dialog != null) {
            setPaused(false);
            this.dialog.stopUpdates();
        }
    }

    public synchronized void resume() {
        if (this.dialog != null) {
            setPaused(true);
            this.dialog.startUpdates();
        }
    }

    private void onDialogDismissed(OperationProgressDialog dialog) {
        synchronized (this) {
            // The identity check stops a late dismissal of a dialog that show() already replaced
            // from clearing the newer one.
            if (this.dialog == dialog) {
                setPaused(false);
                this.dialog = null;
                this.operationId = -1;
            }
        }
    }

    private void setPaused(boolean resume) {
        OperationProgressDialog operationProgressDialog = this.dialog;
        if (operationProgressDialog != null) {
            Operation operation = operationProgressDialog.getOperation();
            if (operation != null) {
                operation.getDefinition().setPaused(resume);
            }
        }
    }
}
