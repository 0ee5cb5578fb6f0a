/*
 * Remounts filesystems from background task threads and reports back through a Handler bound to
 * the caller's thread, where every toast, dialog and listener call is posted. Work on a node goes
 * through ActionableNode.setStarred, whose boolean picks the direction and the toast text. The
 * public entry points either start that work at once, or fetch the node's description off-thread
 * and then ask the user, or walk the mount table and apply it to each mount not marked read-only.
 * In the single-node paths a failure shows an error and skips the listener, while success reports
 * result 0.
 */
package app.action;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.error.ArchiveException;
import app.core2.Preferences;
import app.mime.MountTable;
import node.ActionableNode;
import app.res.Strings;
import app.task.CancelException;
import app.ui.operation.ResultListener;
import app.ui.util.ToastUtil;

import interaction.InteractiveTaskThread;

import java.util.Collection;

import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.dirimpl.shell.ShellDirectory;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageUtil;

public class RemountHelper {
    /**
     * Runs on the handler thread. With the read-write warning preference on, the task starts only
     * after the user confirms; otherwise it starts at once, and either way setStarred receives
     * false.
     */
    private static void confirmRemount(Preferences pm, Context context, String description, Handler handler, ActionableNode node, ResultListener postRemountListener) {
        if (pm.isRootRemountReadWriteWarning()) {
            DialogUtil.showConfirmation(context, context.getString(Strings.remountConfirmHeader), context.getString(Strings.remountConfirmText, description), context.getString(Strings.actionProceed),
                    confirmed -> retryIfConfirmed(context, handler, node, postRemountListener, confirmed));
        } else {
            startTask(context, handler, node, false, postRemountListener);
        }
    }

    /**
     * Confirming stores remount support for this description in Preferences before reporting 0;
     * declining leaves preferences alone and the listener is not called.
     */
    private static void finishConfirmed(Context context, String description, ResultListener postRemountListener, boolean confirmed) {
        if (confirmed) {
            Preferences.getInstance(context).setFilesystemRemountSupport(description, true);
            postRemountListener.onResult(0);
        }
    }

    private static void logRemountFailure(ActionableNode node, ArchiveException e, Context context) {
        Log.d("filemanager.app", "Unable to remount filesystem: " + node.getPath(), e);
        MessageUtil.showErrorText(context, e.describe(context));
    }

    /**
     * A null callback is allowed here; the toast shows either way.
     */
    private static void notifyDone(Context context, boolean mount, ResultListener callback) {
        ToastUtil.showToast(context, context.getString(mount ? Strings.remountDoneOn : Strings.remountDoneOff));
        if (callback != null) {
            callback.onResult(0);
        }
    }

    private static void reportFailure(ShellDirectory node, ArchiveException e, Context context) {
        Log.d("filemanager.app", "Unable to remount filesystem: " + node.getPath(), e);
        MessageUtil.showErrorText(context, e.describe(context));
    }

    private static void retryIfConfirmed(Context context, Handler handler, ActionableNode node, ResultListener postRemountListener, boolean confirmed) {
        if (confirmed) {
            startTask(context, handler, node, false, postRemountListener);
        }
    }

    /**
     * Runs on the task thread. The toast and error text are posted to the handler rather than
     * shown here, because UI calls belong on the handler's thread. On CancelException nothing is
     * posted, so the callback is never called.
     */
    private static void runRemount(ActionableNode node, Context context, boolean mount, Handler handler, ResultListener callback) {
        try {
            node.setStarred(context, mount);
            handler.post(() -> notifyDone(context, mount, callback));
        } catch (CancelException e) {
            // Cancelled: nothing to report.
        } catch (ArchiveException e) {
            handler.post(() -> logRemountFailure(node, e, context));
        }
    }

    private static void showConfirmDialog(Context context, String description, ResultListener postRemountListener) {
        DialogUtil.showConfirmation(context, context.getString(Strings.pathPromptHeader), context.getString(Strings.pathPromptText, description), null,
                confirmed -> finishConfirmed(context, description, postRemountListener, confirmed));
    }

    private static void showError(Context context, ArchiveException e) {
        MessageUtil.showErrorText(context, e.describe(context));
    }

    private static void showPrepareError(Context context, ArchiveException e) {
        MessageUtil.showErrorText(context, e.describe(context));
    }

    private static void startTask(Context context, Handler handler, ActionableNode node, boolean mount, ResultListener callback) {
        new InteractiveTaskThread(context, RemountHelper.class, Strings.remountTaskTitle,
                () -> runRemount(node, context, mount, handler, callback)).start();
    }

    /**
     * getDescription may block, so this runs on a task thread; a null description, a cancel or an
     * error ends the flow without a prompt or a listener call.
     */
    private static void prepareAndConfirm(ActionableNode node, Context context, Handler handler, Preferences pm, ResultListener postRemountListener) {
        String description;
        try {
            description = node.getDescription(context);
            if (description == null) {
                Log.w("filemanager.app", "Could not determine containing path: " + node.getTitle());
                return;
            }
        } catch (CancelException e) {
            return;
        } catch (ArchiveException e) {
            handler.post(() -> showError(context, e));
            return;
        }
        handler.post(() -> confirmRemount(pm, context, description, handler, node, postRemountListener));
    }

    /**
     * Same preparation as prepareAndConfirm, but the dialog only records remount support through
     * finishConfirmed; no remount is started on this path.
     */
    private static void prepareRemount(ActionableNode node, Context context, Handler handler, ResultListener postRemountListener) {
        String description;
        try {
            description = node.getDescription(context);
            if (description == null) {
                Log.w("filemanager.app", "Could not determine containing path: " + node.getTitle());
                return;
            }
        } catch (CancelException e) {
            return;
        } catch (ArchiveException e) {
            handler.post(() -> showPrepareError(context, e));
            return;
        }
        handler.post(() -> showConfirmDialog(context, description, postRemountListener));
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller must have one. With
     * preConfirm the description is fetched and confirmRemount decides; without it
     * setStarred(true) runs straight away.
     */
    public static void remount(Context context, ActionableNode node, boolean preConfirm, ResultListener postRemountListener) {
        Handler handler = new Handler();
        Preferences pm = Preferences.getInstance(context);
        if (preConfirm) {
            new InteractiveTaskThread(context, RemountHelper.class, Strings.remountTaskTitle,
                    () -> prepareAndConfirm(node, context, handler, pm, postRemountListener)).start();
        } else {
            startTask(context, handler, node, true, postRemountListener);
        }
    }

    /**
     * One Handler and one ShellCatalog serve all mounts; a failure on one mount is reported and
     * the loop moves on to the next.
     */
    public static void remountAllShells(Context context, ResultListener postRemountListener) {
        Handler handler = new Handler();
        new InteractiveTaskThread(context, RemountHelper.class, Strings.remountTaskTitle) {
            @Override
            public void runBody() {
                Collection<MountTable.MountEntry> mounts = MountTable.getInstance().getMounts();
                ShellCatalog catalog = new ShellCatalog();
                for (MountTable.MountEntry mountEntry : mounts) {
                    if (isCancelled()) {
                        return;
                    }
                    if (mountEntry.isReadOnly()) {
                        continue;
                    }
                    ShellDirectory dir = catalog.getDirectory(mountEntry.mountPoint);
                    try {
                        dir.setStarred(context, true);
                    } catch (CancelException e) {
                        // A cancelled remount cancels the whole task; the loop itself leaves at
                        // its isCancelled check.
                        cancel();
                    } catch (ArchiveException e) {
                        handler.post(() -> reportFailure(dir, e, context));
                    }
                }
                // Result 0 is posted even when some mounts failed; the return on cancel skips it.
                handler.post(() -> {
                    if (postRemountListener != null) {
                        postRemountListener.onResult(0);
                    }
                });
            }
        }.start();
    }

    /**
     * Runs prepareRemount on a task thread, so the caller gets a confirmation dialog, not a
     * remount.
     */
    public static void remountAsync(Context context, ActionableNode node, ResultListener postRemountListener) {
        Handler handler = new Handler();
        new InteractiveTaskThread(context, RemountHelper.class, Strings.remountTaskTitle,
                () -> prepareRemount(node, context, handler, postRemountListener)).start();
    }
}
