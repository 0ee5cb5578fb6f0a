/*
 * Transfers a collection of sources into one destination container through a FileTransferTask that
 * retries failed files. rollback has to run first: it creates the RetryingTransferTask and runs
 * its scan on a worker thread. execute then runs the transfer on another worker and passes a
 * CaseSet of created names kept per destination in the OperationContext. Without that operation,
 * execute fails with a generic error. Both methods block on join and rethrow a stored
 * ArchiveException as ErrorException. The inner RetryingTransferTask decides for each failure
 * whether to retry, which delay to use, and whether the retry can resume.
 */
package app.transfer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;
import app.core.DebugFlags;
import app.core3.ObjectUtils;
import app.operation.ErrorException;
import app.operation.OperationContext;
import app.operation.Task;
import app.res.Strings;
import app.scan.CaseSet;
import app.task.CancelException;
import app.task.TaskThread;
import io.buffer.BufferedPump;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.FileSource;
import node.StreamWriter;
import node.WritableFileNode;
import app.operation.MessageSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferTask implements Task {
    public static final Parcelable.Creator<TransferTask> CREATOR = new Parcelable.Creator<TransferTask>() {
        @Override
        public TransferTask createFromParcel(Parcel in) {
            return new TransferTask(in);
        }

        @Override
        public TransferTask[] newArray(int size) {
            return new TransferTask[size];
        }
    };
    /**
     * Key of the map from destination path to CaseSet in the OperationContext, so every
     * TransferTask sharing that context reuses it.
     */
    private static final String createdNamesKey = FileTransferTask.class.getName() + ".createdNames";
    private final Collection<BaseNode> sources;
    private final ContainerNode destination;
    private final String tag;
    private final int flags;
    private final boolean skipConflicts;
    private TaskThread thread;
    private ArchiveException error;
    private FileTransferTask operation;

    @SuppressWarnings("unchecked")
    private TransferTask(Parcel in) {
        // The source count comes first, so exactly that many sources are read before the
        // destination, tag, flags and skipConflicts.
        int sourceCount = in.readInt();
        List<BaseNode> sources = new ArrayList<>(sourceCount);
        for (int i = 0; i < sourceCount; i++) {
            sources.add(in.readParcelable(BaseNode.class.getClassLoader()));
        }
        this.sources = Collections.unmodifiableCollection(sources);
        destination = ObjectUtils.requireNonNullValue(in.readParcelable(ContainerNode.class.getClassLoader()));
        tag = in.readString();
        flags = in.readInt();
        skipConflicts = in.readInt() != 0;
        // Null when no operation had been created before parceling.
        operation = in.readParcelable(FileTransferTask.class.getClassLoader());
    }

    TransferTask(Collection<BaseNode> sources, ContainerNode destination, String tag, int flags, boolean skipConflicts) {
        this.sources = sources;
        this.destination = destination;
        this.tag = tag;
        this.flags = flags;
        this.skipConflicts = skipConflicts;
    }

    @SuppressWarnings("unchecked")
    private CaseSet getOperationCache(OperationContext context) {
        Map<FilePath, CaseSet> createdNames = (Map<FilePath, CaseSet>) context.getValue(createdNamesKey);

        if (createdNames == null) {
            createdNames = new HashMap<>();
            context.putValue(createdNamesKey, createdNames);
        }
        FilePath targetDir = destination.getPath();
        CaseSet cache = createdNames.get(targetDir);
        if (cache == null) {
            boolean caseSensitive = destination.getCatalog().getSensitivity().caseSensitive;
            cache = new CaseSet(caseSensitive);
            createdNames.put(targetDir, cache);
        }
        return cache;
    }

    private void runFinish(Context context) {
        try {
            operation.scan(context);
        } catch (Exception e) {
            // scan() throws CancelException and ArchiveException without declaring them; a
            // cancellation needs nothing here.
            if (e instanceof ArchiveException) {
                error = (ArchiveException) e;
            } else if (!(e instanceof CancelException)) {
                // Any other runtime exception leaves the worker thread unhandled here.
                throw e;
            }
        }
    }

    private void runOperation(Context context, CaseSet createdNames) {
        // rollback has not created the operation, so nothing can be transferred.
        if (operation == null) {
            this.error = ArchiveException.failGeneric(null);
            return;
        }

        try {
            operation.execute(context, createdNames);
        } catch (CancelException ce) {
            // Handle cancellation during task execution, no need to do anything here.
        } catch (ArchiveException e) {
            error = e;
        }
    }

    public static TransferTask create(Collection<BaseNode> sources, ContainerNode destination, String tag) {
        // Uses flags 1 and does not skip conflicts.
        return new TransferTask(sources, destination, tag, 1, false);
    }

    /**
     * These three accessors expose the operation's progress maximum, total bytes and file count,
     * each 0 before an operation exists.
     */
    @Override
    public long getDuration() {
        return (operation == null ? 0 : operation.getProgressMax());
    }

    @Override
    public long getStartTime() {
        return (operation == null ? 0 : operation.getTotalBytes());
    }

    @Override
    public long getEndTime() {
        return (operation == null ? 0 : operation.getFileCount());
    }

    @Override
    public void execute(OperationContext context) throws ErrorException {
        final Context appContext = context.getContext();
        // Fetched on the calling thread, before the worker starts.
        CaseSet createdNames = getOperationCache(context);
        this.thread = new TaskThread(getClass(), appContext.getString(Strings.transfer_thread), () -> runOperation(appContext, createdNames));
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
    public boolean isSuccessful() {
        // False while there is no operation.
        return (operation != null) && operation.isSizeUnknown();
    }

    @Override
    public void cancel() {
        // Either may still be null if rollback or execute has not run.
        if (operation != null) {
            operation.cancel();
        }
        if (thread != null) {
            thread.cancel();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void rollback(final OperationContext context) throws ErrorException {
        // Each rollback replaces any operation restored from a Parcel with a fresh one, which is
        // then scanned on a worker.
        operation = new RetryingTransferTask(context, sources, destination, tag, flags, skipConflicts);

        final Context appContext = context.getContext();
        this.thread = new TaskThread(getClass(), appContext.getString(Strings.transfer_prepare_thread), () -> runFinish(appContext));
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
        // The count lets the Parcel constructor know how many sources to read.
        dest.writeInt(sources.size());
        for (BaseNode source : sources) {
            dest.writeParcelable(source, flags);
        }
        dest.writeParcelable(destination, flags);
        dest.writeString(tag);
        dest.writeInt(this.flags);
        dest.writeInt(skipConflicts ? 1 : 0);
        dest.writeParcelable(operation, flags);
    }

    private static class RetryNotice implements MessageSource {
        /**
         * The first failure creates the notice with 1, so a third failure shows the counted title
         * with 3.
         */
        private int attempts = 1;

        private void increment() {
            attempts++;
        }

        @Override
        public String getTitle(Context context) {
            if (attempts > 1) {
                return context.getString(Strings.retry_title_count, attempts);
            }
            return context.getString(Strings.retry_title);
        }

        @Override
        public String getMessage(Context context) {
            return context.getString(Strings.retry_message);
        }
    }

    /**
     * Operation whose failure handler fills in the retry state and whose progress is reported for
     * the owning task.
     */
    private class RetryingTransferTask extends FileTransferTask {
        private final OperationContext transferContext;

        private RetryingTransferTask(OperationContext transferContext, Collection<BaseNode> sources, ContainerNode destination, String tag, int flags, boolean skipConflicts) {
            super(sources, destination, tag, flags, skipConflicts);
            this.transferContext = transferContext;
        }

        private void handleStorageFull(Context context, IOException ioe, FileNode destFile) throws ArchiveException {
            // Unwraps the pump's input or output wrapper to its underlying IOException; a wrapper
            // without a cause ends the check.
            if (ioe instanceof BufferedPump.OutputException) {
                ioe = ((BufferedPump.OutputException) ioe).cause;
            } else if (ioe instanceof BufferedPump.InputException) {
                ioe = ((BufferedPump.InputException) ioe).cause;
            }

            if (ioe == null) {
                return;
            }

            Throwable cause = ioe.getCause();
            // Only ENOSPC as the cause counts as a full file system; other errors fall through to
            // the retry logic.
            if ((cause instanceof ErrnoException) && ((ErrnoException) cause).errno == OsConstants.ENOSPC) {
                // The file system is full.
                // Delete the partial file and immediately stop the operation entirely.
                deletePartial(context, destFile);
                cancel();
                throw ArchiveException.mediaNoFreeSpace(ioe);
            }
        }

        @Override
        protected void handleTransferError(Context context, Exception e, RetryState retryState, FileNode source, FileNode destFile) {
            try {
                if (e instanceof ArchiveException) {
                    // Errors marked non-retryable stop everything before the retry budget is
                    // consulted.
                    if (!((ArchiveException) e).getErrorType().retryable) {
                        deletePartial(context, destFile);
                        cancel();
                        throw ((ArchiveException) e);
                    }
                }

                if (e instanceof IOException) {
                    handleStorageFull(context, (IOException) e, destFile);
                }

                // The attempt is marked failed; the branches below decide canRetry.
                retryState.failed = true;
                retryState.retryable = false;

                // E.g. a failure 61 s after startTime sets attempt to 0, so the first entry of
                // RETRY_DELAYS_MS is used again.
                if ((System.currentTimeMillis() - retryState.startTime) > (1000 * 60)) {
                    // Reset the retry counter once more than a minute has passed.
                    retryState.attempt = 0;
                }

                if (retryState.retriesAllowed) {
                    // attempt indexes RETRY_DELAYS_MS; with three entries, attempts 0, 1 and 2 get
                    // a retry and a fourth failure within the minute gives up.
                    if (retryState.attempt < RETRY_DELAYS_MS.length) {
                        retryState.canRetry = true;
                        retryState.retryIndex = RETRY_DELAYS_MS[retryState.attempt];
                        ++retryState.attempt;

                        // A retry can only be resumed if the file is not renamed, the source
                        // is a FileSource and the destination supports resumption.
                        retryState.resumable =
                                (!retryState.renamed)
                                        && (source instanceof FileSource)
                                        && ((destFile instanceof StreamWriter) ? ((StreamWriter) destFile).supportsRange() : (destFile instanceof WritableFileNode));

                        // One notice per summary is kept under the class name; later retries
                        // increment its count instead of adding another.
                        RetryNotice noticeMessage = (RetryNotice) transferContext.getSummary().getMessage(RetryNotice.class.getName());

                        if (noticeMessage == null) {
                            noticeMessage = new RetryNotice();
                            transferContext.getSummary().putMessage(RetryNotice.class.getName(), noticeMessage);
                        } else {
                            noticeMessage.increment();
                        }
                    } else {
                        retryState.canRetry = false;
                    }
                } else {
                    retryState.canRetry = false;
                }

                if (DebugFlags.logging) {
                    Log.d("demo.filer", "Transfer attempt failed, retry=" + retryState.canRetry + ", source=" + source, e);
                }

                if (!retryState.canRetry) {
                    deletePartial(context, destFile);
                    cancel();
                    // An input-side pump failure is reported as a read error, anything else as a
                    // write error, both naming the source.
                    if (e instanceof BufferedPump.InputException) {
                        throw ArchiveException.readError(e, source.getName());
                    }
                    throw ArchiveException.writeError(e, source.getName());
                }
            } catch (Throwable thrown) {
                // Every throwable, including the checked ArchiveException, is rethrown unchanged.
                throw sneakyThrow(thrown);
            }
        }

        @Override
        protected void onProgress(long bytesComplete, long fileComplete, long msRemaining, CharSequence label) {
            // Progress is attributed to the enclosing TransferTask rather than to this operation.
            transferContext.onProgress(TransferTask.this, bytesComplete, fileComplete, msRemaining, label);
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The unchecked cast means the original throwable is thrown as it is; the return type
            // only lets callers write throw sneakyThrow(...).
            throw (T) thrown;
        }
    }
}
