/*
 * Runs a 7z archive build as a parcelable Task in two phases, each on its own TaskThread that the
 * calling thread joins. rollback runs prepare, which picks the output file and counts the selected
 * entries for progress totals. execute then runs buildArchive, which relies on the archiveFile
 * chosen by prepare, so rollback has to come first. The archive goes straight into the root folder
 * when that folder is a plain file-system directory; otherwise it is built in a cache file and
 * copied to the target node afterwards. Errors are kept in fields on the worker thread and
 * rethrown as ErrorException after the join.
 */
package app.archive;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.core.DebugFlags;
import app.core3.ObjectUtils;
import app.operation.ErrorException;
import app.operation.OperationContext;
import app.operation.Task;
import app.scan.FileTreeCounter;
import app.task.CancelException;
import app.task.TaskThread;

import archive.ArchiveFiles;

import app.error.ArchiveException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import nextapp.fx.dirimpl.file.FileDirectoryCatalog;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

import app.res.Strings;

public class SevenZipJob implements Task {

    public static final Parcelable.Creator<SevenZipJob> CREATOR = new Creator<SevenZipJob>() {
        @Override
        public SevenZipJob createFromParcel(Parcel source) {
            return new SevenZipJob(source);
        }

        @Override
        public SevenZipJob[] newArray(int size) {
            return new SevenZipJob[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them: entry count, each entry,
     * root folder, archive name and cancel flag. archiveFile and the totals are not carried over,
     * so prepare has to run again after a restore.
     */
    private SevenZipJob(Parcel source) {
        super();

        int entryCount = source.readInt();
        entries = new ArrayList<BaseNode>(entryCount);
        for(int i = 0; i < entryCount; i++) {
            entries.add((BaseNode) source.readParcelable(BaseNode.class.getClassLoader()));
        }
        rootFolder = ObjectUtils.requireNonNullValue((ContainerNode) source.readParcelable(ContainerNode.class.getClassLoader()));
        archiveName = ObjectUtils.requireNonNullValue(source.readString());
        cancelled = source.readInt() != 0;
    }

    public SevenZipJob(Collection<BaseNode> entries, ContainerNode rootFolder, String archiveName) {
        super();
        this.entries = entries;
        this.rootFolder = rootFolder;
        this.archiveName = archiveName;
    }

    /**
     * Holds the error that ends the build, and execute rethrows it. A close failure is stored here
     * only when no earlier error was kept.
     */
    private Exception failure;

    private boolean cancelled;

    private long totalBytes;
    private int entryCount;

    private File archiveFile;

    /**
     * Set when the archive is built in a cache file and must be copied into rootFolder after a
     * successful build.
     */
    private boolean needsCopy;

    private final Collection<BaseNode> entries;
    private final ContainerNode rootFolder;
    private final String archiveName;

    private TaskThread thread;
    private FileTreeCounter progressTracker;
    /**
     * Set by prepare when it catches an ArchiveException; rollback rethrows it.
     */
    private ArchiveException taskException;

    {
        cancelled = false;
    }

    private void prepare(OperationContext opContext, Resources r) {
        try {
            if(cancelled) return;
            // Only a FileDirectoryCatalog that is not SAF-backed exposes a java.io.File that can
            // be written directly; every other root goes through a cache file.
            if(rootFolder instanceof FileDirectoryCatalog && !((FileDirectoryCatalog)rootFolder).isSafBacked()) {
                File rootDir =  ((FileDirectoryCatalog) rootFolder).getFile();
                archiveFile = new File(rootDir, archiveName);
            } else {
                needsCopy = true;
                Context context = opContext.getContext();
                archiveFile = ArchiveFiles.createCacheFile(context);
            }
            // Values of -1 report that the totals are still unknown while counting runs.
            opContext.onProgress(this, -1, -1, -1, r.getString(Strings.progressPreparing));
            progressTracker = new FileTreeCounter(opContext.getContext());
            for(BaseNode entry: entries) {
                progressTracker.count(entry);
            }
            // These totals feed getEndTime, getDuration and the final progress report.
            this.entryCount = progressTracker.getCount();
            this.totalBytes = progressTracker.getTotalSize();
        } catch(CancelException e) {
            // Cancelled; just return.
        } catch(ArchiveException e) {
            taskException = e;
        }
    }

    private void reportProgress(OperationContext opContext, Context context, int itemCount, long bytesWritten) {
        // The builder's byte total fills both the first value and the byte position; itemCount is
        // the builder's count of finished files.
        opContext.onProgress(this, bytesWritten, itemCount, bytesWritten, context.getString(Strings.progressBuilding));
    }

    private void buildArchive(Context context, OperationContext opContext) {
        // If the task was cancelled before this work starts, the build does nothing and records no
        // failure.
        if(thread != null && thread.isCancelled()) return;

        SevenZipBuilder builder = null;
        boolean success = false;
        try {
            // The build stops when the root already holds archiveName, so the target name is
            // expected to be free.
            if(!rootFolder.isNameFree(context, archiveName)) {
                throw ArchiveException.exists(null, archiveName);
            }


            builder = new SevenZipBuilder(context, archiveFile, rootFolder);
            builder.setProgressListener((itemCount, bytesWritten) -> reportProgress(opContext, context, itemCount, bytesWritten));

            final Collection<BaseNode> entries = this.entries;
            for(BaseNode entry: entries) {
                builder.add(entry);
            }

            // Reached only when every entry was added without throwing.
            success = true;

        } catch(ArchiveException e) {
            failure = e;
        } catch(CancelException e) {
            failure = e;
        } catch(IOException e) {
            failure = e;
        } finally {
            // The builder is closed on every path so that the output file is released, and after
            // any failure the partial archive file is deleted. If the SevenZipBuilder constructor
            // threw, builder stays null and nothing is closed or deleted.
            if(builder != null) {
                try {
                    builder.close();
                } catch(IOException ioe) {
                    Log.d("nextapp.fx", "Failed to close ArchiveBuilder.");
                    if(failure == null)
                        failure = ioe;
                }
                if(!success) {
                    archiveFile.delete();
                }
            }
        }

        // The copy runs only after a successful build into the cache; a direct build ends with the
        // building message instead.
        if(success && needsCopy) {
            opContext.onProgress(this, getDuration(), entryCount, totalBytes, context.getString(Strings.progressCopying));
            try {
                FileNode archiveNode = rootFolder.getFile(context, archiveName);
                ArchiveFiles.copyFromCache(context, archiveFile, archiveNode);
            } catch(CancelException e) {
                failure = e;
            } catch(ArchiveException e) {
                failure = e;
            }
        } else {
            opContext.onProgress(this, getDuration(), entryCount, totalBytes, context.getString(Strings.progressBuilding));
        }

        DebugFlags.afterOperation();

    }

    @Override
    public long getEndTime() {
        // The entry count from prepare, but never below 1; an empty selection reports 1.
        return Math.max(1, entryCount);
    }

    @Override
    public void execute(OperationContext opContext) throws ErrorException {
        Context context = opContext.getContext();
        // The build runs on a named TaskThread so that cancel can reach it through thread. This
        // thread waits for it and ignores an interrupt while waiting.
        thread = new TaskThread(getClass(), context.getString(Strings.buildThreadName), () -> buildArchive(context, opContext));
        thread.start();
        try {
            thread.join();
        } catch(InterruptedException e) {
        }
        if(failure != null)
            throw new ErrorException(failure);
    }

    @Override
    public long getDuration() {
        return totalBytes;
    }

    @Override
    public boolean isSuccessful() {
        return false;
    }

    @Override
    public long getStartTime() {
        return totalBytes;
    }

    @Override
    public void cancel() {
        // The flag stops a prepare that has not started yet; thread.cancel reaches whichever phase
        // thread was started last.
        cancelled = true;
        synchronized(this) {
            if(thread != null)
                thread.cancel();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void rollback(OperationContext opContext) throws ErrorException {
        Resources r = opContext.getContext().getResources();
        // prepare runs on its own TaskThread and is joined here; an ArchiveException it stored
        // comes back as ErrorException.
        thread = new TaskThread(getClass(), r.getString(Strings.prepareThreadName), () -> prepare(opContext, r));
        thread.start();
        try {
            thread.join();
        } catch(InterruptedException e) {
        }
        if(taskException != null) {
            throw new ErrorException(taskException);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, and cancelled is stored as 1 or 0.
        dest.writeInt(entries.size());
        for(BaseNode entry: entries) {
            dest.writeParcelable(entry, flags);
        }
        dest.writeParcelable(rootFolder, flags);
        dest.writeString(archiveName);
        dest.writeInt(cancelled ? 1 : 0);
    }
}
