/*
 * Runs package operations through app.shell.PackageInstaller on worker threads and reports the
 * outcome back on the calling thread. installPackageOrConfirm is the entry point: it either
 * changes the package's enabled state at once or first shows a confirmation dialog, and the
 * dialog's answer drives setPackageEnabledAsync. installAsync and setPackageEnabledAsync share one
 * pattern: a Handler created on the calling thread receives every callback, a cancelled task
 * reports nothing, and an ArchiveException goes to onError or, with no callback, to the log.
 */
package nextapp.fx.ui.root;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.installer.SecurityPrefs;
import app.task.CancelException;
import app.ui.layout.ThemeBuilder;
import app.error.ArchiveException;
import interaction.InteractiveTaskThread;
import app.res.Strings;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.ProgressDialog;

/**
 * Utility class for managing installer components
 */
public class PackageInstaller {

    /**
     * Receives the result of an asynchronous package operation; both methods run on the thread
     * that created the operation's Handler, not on the worker thread.
     */
    public interface InstallCallback {
        void onSuccess();
        void onError(ArchiveException e);
    }

    private static TextView createWarningText(ThemeBuilder ui, int stringId) {
        TextView tv = ui.createTextView(ThemeBuilder.TextStyle.WINDOW_WARNING, stringId);
        // The bottom padding of ui.spacing keeps each warning apart from the view added after it.
        tv.setPadding(0, 0, 0, ui.spacing);
        return tv;
    }

    static void installAsync(final Context context, final String packageName,
            final InstallCallback callback) {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread, and all results are posted back there.
        final Handler handler = new Handler();
        final ProgressDialog progressDialog = new ProgressDialog(context, 0);
        progressDialog.show();

        new InteractiveTaskThread(context, PackageInstaller.class, Strings.ui) {
            @Override
            public void runBody() {
                // A CancelException ends the task silently, with neither callback invoked; a null
                // callback only skips reporting success.
                try {
                    app.shell.PackageInstaller.installPackage(context, packageName);
                    if (callback != null) {
                        handler.post(callback::onSuccess);
                    }
                } catch (CancelException e) {
                    // No action needed
                } catch (ArchiveException e) {
                    if (callback == null) {
                        Log.w("nextapp.fx", "Failed to install package.", e);
                    } else {
                        handler.post(() -> callback.onError(e));
                    }
                } finally {
                    // Posting the dismiss from finally closes the dialog after success,
                    // cancellation, an ArchiveException, and also an unchecked exception leaving
                    // runBody.
                    handler.post(progressDialog::dismiss);
                }
            }
        }.start();
    }

    /**
     * Follows the same reporting rules as installAsync, but shows no progress dialog, so nothing
     * on screen marks the work as running.
     */
    private static void setPackageEnabledAsync(Context context, String packageName, boolean enabled,
            final InstallCallback callback) {
        final Handler handler = new Handler();
        new InteractiveTaskThread(context, PackageInstaller.class, Strings.ui) {
            @Override
            public void runBody() {
                try {
                    app.shell.PackageInstaller.setPackageEnabled(context, packageName, enabled);
                    if (callback != null) {
                        handler.post(callback::onSuccess);
                    }
                } catch (CancelException e) {
                    // No action needed
                } catch (ArchiveException e) {
                    if (callback == null) {
                        Log.w("nextapp.fx", "Failed to set package enabled state.", e);
                    } else {
                        handler.post(() -> callback.onError(e));
                    }
                }
            }
        }.start();
    }

    /**
     * Acts only on a positive answer; a declined dialog changes nothing and fires no callback.
     */
    private static void disablePackageIfConfirmed(Context context, String packageName,
            final InstallCallback callback, boolean confirm) {
        if (confirm) {
            setPackageEnabledAsync(context, packageName, false, callback);
        }
    }

    public static void installPackageOrConfirm(Context context, String packageName, boolean componentAuthoritative, boolean installComponentPresent, boolean componentEnabled, final InstallCallback callback) {
        // This call runs before either branch, so it happens whether or not a dialog is later
        // confirmed.
        SecurityPrefs.recordNow();

        // An enabled component skips the dialog entirely and sets the package enabled straight
        // away.
        if (componentEnabled) {
            setPackageEnabledAsync(context, packageName, true, callback);
        } else {
            ThemeBuilder ui = ThemeBuilder.from(context);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // An authoritative component adds installWarningText only when installComponentPresent
            // is true, while a non-authoritative one always adds installHintText; authoritative
            // with no install component shows no warning at all.
            if (componentAuthoritative) {
                if (installComponentPresent) {
                    linearLayout.addView(createWarningText(ui, Strings.installWarningText));
                }
            } else {
                linearLayout.addView(createWarningText(ui, Strings.installHintText));
            }

            linearLayout.addView(ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT,
                    context.getString(Strings.packageMessage, packageName)));

            // The answer arrives later through the lambda, so this method returns before anything
            // changes and the callback may fire long afterwards.
            DialogUtil.showConfirmationView(context,
                    context.getString(Strings.installTitle),
                    linearLayout,
                    context.getString(Strings.installButton),
                    confirm -> disablePackageIfConfirmed(context, packageName, callback, confirm));
        }

    }
}
