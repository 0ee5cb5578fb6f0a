/*
 * Runs a ZIP build as a parcelable Task in two phases, each on a separate TaskThread that the
 * calling thread joins. rollback runs prepare, which picks the output file and counts the selected
 * entries. execute runs buildArchive, which relies on that archiveFile, so rollback has to come
 * first. A plain file-system root receives the archive directly; any other root gets a cache file
 * that is copied over after a successful build. Format, compression level, password and AES key
 * size pass through to ZipBuilder, and failures are stored in fields and rethrown as
 * ErrorException once the worker has ended.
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
import archive.ArchiveFormat;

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

public class ZipJob implements Task {

    public static final Parcelable.Creator<ZipJob> CREATOR = new Creator<ZipJob>() {
        @Override
        public ZipJob createFromParcel(Parcel source) {
            return new ZipJob(source);
        }

        @Override
        public ZipJob[] newArray(int size) {
            return new ZipJob[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them. The password is never
     * parceled, so a restored job has password null. The format is rebuilt from its ordinal, so
     * reordering the ArchiveFormat constants changes which format a saved job gets back.
     */
    private ZipJob(Parcel source) {
        int entryCount = source.readInt();
        entries = new ArrayList<BaseNode>(entryCount);
        for(int i = 0; i < entryCount; i++) {
            entries.add((BaseNode) source.readParcelable(BaseNode.class.getClassLoader()));
        }
        method = ArchiveFormat.values()[source.readInt()];
        rootFolder = ObjectUtils.requireNonNullValue((ContainerNode) source.readParcelable(ContainerNode.class.getClassLoader()));
        archiveName = ObjectUtils.requireNonNullValue(source.readString());
        compressionLevel = source.readInt();
        aesKeyBits = source.readInt();
        cancelled = (source.readInt() != 0);
        password = null;
    }

    /**
     * The password array is handed on to ZipBuilder, which zeroes it when the archive is closed.
     */
    public ZipJob(Collection<BaseNode> entries, ArchiveFormat method, int compressionLevel, ContainerNode rootFolder, String archiveName, char[] password, int keyBits) {
        super();
        this.entries = entries;
        this.method = method;
        this.rootFolder = rootFolder;
        this.compressionLevel = compressionLevel;
        this.archiveName = archiveName;
        this.password = password;
        this.aesKeyBits = keyBits;
    }

    /**
     * The error that ends the build; a close failure is stored only when nothing was stored before
     * it.
     */
    private Exception exception;

    /**
     * Saved in the parcel; once it is set, prepare returns without doing anything.
     */
    private boolean cancelled = false;

    /**
     * True when prepare chose a cache file, which means a successful build must then be copied
     * into rootFolder.
     */
    private boolean builtInCache;

    private long totalBytes;
    private int entryCount;

    private File archiveFile;

    private final Collection<BaseNode> entries;
    private final int aesKeyBits;
    private final int compressionLevel;
    private final char password[];
    private final ArchiveFormat method;
    private final ContainerNode rootFolder;
    private final String archiveName;

    private TaskThread thread;
    private FileTreeCounter progressTracker;
    /**
     * Set by prepare when it catches an ArchiveException and rethrown by rollback.
     */
    private ArchiveException taskException;

    private void prepare(OperationContext opContext, Resources r) {
        try {
            if(cancelled) return;
            // Only a FileDirectoryCatalog that is not SAF-backed gives a java.io.File that can be
            // written in place.
            if(rootFolder instanceof FileDirectoryCatalog && !((FileDirectoryCatalog)rootFolder).isSafBacked()) {
                File rootDir =  ((FileDirectoryCatalog) rootFolder).getFile();
                archiveFile = new File(rootDir, archiveName);
            } else {
                // The archive is built in a cache file and copied to the target afterwards.
                builtInCache = true;
                Context context = opContext.getContext();
                archiveFile = ArchiveFiles.createCacheFile(context);
            }
            // Values of -1 mark the totals as unknown while counting runs.
            opContext.onProgress(this, -1, -1, -1, r.getString(Strings.progressPreparing));
            progressTracker = new FileTreeCounter(opContext.getContext());
            for(BaseNode entry: entries) {
                progressTracker.count(entry);
            }
            // Used by getEndTime, getDuration and the final progress report; a cancel caught below
            // leaves both fields unassigned.
            this.entryCount = progressTracker.getCount();
            this.totalBytes = progressTracker.getTotalSize();
        } catch(CancelException e) {
            // Cancelled; just return.
        } catch(ArchiveException e) {
            taskException = e;
        }
    }

    private void reportProgress(OperationContext opContext, Context context, int itemCount, long bytesWritten) {
        // itemCount is the builder's entryIndex, which counts folders as well as files.
        opContext.onProgress(this, bytesWritten, itemCount, bytesWritten, context.getString(Strings.progressBuilding));
    }

    private void buildArchive(Context context, OperationContext opContext) {
        // A job cancelled before this point ends without building and without storing an error.
        if(thread != null && thread.isCancelled()) return;

        ZipBuilder builder = null;
        boolean success = false;
        try {
            // The build stops when the root already holds archiveName.
            if(!rootFolder.isNameFree(context, archiveName)) {
                throw ArchiveException.exists(null, archiveName);
            }

            builder = new ZipBuilder(context, archiveFile, method, compressionLevel, rootFolder, password, aesKeyBits);
            // The listener is called on the build thread while file data is read.
            builder.setProgressListener((itemCount, bytesWritten) -> reportProgress(opContext, context, itemCount, bytesWritten));

            final Collection<BaseNode> entries = this.entries;
            for(BaseNode entry: entries) {
                builder.add(entry);
            }

            // Reached only after every entry was added without throwing.
            success = true;

        } catch(ArchiveException e) {
            exception = e;
        } catch(CancelException e) {
            exception = e;
        } catch(IOException e) {
            exception = e;
        } finally {
            // The builder is closed on every path and the partial archive is deleted after any
            // failure. If the ZipBuilder constructor threw, builder is null and no file is
            // deleted.
            if(builder != null) {
                try {
                    builder.close();
                } catch(IOException ioe) {
                    Log.d("nextapp.fx", "Failed to close ArchiveBuilder.");
                    if(exception == null)
                        exception = ioe;
                }
                if(!success) {
                    archiveFile.delete();
                }
            }
        }

        // The copy into rootFolder happens only after a successful build in the cache; a direct
        // build ends with the building message instead.
        if(success && builtInCache) {
            opContext.onProgress(this, getDuration(), entryCount, totalBytes, context.getString(Strings.progressCopying));
            try {
                FileNode archiveNode = rootFolder.getFile(context, archiveName);
                ArchiveFiles.copyFromCache(context, archiveFile, archiveNode);
            } catch(CancelException e) {
                exception = e;
            } catch(ArchiveException e) {
                exception = e;
            }
        } else {
            opContext.onProgress(this, getDuration(), entryCount, totalBytes, context.getString(Strings.progressBuilding));
        }

        DebugFlags.afterOperation();

    }

    @Override
    public long getEndTime() {
        // The entry count from prepare, but at least 1; an empty selection gives 1.
        return Math.max(1, entryCount);
    }

    @Override
    public void execute(OperationContext opContext) throws ErrorException {
        Context context = opContext.getContext();
        // The build runs on a named TaskThread so that cancel can reach it; an interrupt while
        // joining is ignored.
        thread = new TaskThread(getClass(), context.getString(Strings.buildThreadName), () -> buildArchive(context, opContext));
        thread.start();
        try {
            thread.join();
        } catch(InterruptedException e) {
        }
        if(exception != null)
            throw new ErrorException(exception);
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
        // prepare runs on its own TaskThread; once it is joined, a stored ArchiveException is
        // rethrown as ErrorException.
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
        // The order must match the Parcel constructor; the password is deliberately left out.
        dest.writeInt(entries.size());
        for(BaseNode entry: entries) {
            dest.writeParcelable(entry, flags);
        }
        dest.writeInt(method.ordinal());
        dest.writeParcelable(rootFolder, flags);
        dest.writeString(archiveName);
        dest.writeInt(compressionLevel);
        dest.writeInt(aesKeyBits);
        dest.writeInt(cancelled ? 1 : 0);
    }
}
