/*
 * Closes connection sessions on a background InteractiveTaskThread and reports the outcome on the
 * UI thread. closeAll creates the Handler on the calling thread, so it must be called from a
 * thread with a Looper, normally the UI thread. closeSessions then removes each session and posts
 * either a success notice or the error.
 */
package launchers;

import android.content.Context;
import android.os.Handler;

import app.error.ArchiveException;

import interaction.InteractiveTaskThread;

import app.res.Strings;

import java.util.Collection;
import java.util.Collections;

import nextapp.fx.ui.UiHooks;
import nextapp.fx.ui.widget.MessageUtil;
import nextapp.xf.connection.ConnectionPool2;
import nextapp.xf.connection.SessionManager;

public class SessionCloser {
    public static void closeAll(final Context context, final Collection<ConnectionPool2> sessions) {
        Handler handler = new Handler();
        Runnable r = () -> closeSessions(context, handler, sessions);
        new InteractiveTaskThread(
                context,
                SessionCloser.class,
                Strings.closeSessionsTask,
                r
        ).start();
    }

    public static void closeSession(final Context context, final ConnectionPool2 session) {
        // A single session goes through the same background path as a batch.
        Collection<ConnectionPool2> sessions = Collections.singleton(session);
        closeAll(context, sessions);
    }

    public static void closeSessions(final Context context, final Handler handler, final Collection<ConnectionPool2> sessions) {
        try {
            int closeCount = 0;
            for (ConnectionPool2 s : sessions) {
                SessionManager.removeSession(s);
                // Sums getConnectionCount as read after each removal; the success notice appears
                // only when that sum is above zero, so a sum of zero shows nothing.
                closeCount += s.getConnectionCount();
            }

            if (closeCount > 0) {
                handler.post(() -> showSuccessMessage(context));
            }
        } catch (Exception e) {
            // removeSession declares nothing: an ArchiveException arrives sneaky-thrown.
            if (!(e instanceof ArchiveException)) {
                // Anything else is rethrown on the task thread. An ArchiveException ends the loop
                // early, so later sessions in the collection are not removed, and the error is
                // shown on the UI thread.
                throw e;
            }
            handler.post(() -> showErrorMessage(context, (ArchiveException) e));
        }
    }

    private static void showErrorMessage(final Context context, final ArchiveException e) {
        MessageUtil.showErrorText(context, e.describe(context));
    }

    private static void showSuccessMessage(final Context context) {
        MessageUtil.showInfoResourceWithHelp(context, Strings.sessionsClosed,
                UiHooks.createIntent(context, Strings.sessionsClosedDetail, null));
    }
}
