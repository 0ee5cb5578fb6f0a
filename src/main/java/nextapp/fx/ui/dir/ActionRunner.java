package nextapp.fx.ui.dir;

import android.content.Context;
import android.os.Handler;

import app.task.CancelException;

import app.error.ArchiveException;

import node.BaseNode;

import nextapp.fx.ui.widget.MessageUtil;

import java.util.Collection;
import java.util.Collections;

class ActionRunner {
    static boolean executeSingle(Context context, Handler handler, BaseNode node) {
        return executeAll(context, handler, Collections.singleton(node));
    }

    /**
     * Releases each node in order and stops at the first failure, so later nodes stay untouched.
     * Returns true only when all succeed, and also for an empty collection.
     */
    static boolean executeAll(final Context context, Handler handler, Collection<BaseNode> nodes) {
        boolean result = true;
        for (BaseNode node : nodes) {
            try {
                node.release(context);

            } catch (Exception e) {
                // release declares no checked exception, but an implementation may still raise a
                // CancelException or an ArchiveException; anything else is not handled here.
                if (!(e instanceof CancelException) && !(e instanceof ArchiveException)) {
                    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                }
                result = false;
                // A cancel shows no message. The error is posted to the handler so the dialog opens
                // on the UI thread, since this can run on a worker thread.
                if (e instanceof ArchiveException) {
                    handler.post(() -> showError(context, (ArchiveException) e));
                }
                break;
            }
        }
        return result;
    }

    private static void showError(Context context, ArchiveException e) {
        MessageUtil.showErrorText(context, e.describe(context));
    }
}
