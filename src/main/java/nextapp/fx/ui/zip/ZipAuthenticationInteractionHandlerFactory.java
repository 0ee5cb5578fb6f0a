/*
 * Lets a background task ask the user for a zip archive password and wait for the answer.
 * accepts() runs on the calling thread: it gets a wait handle from the worker TaskThread, resets
 * authenticated, posts the dialog to the UI handler and blocks in awaitRelease until the dialog
 * flow releases the handle. The dialog flow runs through the UI handler and writes authenticated.
 * It reopens the dialog after a wrong password, or after an archive error once the error message
 * is dismissed. The waiting thread reads the flag after the release.
 */
package nextapp.fx.ui.zip;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import app.archive2.ArchiveEntryFilter;
import app.error.ArchiveException;
import app.error.ServiceManager;
import app.res.Strings;
import app.task.AccessCheckerBase;
import app.task.TaskThread;
import app.ui.dialog.PasswordDialog;

import interaction.InteractionHandlerFactory;

import nextapp.fx.dirimpl.archive.zip.ZipArchive;
import nextapp.fx.ui.widget.MessageUtil;

import security.ClearableChars;

public class ZipAuthenticationInteractionHandlerFactory implements InteractionHandlerFactory {
    @Override
    public AccessCheckerBase createHandler(Context context, Handler uiHandler) {
        return new ZipAuthenticationHandler(context, uiHandler);
    }

    @Override
    public String getName() {
        // Registered under the TAG of ArchiveEntryFilter, the type the created handlers extend.
        return ArchiveEntryFilter.TAG;
    }

    private class ZipAuthenticationHandler extends ArchiveEntryFilter {
        private final Context context;
        private final Handler handler;
        /**
         * Written by the dialog callbacks and read by accepts() once the wait handle is released;
         * reset to false at the start of each accepts() call.
         */
        private boolean authenticated = false;

        private ZipAuthenticationHandler(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        /**
         * Every dialog opened for one accepts() call shares the same wait handle, so the wait ends
         * only when a password is accepted, the user cancels, or no error dialog can be shown.
         */
        private void attemptAuthentication(ZipArchive archive, boolean retry, TaskThread.WaitHandle waitHandle) {
            PasswordDialog dialog = new PasswordDialog(context);
            if (retry) {
                dialog.setDescription(Strings.authenticationRetryDescription);
            }
            dialog.setListener(new PasswordDialog.Listener() {
                private void retry(ZipArchive archive, TaskThread.WaitHandle waitHandle, DialogInterface dialog) {
                    attemptAuthentication(archive, true, waitHandle);
                }

                @Override
                public void onSubmit(ClearableChars password) {
                    try {
                        // The result of setPassword chooses the path below: true releases the
                        // wait, false reopens the dialog with the retry description.
                        authenticated = archive.setPassword(password.toCharSequence());
                        password.clear();
                    } catch (ArchiveException e) {
                        Log.d("nextapp.fx", "Auth error", e);
                        Dialog errDialog = MessageUtil.showErrorText(context, e.describe(context));
                        if (errDialog != null) {
                            // The retry dialog opens only after the user dismisses the error
                            // message, and the wait handle stays held meanwhile.
                            errDialog.setOnDismissListener(d -> retry(archive, waitHandle, d));
                        } else {
                            // No error dialog while the Activity finishes, so nobody can answer a
                            // retry: the wait is released and accepts() returns false.
                            waitHandle.release();
                        }
                        return;
                    }
                    if (authenticated) {
                        waitHandle.release();
                    } else {
                        attemptAuthentication(archive, true, waitHandle);
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling releases the wait with authenticated unchanged, so accepts()
                    // returns false.
                    waitHandle.release();
                }
            });
            dialog.show();
        }

        private void startAuthentication(ZipArchive archive, TaskThread.WaitHandle waitHandle) {
            attemptAuthentication(archive, false, waitHandle);
        }

        @Override
        public boolean accepts(ZipArchive archive) {
            TaskThread taskThread = ServiceManager.getWorkerThread();
            TaskThread.WaitHandle waitHandle = taskThread.newWaitHandle();
            authenticated = false;

            handler.post(() -> startAuthentication(archive, waitHandle));

            taskThread.awaitRelease(waitHandle);
            return authenticated;
        }

    }
}
