package app.transfer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveException;
import app.core.DebugFlags;
import app.core3.ObjectUtils;
import app.mime.PathUtils;
import app.operation.ErrorException;
import app.operation.OperationContext;
import app.operation.OperationSummary;
import app.operation.Task;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;
import node.BaseNode;
import node.ContainerNode;
import node.NodeFilter;

import java.util.Collections;

/**
 * Transfers a single file directly, falling back to a full transfer task when the direct
 * transfer does not succeed.
 */
class SingleFileTransferTask implements Task {
    public static final Parcelable.Creator<SingleFileTransferTask> CREATOR = new Parcelable.Creator<SingleFileTransferTask>() {
        @Override
        public SingleFileTransferTask createFromParcel(Parcel in) {
            return new SingleFileTransferTask(in);
        }

        @Override
        public SingleFileTransferTask[] newArray(int size) {
            return new SingleFileTransferTask[size];
        }
    };
    private final BaseNode source;
    private final ContainerNode target;
    private final int flags;
    private final boolean move;
    private boolean cancelled = false;
    private ArchiveException error;
    private TaskThread thread;
    private OperationContext taskContext;

    private SingleFileTransferTask(Parcel in) {
        // Read order must mirror writeToParcel: source, target, flags, move and cancelled.
        source = ObjectUtils.requireNonNullValue(in.readParcelable(BaseNode.class.getClassLoader()));
        target = ObjectUtils.requireNonNullValue(in.readParcelable(ContainerNode.class.getClassLoader()));
        flags = in.readInt();
        move = in.readInt() != 0;
        cancelled = in.readInt() != 0;
    }

    SingleFileTransferTask(BaseNode source, ContainerNode target, int flags, boolean move) {
        this.source = source;
        this.target = target;
        this.flags = flags;
        this.move = move;
    }

    @Override
    public long getDuration() {
        return 1000;
    }

    @Override
    public long getStartTime() {
        return -1;
    }

    @Override
    public long getEndTime() {
        return -1;
    }

    private void verifyAccess(Context context) {
        if (cancelled) {
            return;
        }
        try {
            // Returns without error when the name is free in the target, or when a move has any of
            // the low three flag bits set; otherwise an already-exists error is stored.
            if (target.isNameFree(context, source.getName()) || (move && (flags & 7) != 0)) {
                return;
            }
            throw ArchiveException.exists(null, source.getName());
        } catch (CancelException ce) {
            // Handle cancellation during task execution, no need to do anything here.
        } catch (ArchiveException e) {
            this.error = e;
        }
    }

    @Override
    public void execute(OperationContext context) throws ErrorException {
        final Context appContext = context.getContext();
        this.taskContext = context;
        this.thread = new TaskThread(getClass(), appContext.getString(move ? Strings.transfer_thread : Strings.single_transfer_thread),
                () -> performTransfer(appContext, context));
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException ie) {
        }
        if (error != null) {
            throw new ErrorException(error);
        }
    }

    private void performTransfer(Context appContext, OperationContext context) {
        try {
            Resources res = appContext.getResources();

            if (cancelled) {
                return;
            }

            String title = res.getString(Strings.single_transfer_progress);

            // Perform the transfer.  For a move, a free target name may have to be found first.
            boolean move = this.move;
            // For a move, a taken name is only tolerated when flag bit 1 is set and a free copy
            // name is found.
            if (move) {
                String name = source.getName();
                if (!target.isNameFree(appContext, name)) {
                    if ((flags & 1) != 0) {
                        name = findAvailableName(appContext, target, name);
                        if (name == null) {
                            throw ArchiveException.exists(null, source.getName());
                        }
                    } else {
                        throw ArchiveException.exists(null, source.getName());
                    }
                }
                // The cast throws ClassCastException if source is not a NodeFilter; the factory
                // only builds a move task when every source is one.
                move = ((NodeFilter) source).acceptNamed(context.getContext(), target.getPath(), name);
            } else {
                move = source.tryMoveTo(context.getContext(), target.getPath());
            }

            // When the direct path is refused, the work is handed to a full TransferTask added to
            // the same summary.
            if (!move) {
                OperationSummary summary = context.getSummary();
                summary.addTask(new TransferTask(Collections.singleton(source), target, null, flags, true));
                // Uses the field, not the local, so only copies get a media refresh.
                if (!this.move) {
                    summary.addTask(new MediaRefreshTask(source));
                }
            }

            DebugFlags.refresh();

            // Reports 1000 of 1000, matching getDuration, to mark this task done.
            taskContext.onProgress(this, 1000, -1, -1, title);
        } catch (CancelException ce) {
            // Handle cancellation during task execution, no need to do anything here.
        } catch (ArchiveException e) {
            error = e;
        }
    }

    /**
     * Computes an available name for a new copy starting with src.
     *
     * @param target the container to compute a unique name for.
     * @param src    the source file to use as a basis for name determination.
     * @return an appropriate name, or null if none was found.
     */
    private static String findAvailableName(Context context, ContainerNode target, String src) throws ArchiveException, CancelException {
        // Passed to nextCopyName as its limit; the loop stops when that call returns null.
        int duplicationLimit = 99;
        String name = src;

        // Keeps generating names while the current one is taken in the target, and stops at a
        // free name or when the name is null.
        while (name != null && !target.isNameFree(context, name)) {
            name = PathUtils.nextCopyName(name, duplicationLimit);
        }
        return name;
    }

    @Override
    public boolean isSuccessful() {
        return false;
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (thread != null) {
            thread.cancel();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void rollback(OperationContext context) throws ErrorException {
        this.taskContext = context;
        final Context appContext = context.getContext();
        // Rollback runs only the access check on its own thread and rethrows any stored error
        // after join.
        this.thread = new TaskThread(getClass(), appContext.getString(Strings.single_transfer_check_thread), () -> verifyAccess(appContext));
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException ie) {
        }
        if (error != null) {
            throw new ErrorException(error);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(source, flags);
        dest.writeParcelable(target, flags);
        dest.writeInt(this.flags);
        dest.writeInt(move ? 1 : 0);
        dest.writeInt(cancelled ? 1 : 0);
    }
}
