/*
 * Copies a file node's contents into a new temporary file on a background task while a horizontal
 * bar shows progress, then passes that file to the registered callback. The worker thread writes
 * the byte counters and the target file, and every UI change is posted through a Handler made when
 * the dialog is built. startDownload must be called to begin copying, and only its first call
 * starts the task. cancel() closes the dialog, flags the task and deletes whatever was written so
 * far.
 */
package app.ui.dialog2;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.error.ArchiveException;
import app.core.TempFiles;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;
import app.ui.util.ViewUtil;

import node.FileNode;

import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class DownloadDialog extends ActionBarDialog {
    /**
     * Field initializers run in textual order, so this is set before the task initializer below
     * reads it.
     */
    private final Context context = getContext();
    private final FileNode item;
    private final Handler handler;
    /**
     * Set by the worker thread when copying starts; cancel() and the completion callback read it.
     */
    private File targetFile;

    /**
     * Divisor for the progress fraction, taken from the node's reported size.
     */
    private long bytesTotal;
    private long bytesRead = 0;
    /**
     * Time in milliseconds of the last progress update applied to the bar, used to throttle
     * updates.
     */
    private long lastUpdateTime = 0;

    private final ProgressBar progressBar;

    private DownloadCallback listener;
    private boolean started;
    private boolean updatePending = false;

    DownloadDialog(Context context, FileNode item) {
        super(context, DialogType.DEFAULT);
        this.item = item;
        setHeader(Strings.downloadHeader);
        setDescription(context.getString(Strings.downloadDescription, item.getName()));
        // Made on the constructing thread, so that thread's looper runs every posted UI update and
        // error message.
        handler = new Handler();
        setMenuModel(new PrimaryActionMenuModel(context) {
            @Override
            public void performAction() {
                // The primary menu action cancels the download.
                DownloadDialog.this.cancel();
            }
        });

        LinearLayout contentLayout = getDefaultContentLayout();
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        progressBar.setIndeterminate(true);
        // A maximum of 1000 gives progress in tenths of a percent, and the bar stays indeterminate
        // until the first real update.
        progressBar.setMax(1000);
        contentLayout.addView(progressBar);
    }

    @Override
    public void cancel() {
        // The worker checks the cancel flag once per buffer, so the partial file is deleted here
        // rather than by the worker.
        super.cancel();
        task.cancel();
        if (targetFile != null && targetFile.exists()) {
            targetFile.delete();
        }
    }

    /**
     * Runs on the handler thread; an ArchiveException supplies its own text, and any other error
     * shows a generic failure message.
     */
    private void showError(final Exception e) {

        Context context = getContext();
        if (e instanceof ArchiveException) {
            ArchiveException ae = (ArchiveException) e;
            MessageUtil.showInfoText(context, ae.describe(context));
        } else {
            MessageUtil.showErrorResource(context, Strings.downloadFailed);
        }
    }

    private void updateProgress() {
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        // For example, 524288 bytes read of 2097152 gives 250, a quarter of the bar.
        int updateAmount = (int) (bytesRead * 1000 / bytesTotal);
        progressBar.setProgress(updateAmount);
        updatePending = false;
        lastUpdateTime = System.currentTimeMillis();
    }

    private void logError(final Exception e) {
        // Called from the worker thread, so the message is posted to the handler thread instead of
        // shown directly.
        Log.d("nextapp.fx", "Error retrieving file.", e);
        handler.post(new Runnable() {
            @Override
            public void run() {
                showError(e);
            }
        });
    }

    private void requestProgressUpdate() {
        long t = System.currentTimeMillis();
        // Posts an update once at least a second has passed since the last applied one, or while
        // an earlier request has not yet been applied.
        if (updatePending || (t - lastUpdateTime) >= 1000) {
            updatePending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            });
        }
    }

    private final TaskThread task = new TaskThread(getClass(),
            context.getString(Strings.downloadTaskName), new Runnable() {
        @Override
        public void run() {
            boolean successful = false;
            // The temporary file is named after the item.
            targetFile = TempFiles.createTempFile(context, item.getName());
            {
                InputStream in = null;
                OutputStream out = null;
                try {
                    out = new FileOutputStream(targetFile);
                    in = item.openInputStream2(context);
                    bytesTotal = item.getSize();
                    if (bytesTotal == 0) {
                        // A zero size would divide by zero in updateProgress, so an estimate of 1
                        // MiB is used instead.
                        bytesTotal = 1024 * 1024;
                    }
                    byte[] buffer = new byte[4096];
                    int r;
                    while ((r = in.read(buffer)) != -1) {
                        // Stops copying once cancel() has flagged the task.
                        if (TaskThread.isCurrentCancelled()) {
                            throw new CancelException();
                        }
                        out.write(buffer, 0, r);
                        bytesRead += r;
                        requestProgressUpdate();
                    }
                    // Only set once the whole stream has been copied without error or
                    // cancellation.
                    successful = true;
                } catch (IOException e) {
                    logError(e);
                } catch (CancelException e) {
                    // Do nothing.
                } catch (Exception e) {
                    // An ArchiveException raised by the node's stream.
                    logError(e);
                } finally {
                    // Both streams are closed whatever the outcome, and close failures are
                    // reported like copy failures.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            logError(e);
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            logError(e);
                        }
                    }
                }
            }
            // On failure or cancellation nothing more happens here; the dialog stays until the
            // user cancels it.
            if (successful) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }

        // Runs on the handler thread; without a listener the dialog is just dismissed.
        private void finish() {
            dismiss();
            if (listener != null) {
                listener.onDownloadComplete(targetFile);
            }
        }
    });

    interface DownloadCallback {
        void onDownloadComplete(File target);
    }

    void setListener(final DownloadCallback listener) {
        this.listener = listener;
    }

    /**
     * Synchronized with the started flag so the task thread is started at most once.
     */
    public synchronized void startDownload() {
        if (started) {
            return;
        }
        started = true;
        task.start();
    }

}
