/*
 * Supplies, under the access checker key, a handler whose check blocks the calling thread until an
 * asynchronous access prompt reports back. The prompt is started on the supplied Handler's thread.
 * Its result callback records a grant, or cancels the session for any result other than granted or
 * denied. The callback always releases the wait handle, so check can return the result or throw
 * CancelException.
 */
package nextapp.fx.ui.root;

import android.content.Context;
import android.os.Handler;

import app.task.AccessCheckerBase;
import app.task.CancelException;
import app.task.TaskThread;

import app.error.ServiceManager;

import interaction.InteractionHandlerFactory;

import access.check.AccessChecker;

public class RootAuthorizationInteractionHandlerFactory implements InteractionHandlerFactory {
    @Override
    public AccessCheckerBase createHandler(Context context, Handler handler) {
        return new RootAuthorizationHandler(context, handler);
    }

    @Override
    public String getName() {
        return AccessChecker.ACCESS_CHECKER_KEY;
    }


    private class RootAuthorizationHandler extends AccessChecker {

        private final Context context;
        private final Handler handler;

        /**
         * Replaced at the start of each check and read by the result callback to cancel that same
         * session.
         */
        private TaskThread session;

        /**
         * Reset to false at the start of each check and set to true only when that check is
         * granted.
         */
        private boolean accessGranted = false;

        private RootAuthorizationHandler(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        /**
         * The handle is released for every result, including cancellation, so check never stays
         * blocked after the callback has run.
         */
        private void onAccessResult(TaskThread.WaitHandle waitHandle, AccessControl.AccessResult accessResult) {
            switch (accessResult) {
                case ACCESS_GRANTED:
                    accessGranted = true;
                    break;
                case ACCESS_DENIED:
                    break;
                default:
                    session.cancel();
                    break;
            }
            waitHandle.release();
        }

        private void requestAccess(int level, TaskThread.WaitHandle waitHandle) {
            // Bit 2 of level selects support mode; for example, level 3 gives true and level 1
            // gives false.
            boolean supportMode = (level & 2) != 0;
            AccessControl.checkAccess(context, supportMode, result -> onAccessResult(waitHandle, result));
        }

        /**
         * Blocks until the posted request calls back. The flag is reset first, so only a grant
         * from this call can make it return true.
         */
        @Override
        public boolean check(int level) throws CancelException {
            session = ServiceManager.getWorkerThread();
            accessGranted = false;
            TaskThread.WaitHandle waitHandle = session.newWaitHandle();

            // checkAccess runs on the handler's thread while this thread waits in awaitRelease.
            handler.post(() -> requestAccess(level, waitHandle));
            session.awaitRelease(waitHandle);

            // Cancellation, including the session.cancel in onAccessResult for unexpected results,
            // surfaces as CancelException rather than a false result.
            if (session.isCancelled()) {
                throw new CancelException();
            }

            return accessGranted;
        }
    }
}
