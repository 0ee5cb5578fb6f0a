/*
 * Relays file-write callbacks from TextFileHelper for a SaveTask: progress and errors go to the
 * task's progress dialog, and cancellation is read from the task. On completion it posts to the
 * activity's handler, where the editor is marked clean, the dialog closed, a toast shown, and only
 * then the save's continuation run.
 */
package nextapp.fx.ui.textedit;

import android.os.Handler;

import app.res.Strings;

import app.ui.util.ToastUtil;

class SaveListener implements TextFileHelper.TextCallback {
    final SaveTask task;

    SaveListener(SaveTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(int position) {
        task.progressDialog.onProgress(position);
    }

    @Override
    public void onError(int message) {
        task.progressDialog.onError(message);
    }

    private void onSaveFinished(EditorActivity.ProgressDialog progressDialog, EditorActivity.Callback finalCallback) {
        task.activity.editor.clearDirty();
        progressDialog.dismiss();
        ToastUtil.showToastResource(task.activity, Strings.SAVE_COMPLETE);
        if (finalCallback != null) {
            finalCallback.run();
        }
    }

    @Override
    public void onComplete() {
        final Handler handler = task.activity.handler;
        final EditorActivity.ProgressDialog progressDialog = task.progressDialog;
        final EditorActivity.Callback finalCallback = task.finalCallback;

        handler.post(() -> onSaveFinished(progressDialog, finalCallback));
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }
}
