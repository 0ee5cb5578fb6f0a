/*
 * Specialises the text-input dialog to rename a BaseNode. The node's current name is pre-filled,
 * and on confirm the rename runs on an InteractiveTaskThread. A wait dialog appears for catalogs
 * that are not local. The outcome is posted back through the handler: success calls the refresh
 * listener with 0, and failure shows a message chosen by the error type.
 */
package nextapp.fx.ui.dircontent;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;
import app.res.Strings;
import app.task.CancelException;
import app.ui.operation.ResultListener;
import interaction.InteractiveTaskThread;
import node.BaseNode;

import nextapp.fx.ui.widget.MessageUtil;
import nextapp.fx.ui.widget.TextInputDialog;
import nextapp.fx.ui.widget.WaitDialog;

class RenameDialog extends TextInputDialog {
    private BaseNode file;
    private ResultListener refreshListener;

    RenameDialog(Context context) {
        super(context);
    }

    private void onRenameSuccess() {
        // Has no null check because performRename posts this only when refreshListener is set.
        refreshListener.onResult(0);
    }

    private void showRenameError(ArchiveException e) {
        Context context = getContext();
        // These four error types show the exception's own description. Anything else is logged and
        // shown as the generic rename error.
        switch (e.getErrorType()) {
            case NO_ACCESS:
                MessageUtil.showErrorText(context, e.describe(context));
                break;
            case EXISTS:
                MessageUtil.showErrorText(context, e.describe(context));
                break;
            case NO_ACCESS_WRITE_SECONDARY_STORAGE_SAF:
                MessageUtil.showErrorText(context, e.describe(context));
                break;
            case NETWORK_ERROR_CONCURRENT_MODIFICATION:
                MessageUtil.showErrorText(context, e.describe(context));
                break;
            default:
                Log.d("nextapp.fx", "Error renaming file.", e);
                MessageUtil.showErrorResource(context, Strings.rename_error);
                break;
            }
    }

    private void performRename(CharSequence text) {
        try {
            // Runs on the task thread, so the UI is reached only through handler.post.
            file.rename(getContext(), text.toString());
            if (refreshListener != null) {
                handler.post(this::onRenameSuccess);
            }
        } catch (ArchiveException e) {
            handler.post(() -> showRenameError(e));
        } catch (CancelException e) {
            // Do nothing.
        }
    }
    
    @Override
    protected void onConfirm(CharSequence text) {
        if (file == null) {
            return;
        }
        
        InteractiveTaskThread task = new InteractiveTaskThread(getContext(), RenameDialog.class, Strings.rename_task, () -> performRename(text));
        // Only non-local catalogs get a wait dialog, and it is attached to the task before the
        // task starts.
        if (!file.getCatalog().getKind().isLocal()) {
            WaitDialog.showWithHeaderResource(getContext(), task, Strings.rename_wait_header);
        }
        task.start();
    }
    
    void showQuickRenameHint() {
        // Shows the quick-rename hint only the first time. Enabling the "QuickRename" tip records
        // it so later calls skip it.
        if (!settings.isHelpTipShown("QuickRename")) {
            settings.enableHelpTip("QuickRename");
            setDescription(Strings.quick_rename_hint);
        }
    }

    /**
     * Must be called before confirming. Without a file, onConfirm does nothing, and this call also
     * dereferences the node, so null is not accepted.
     */
    public void setFile(BaseNode file) {
        this.file = file;
        setInitialText(file.getName(), true);
    }

    void setRefreshListener(ResultListener refreshListener) {
        this.refreshListener = refreshListener;
    }
}
