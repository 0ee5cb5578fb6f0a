/*
 * Runs an archive-creation task. A worker TaskThread streams the entries into one file named path
 * under root through an ArchiveWriter, while the calling thread waits for it and turns any
 * recorded failure into an ErrorException. rollback runs a separate size pass on another
 * TaskThread that fills totalCount and totalSize, which the progress getters and the final
 * progress report read. The thread field holds whichever worker was started last, which is how
 * cancel reaches it. The task can be parceled with its inputs and cancel flag, but not with its
 * results or threads.
 */
package app.archive;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import archive.ArchiveFormat;

import app.core.DebugFlags;
import app.core3.ObjectUtils;
import app.operation.ErrorException;
import app.operation.OperationContext;
import app.operation.Task;
import app.scan.FileTreeCounter;
import app.task.CancelException;
import app.task.TaskThread;

import app.error.ArchiveException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

import app.res.Strings;

public class ArchiveJob implements Task {
    private final Collection<BaseNode> entries;
    private final ArchiveFormat format;
    private final int flags;
    private final ContainerNode root;
    private final String path;
    /**
     * Set by cancel before any thread is signalled; computeSize checks it on entry, and it travels
     * through the parcel.
     */
    private boolean cancelled = false;
    /**
     * Filled only by computeSize; both totals stay zero if the size pass never ran, was cancelled
     * partway, or failed.
     */
    private int totalCount;
    private long totalSize;
    /**
     * Set by runArchive to the first failure seen, including a close failure after a successful
     * write; execute rethrows it.
     */
    private Exception error;
    private FileTreeCounter sizeCounter;
    /**
     * Set by computeSize when counting fails; rollback rethrows it.
     */
    private ArchiveException fatalError;
    /**
     * The worker started by execute or rollback; cancel forwards to it.
     */
    private TaskThread thread;

    public ArchiveJob(Collection<BaseNode> entries, ArchiveFormat format, int flags, ContainerNode root, String path) {
        this.entries = entries;
        this.format = format;
        this.root = root;
        this.path = path;
        this.flags = flags;
    }

    @Override
    public long getStartTime() {
        return totalSize;
    }

    @Override
    public long getEndTime() {
        // Clamped to at least one, so a job whose count is still zero reports 1.
        return Math.max(1, totalCount);
    }

    @Override
    public void execute(OperationContext operationContext) throws ErrorException {
        final Context context = operationContext.getContext();
        // The worker needs the operation context for progress and the Android context for file
        // access; join then blocks the caller until the archive is finished or abandoned.
        this.thread = new TaskThread(getClass(), context.getString(Strings.archive_thread_name), () -> runArchive(context, operationContext));
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            // Do nothing.
        }

        // The worker writes error, so it is read here only after join returns; an interrupted join
        // also lands here.
        if (null != error) {
            throw new ErrorException(error);
        }
    }

    @Override
    public boolean isSuccessful() {
        return false;
    }

    @Override
    public void cancel() {
        // The flag is set before the lock is taken, so computeSize sees it even when no thread
        // exists yet; with no thread, nothing else is signalled.
        this.cancelled = true;

        synchronized (this) {
            if (thread == null) return;
            thread.cancel();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void rollback(OperationContext operationContext) throws ErrorException {
        Resources resources = operationContext.getContext().getResources();
        // Follows the same shape as execute: start a worker, wait for it, then rethrow what it
        // recorded, in this case the size pass's fatalError.
        this.thread = new TaskThread(getClass(), resources.getString(Strings.size_thread_name), () -> computeSize(operationContext, resources));
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            // Do nothing.
        }

        if (null != fatalError) {
            throw new ErrorException(fatalError);
        }
    }

    private void computeSize(OperationContext operationContext, Resources resources) {
        try {
            // A job cancelled before the pass starts leaves both totals at zero.
            if (cancelled) return;

            // The -1 values report progress with no known position, count or size while the tree
            // is counted.
            operationContext.onProgress(this, -1, -1, -1, resources.getString(Strings.progress_calculating));

            sizeCounter = new FileTreeCounter(operationContext.getContext());
            // One counter accumulates over every selected entry, so the totals cover all of them
            // together; a CancelException partway through skips the assignments below and leaves
            // the old totals.
            for (BaseNode selection : entries) {
                sizeCounter.count(selection);
            }
            totalCount = sizeCounter.getCount();
            totalSize = sizeCounter.getTotalSize();
        } catch (CancelException ignored) {
            // Do nothing.
        } catch (ArchiveException fatal) {
            fatalError = fatal;
        }
    }

    private void runArchive(Context context, OperationContext operationContext) {
        // Returns before touching any file when the worker was cancelled before it began.
        if (null != thread) {
            if (thread.isCancelled()) return;
        }

        OutputStream outputStream = null;
        FileNode archiveFile = null;

        ArchiveWriter archiveWriter = null;
        boolean completed = false;
        try {
            // The target name must be free under root, or the job fails before opening
            // anything.
            if (!root.isNameFree(context, path)) {
                throw ArchiveException.exists(null, path);
            }

            archiveFile = root.getFile(context, path);
            outputStream = archiveFile.openOutputStream(context, archiveFile.getSize());

            archiveWriter = new ArchiveWriter(context, outputStream, format, flags, root);

            // Each chunk the writer copies is forwarded as a progress update with the running
            // entry count and byte total.
            archiveWriter.setProgressListener((count, size) -> reportProgress(operationContext, context, count, size));
            for (BaseNode entry : entries) {
                archiveWriter.write(entry);
            }
            // Reached only when every entry was written; the finally block uses it to decide
            // whether to delete a partial file.
            completed = true;
        } catch (CancelException | IOException | ArchiveException e) {
            // Failures are recorded rather than thrown so the finally block can still close and
            // clean up; execute rethrows them after join.
            this.error = e;
        } finally {
            // The writer closes the output stream, so it is closed here only if the writer could not do it.
            OutputStream unclosedStream = null;
            if (null != archiveWriter) {
                try {
                    archiveWriter.close();
                } catch (IOException e) {
                    Log.d("nextapp.fx", "Failed to close ArchiveBuilder.");
                    // A close failure is kept only when nothing failed earlier, so the first cause
                    // wins.
                    if (null == this.error) {
                        this.error = e;
                    }
                    // When the writer cannot close, the raw stream is closed directly as a
                    // fallback.
                    unclosedStream = outputStream;
                }
            } else {
                unclosedStream = outputStream;
            }

            if (null != unclosedStream) {
                try {
                    unclosedStream.close();
                } catch (IOException e) {
                    Log.d("nextapp.fx", "Failed to close OutputStream.");
                    if (null == this.error) {
                        this.error = e;
                    }
                }

                // The file is deleted only on this path: the writer was never built or failed to
                // close, and the write did not complete. A write that failed but whose writer
                // closed normally leaves its file in place.
                if (!completed && null != archiveFile) {
                    final FileNode finalArchive = archiveFile;
                    // Deletion runs on its own TaskThread, and this worker waits for it before
                    // sending the final progress report.
                    Thread cleanupThread = new TaskThread(ArchiveJob.class, context.getString(Strings.cleanup_thread_name), () -> cleanupArchive(finalArchive, context));

                    cleanupThread.start();

                    try {
                        cleanupThread.join();
                    } catch (InterruptedException e) {
                        // Do nothing.
                    }
                }
            }
        }

        // This final report runs after both success and failure; getDuration returns totalSize, so
        // the position and the size both read as the full size.
        operationContext.onProgress(this, getDuration(), totalCount, totalSize, context.getString(Strings.progress_archiving));

        DebugFlags.refresh();
    }

    private void reportProgress(OperationContext operationContext, Context context, int count, long size) {
        // The cumulative byte count is passed as both the progress position and the size argument,
        // with the entry count between them.
        operationContext.onProgress(this, size, count, size, context.getString(Strings.progress_archiving));
    }

    private static void cleanupArchive(FileNode node, Context context) {
        try {
            node.delete(context, true);
        } catch (CancelException e) {
            // Do nothing.
        } catch (ArchiveException e) {
            Log.w("nextapp.fx", "Error cleaning up failed archive.");
        }
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change on one side
     * must be mirrored on the other.
     */
    private ArchiveJob(Parcel in) {
        int entryCount = in.readInt();

        entries = new ArrayList<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            this.entries.add(in.readParcelable(BaseNode.class.getClassLoader()));
        }
        // The format is stored by its ordinal, so a parcel round-trips only while ArchiveFormat
        // keeps its declaration order.
        format = ArchiveFormat.values()[in.readInt()];
        flags = in.readInt();
        root = ObjectUtils.requireNonNullValue((ContainerNode) in.readParcelable(ContainerNode.class.getClassLoader()));
        path = ObjectUtils.requireNonNullValue(in.readString());
        // Results, errors and threads are not parceled, so a restored job starts with zero totals
        // and no error.
        cancelled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entries.size());
        for (BaseNode node : entries) {
            dest.writeParcelable(node, flags);
        }
        dest.writeInt(format.ordinal());
        // this.flags is the job's own value; the flags parameter is the parcel write flag passed
        // on to nested parcelables.
        dest.writeInt(this.flags);
        dest.writeParcelable(root, flags);
        dest.writeString(path);
        dest.writeInt(cancelled ? 1 : 0);
    }

    @Override
    public long getDuration() {
        return totalSize;
    }

    public static final Parcelable.Creator<ArchiveJob> CREATOR = new Parcelable.Creator<ArchiveJob>() {
        @Override
        public ArchiveJob createFromParcel(Parcel source) {
            return new ArchiveJob(source);
        }

        @Override
        public ArchiveJob[] newArray(int size) {
            return new ArchiveJob[size];
        }
    };
}
