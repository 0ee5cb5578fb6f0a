/*
 * Extracts the entries of a RAR archive into a folder on a background thread. execute starts a
 * TaskThread that runs extractAll and waits for it with join, then rethrows any ErrorException the
 * thread recorded. extractAll reads entry headers in archive order. It creates a folder for each
 * directory entry and sends each file entry to extractEntry, whose wrapping stream counts bytes,
 * updates a CRC32 and reports progress. A checksum or size mismatch stops the loop after that
 * entry. The reader and the preview handle are released in finally. The task is Parcelable and
 * stores its source, target and cancel flag.
 */
package app.archive.task;

import archive.ArchiveFiles;
import archive.RarArchive;
import app.cache.file.FileCacheEntryFactory;
import app.core3.ObjectUtils;
import app.core.DebugFlags;
import com.github.junrar.rarfile.FileHeader;
import node.ContainerNode;
import node.FileHandle;
import node.FileNode;
import app.operation.ErrorException;
import app.operation.OperationContext;
import app.operation.Task;
import com.github.junrar.Archive;
import app.res.Strings;
import app.scan.FilePathUtil;
import app.task.CancelException;
import app.task.TaskThread;
import com.github.junrar.exception.RarException;
import app.mime.ForwardingOutputStream;
import app.mime.PathUtils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class ExtractionTask implements Task {

    /**
     * Rebuilds tasks through the private Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<ExtractionTask> CREATOR
            = new Parcelable.Creator<ExtractionTask>() {
        public ExtractionTask createFromParcel(Parcel in) {
            return new ExtractionTask(in);
        }

        public ExtractionTask[] newArray(int size) {
            return new ExtractionTask[size];
        }
    };

    /**
     * Set by cancel and kept across parcelling; the extraction loop and stream writes check the
     * worker thread instead.
     */
    private boolean cancelled = false;
    private final FileNode source;
    private final ContainerNode target;
    /**
     * Null until execute creates it; while it is null, the loop and stream writes treat the task
     * as cancelled.
     */
    private TaskThread worker;
    /**
     * Written on the worker thread, either by the body or by the uncaught-exception handler, and
     * read by execute after join returns.
     */
    private ErrorException error;

    /**
     * Assigned only in rollback from the source size; it is the value of the completion report,
     * getStartTime and getDuration.
     */
    private long totalSize;

    private String currentEntryName;

    /**
     * These counters add up across entries; extractAll throws as soon as either is nonzero after
     * an entry.
     */
    private int sizeErrors = 0;
    private int checksumErrors = 0;

    /**
     * A null target makes resolveTarget derive a sibling folder from the archive name.
     */
    public ExtractionTask(FileNode source, ContainerNode target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void extractAll(OperationContext opContext) throws ErrorException {
        Context context = opContext.getContext();
        Archive reader = null;
        FileHandle previewHandle = null;
        Exception finalError = null;
        try {
            // The target is resolved before the archive is opened, so a name clash fails before
            // any entry is read.
            ContainerNode target = resolveTarget(opContext);

            previewHandle = ArchiveFiles.getPreview(context, source);
            reader = new Archive(new FileCacheEntryFactory(previewHandle.getFile()), null, null);
            FileHeader entry = reader.nextFileHeader();

            ProgressState progressState = new ProgressState();

            // Ends on cancellation, on a missing worker, or when nextFileHeader returns null after
            // the last entry.
            while (worker != null && !worker.isCancelled() && entry != null) {
                String entryName = RarArchive.normalizePath(entry.getFileName());

                // Directory entries only create the folder path; no bytes are written and progress
                // does not move.
                if (entry.isDirectory()) {
                    FilePathUtil.navigateTo(context, target, entryName);
                } else {
                    currentEntryName = entryName;
                    FileNode targetFile = FilePathUtil.resolvePath(context, target, entryName);
                    extractEntry(opContext, reader, entry, targetFile, progressState);
                }

                // Checked after every entry, so the first bad entry stops extraction and files
                // already written stay in place; when both counters are set, the checksum reason
                // wins.
                if (checksumErrors > 0) {
                    throw new ArchiveException(ArchiveException.ErrorReason.CHECKSUM);
                }
                if (sizeErrors > 0) {
                    throw new ArchiveException(ArchiveException.ErrorReason.SIZE);
                }

                entry = reader.nextFileHeader();
            }

        } catch (CancelException e) {
            // Cancelled: only failures during cleanup are reported.
        } catch (ArchiveException|
                RuntimeException|OutOfMemoryError|
                RarException|app.error.ArchiveException|IOException e) {
            throw new ErrorException(e);
        } finally {
            // Cleanup closes the reader first and then prepares the preview handle; only the first
            // failure is kept.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException|RuntimeException e) {
                    finalError = e;
                }
            }

            if (previewHandle != null) {
                try {
                    previewHandle.prepare();
                } catch (app.error.ArchiveException e) {
                    if (finalError == null) {
                        finalError = e;
                    }
                }
            }
        }

        // Reached only when the try block finished normally or was cancelled; if an ErrorException
        // is already propagating, cleanup failures are dropped.
        if (finalError != null) {
            throw new ErrorException(finalError);
        }
    }

    private void extractEntry(OperationContext opContext, Archive reader, FileHeader entry,
                              FileNode output, ProgressState progressState) throws RarException, app.error.ArchiveException, CancelException, IOException {

        Context context = opContext.getContext();
        long fileSize = entry.getFullUnpackSize();
        // A negative unpacked size skips the entry: no file is opened and neither counter changes.
        if (fileSize < 0) {
            Log.d("demo.files", "Invalid entry size: " + fileSize);
            return;
        }

        OutputStream destinationStream = null;
        try {
            CRC32 checksum = new CRC32();
            int intChecksum = entry.getFileCRC();
            long compressedSize = entry.getFullPackSize();
            // Progress is counted in compressed bytes, scaled from the bytes written.
            float sizeRatio = (float) compressedSize / (float) fileSize;
            // Byte count and close flag are reset for each entry, while doneBase keeps the summed
            // compressed sizes of earlier entries.
            progressState.written = 0;
            progressState.closed = false;
            destinationStream = output.openOutputStream(context, fileSize);
            destinationStream = new ForwardingOutputStream(destinationStream) {
                @Override
                public void close() throws IOException {
                    super.close();
                    // Records that the reader closed the stream, so finally does not close it a
                    // second time.
                    progressState.closed = true;
                }

                @Override
                public void write(int oneByte) throws IOException {
                    // A cancelled or missing worker fails the write with an IOException, which
                    // extractAll wraps as an ErrorException.
                    if (worker == null || worker.isCancelled()) {
                        throw new IOException("Aborting operation.");
                    }
                    super.write(oneByte);
                    checksum.update(oneByte);
                    progressState.written += 1;
                    reportProgress(opContext, progressState.doneBase + (long)(sizeRatio * progressState.written));
                }

                @Override
                public void write(byte[] buffer) throws IOException {
                    // Routes array writes to the ranged overload so each byte is counted and
                    // checksummed once.
                    this.write(buffer, 0, buffer.length);
                }

                @Override
                public void write(byte buffer[], int offset, int count) throws IOException {
                    if (worker == null || worker.isCancelled()) {
                        throw new IOException("Aborting operation.");
                    }
                    // The bytes go out before the checksum and counter change, so a failed write
                    // is not counted.
                    super.write(buffer, offset, count);
                    checksum.update(buffer, offset, count);
                    progressState.written += count;
                    // Example: compressed size 500 and unpacked size 2000 give a ratio of 0.25, so
                    // 800 bytes written with doneBase 1000 report 1200.
                    reportProgress(opContext, progressState.doneBase + (long)(sizeRatio * progressState.written));
                }
            };

            reader.extractFile(entry, destinationStream);

            // CRC32 gives an unsigned 32-bit value in a long; the cast to int lets it match the
            // header's int value bit for bit.
            if ((int)checksum.getValue() != intChecksum) {
                checksumErrors += 1;
            }

            if (progressState.written != fileSize) {
                sizeErrors += 1;
            }

            // Reached only after a full extraction, so the next entry's progress starts after this
            // entry's compressed size.
            progressState.doneBase += compressedSize;
        } finally {
            if (destinationStream != null && !progressState.closed) {
                destinationStream.close();
            }
        }
    }

    /**
     * Every report carries the name of the latest file entry, set before its extraction began.
     */
    private void reportProgress(OperationContext opContext, long progress) {
        opContext.onProgress(this, progress, -1, progress, currentEntryName);
    }

    /**
     * Without an explicit target, it uses a sibling folder named after the archive minus
     * its compound extension, whose name must be free (else notFound).
     */
    private ContainerNode resolveTarget(OperationContext opContext) throws app.error.ArchiveException, CancelException {
        if (target != null) {
            return target;
        }

        Context context = opContext.getContext();

        ContainerNode currentFolderNode = source.getParent();
        // A source without a parent folder cannot have a sibling target, so this fails
        // generically.
        if (currentFolderNode == null) {
            throw app.error.ArchiveException.failGeneric(null);
        }

        String targetName = PathUtils.stripCompoundExtension(source.getName());
        if (!currentFolderNode.isNameFree(context, targetName)) {
            throw app.error.ArchiveException.notFound(null, targetName);
        }

        return currentFolderNode.getContainer(context, targetName, false);
    }

    @Override
    public long getStartTime() {
        return totalSize;
    }

    @Override
    public long getEndTime() {
        return -1;
    }

    @Override
    public void execute(final OperationContext opContext) throws ErrorException {
        final Context context = opContext.getContext();
        worker = new TaskThread(getClass(), context.getString(Strings.extractingTitle), () -> {
            // The body checks cancellation before starting, so a task cancelled before the thread
            // runs does nothing.
            if (worker != null && !worker.isCancelled()) {
                try {
                    extractAll(opContext);
                } catch (ErrorException e) {
                    // On failure the error is stored for execute to rethrow, and the completion
                    // report is skipped.
                    error = e;
                    return;
                }
                long size = totalSize;
                opContext.onProgress(this, size, -1, size, context.getString(Strings.operationComplete));
                DebugFlags.afterOperation();
            }
        });

        // Catches throwables that extractAll lets through, such as other Errors, and stores them
        // for execute to rethrow.
        worker.setUncaughtExceptionHandler((t1, e) -> error = new ErrorException(e));
        worker.start();

        try {
            // Blocks until extraction ends; if join is interrupted, error is checked at once and
            // may not be set yet.
            worker.join();
        } catch (InterruptedException e) { }

        if (error != null) {
            throw error;
        }
    }

    @Override
    public boolean isSuccessful() {
        return false;
    }

    @Override
    public void rollback(OperationContext opContext) {
        totalSize = source.getSize();
    }

    @Override
    public void cancel() {
        cancelled = true;
        // Before execute has created the worker, only the flag is set.
        synchronized (this) {
            if (worker != null) {
                worker.cancel();
            }
        }
    }

    private ExtractionTask(Parcel in) {
        // Source must be present after unparcelling, while target may be null, as in the public
        // constructor.
        source = ObjectUtils.requireNonNullValue((FileNode) in.readParcelable(FileNode.class.getClassLoader()));
        target = (ContainerNode) in.readParcelable(ContainerNode.class.getClassLoader());
        cancelled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(source, flags);
        out.writeParcelable(target, flags);
        out.writeInt(cancelled ? 1 : 0);
    }

    @Override
    public long getDuration() {
        return totalSize;
    }

    /**
     * One instance per extractAll run, shared by extractEntry and its anonymous stream to carry
     * progress between entries.
     */
    private class ProgressState {
        long doneBase = 0;
        long written = 0;
        boolean closed = false;
    }
}
