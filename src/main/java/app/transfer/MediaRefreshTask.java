/*
 * Runs file.delete(context, true) for one node on a worker TaskThread, reporting progress with
 * only a label and then calling DebugFlags.refresh. execute blocks until the worker ends and
 * rethrows any stored ArchiveException wrapped in ErrorException. Only the node and the cancelled
 * flag go into the Parcel; the worker and the stored failure do not.
 */
package app.transfer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveException;
import app.core.DebugFlags;
import app.core3.ObjectUtils;
import app.operation.ErrorException;
import app.operation.OperationContext;
import app.operation.Task;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;
import node.BaseNode;

public class MediaRefreshTask implements Task {
    public static final Parcelable.Creator<MediaRefreshTask> CREATOR = new Parcelable.Creator<MediaRefreshTask>() {
        @Override
        public MediaRefreshTask createFromParcel(Parcel in) {
            return new MediaRefreshTask(in);
        }

        @Override
        public MediaRefreshTask[] newArray(int size) {
            return new MediaRefreshTask[size];
        }
    };
    private final BaseNode file;
    private boolean cancelled = false;
    private TaskThread worker;
    private Exception failure;

    private MediaRefreshTask(Parcel in) {
        // Reads in the order writeToParcel wrote: the node, then cancelled as an int.
        file = ObjectUtils.requireNonNullValue(in.readParcelable(BaseNode.class.getClassLoader()));
        cancelled = in.readInt() != 0;
    }

    public MediaRefreshTask(BaseNode file) {
        this.file = file;
    }

    @Override
    public long getDuration() {
        return 1;
    }

    @Override
    public long getStartTime() {
        return -1;
    }

    @Override
    public long getEndTime() {
        return -1;
    }

    private void performScan(final OperationContext context, Context appContext) {
        // execute assigns worker before starting it, so this returns early only after a cancel.
        if ((worker == null) || worker.isCancelled()) {
            return;
        }

        // The -1 values carry no amounts, only the label.
        context.onProgress(this, -1, -1, -1, appContext.getString(Strings.media_refresh_progress));
        try {
            file.delete(appContext, true);
        } catch (CancelException ce) {
            // Do nothing
        } catch (ArchiveException e) {
            // Kept for execute to rethrow after join; the refresh call is skipped.
            failure = e;
            return;
        }
        DebugFlags.refresh();
    }

    @Override
    public void execute(final OperationContext context) throws ErrorException {
        final Context appContext = context.getContext();
        worker = new TaskThread(getClass(), appContext.getString(Strings.media_refresh_thread), () -> performScan(context, appContext));
        worker.start();
        try {
            // An interrupt is swallowed and the failure check runs straight after.
            worker.join();
        } catch (InterruptedException ie) {
        }
        if (failure != null) {
            throw new ErrorException(failure);
        }
    }

    @Override
    public boolean isSuccessful() {
        return false;
    }

    @Override
    public void cancel() {
        // The worker is cancelled only if execute has already created it.
        cancelled = true;
        synchronized (this) {
            if (worker != null) {
                worker.cancel();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void rollback(OperationContext context) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(file, flags);
        // Booleans are stored as ints, 1 for true.
        dest.writeInt(cancelled ? 1 : 0);
    }
}
