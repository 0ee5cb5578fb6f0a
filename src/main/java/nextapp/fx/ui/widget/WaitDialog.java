/*
 * Shows a progress dialog for a task and closes it once the task reports done, with cancelling
 * wired to the task's cancel. The first show starts a background thread that polls the task every
 * 50 ms. When the task is done and the dialog is still open, that thread posts the dismissal to
 * the handler. The dismissed and started flags are shared between the UI thread and the polling
 * thread.
 */
package nextapp.fx.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.task.TaskThread;

// Progress dialog that closes itself once the task is done.
public class WaitDialog extends IndeterminateProgressDialog {

  public static WaitDialog showWithHeaderResource(Context context, TaskThread task, int headerTextId) {
    String headerText = context.getString(headerTextId);
    return showWithHeader(context, task, headerText);
  }

  public static WaitDialog showWithHeader(Context context, TaskThread task, CharSequence headerText) {
    // Returns null without showing anything when the activity is already finishing, so callers
    // must handle null.
    if (context instanceof Activity && ((Activity) context).isFinishing()) {
      return null;
    }
    WaitDialog waitDialog = new WaitDialog(context, task);
    waitDialog.setHeader(headerText);
    waitDialog.show();
    return waitDialog;
  }

  private boolean dismissed = false;
  private boolean started = false;
  /**
   * The handler is bound to the looper of the thread that builds the dialog, and the dismissal is
   * posted there.
   */
  private final Handler handler = new Handler();
  private final TaskThread progressSource;

  private WaitDialog(Context context, TaskThread progressSource) {
    super(context, progressSource::cancel);
    this.progressSource = progressSource;
  }

  private void dismissIfPending() {
    synchronized (this) {
      if (!dismissed) {
        dismiss();
      }
    }
  }

  @Override
  public synchronized void dismiss() {
    if (!dismissed) {
      dismissed = true;
    }
    super.dismiss();
  }

  @Override public synchronized void show() {
    super.show();
    // The started flag keeps it to one polling thread even if show is called again.
    if (!started) {
      started = true;
      new Thread(this::waitForCompletion).start();
    }
  }

  private void waitForCompletion() {
    while (true) {
      if (dismissed || progressSource.isDone()) {
        break;
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        break;
      }
    }
    if (dismissed) {
      return;
    }
    // dismissIfPending checks the flag again under the lock, in case the dialog was dismissed
    // before the post ran.
    handler.post(this::dismissIfPending);
  }
}
