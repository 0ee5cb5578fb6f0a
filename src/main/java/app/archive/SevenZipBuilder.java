/*
 * Writes a tree of nodes into a 7z file through Commons Compress, giving every file or folder its
 * own LZMA2 entry. The caller builds it on the target file and the source root, may set a progress
 * listener, calls add for each selected node and then calls close. add walks each folder
 * recursively and writes the folder's entry before its children. File data is copied through one
 * shared 4096-byte buffer. bytesWritten and entryCount keep growing across all add calls and feed
 * the listener.
 */
package app.archive;

import android.content.Context;
import android.util.Log;

import app.task.CancelException;
import app.task.TaskThread;

import app.error.ArchiveException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

class SevenZipBuilder {

    // Smaller LZMA2 setting on devices with little heap.
    private static final int bufferSize;

    static {
        // Heaps of 72 MiB or more get 1 MiB and smaller ones get 512 KiB; for example, a maxMemory
        // of 64 MiB selects 512 KiB. Commons Compress reads this LZMA2 option as the dictionary
        // size.
        bufferSize = Runtime.getRuntime().maxMemory() >= (72 * 1024 * 1024) ? (1024 * 1024) : (512 * 1024);
    }

    /**
     * One read buffer serves every file; writeFileData is only reached from the synchronized
     * addEntry, so only one copy uses it at a time.
     */
    private final byte[] buffer = new byte[4096];

    private final int rootDepth;
    private final Context context;
    /**
     * Running total of file bytes copied since the builder was created; it is not reset between
     * entries.
     */
    private long bytesWritten;

    private final SevenZOutputFile archive;

    private SevenZipProgressListener progressListener;

    /**
     * Counts finished file entries only, because folders do not raise it, so progress reports show
     * the number of files completed so far.
     */
    private int entryCount;

    interface  SevenZipProgressListener {
        void onProgress(int itemCount, long bytesWritten);
    }

    SevenZipBuilder(Context context, File file, ContainerNode sourceRoot) throws IOException {
        super();
        this.context = context;

        this.archive = new SevenZOutputFile(file);
        this.archive.setContentMethods(Collections.singleton(new SevenZMethodConfiguration(SevenZMethod.LZMA2, bufferSize)));

        // Entry names drop this many leading path elements, which makes them relative to the
        // source root; a root path of 3 elements strips the first 3 elements from every node path.
        rootDepth = sourceRoot.getPath().size();
    }

    private synchronized void addEntry(BaseNode node) throws ArchiveException, CancelException, IOException {
        String name = node.getPath().subpath(rootDepth).toString();
        if(node instanceof FileNode) {
            FileNode fileNode = (FileNode)node;

            SevenZArchiveEntry archiveEntry = new SevenZArchiveEntry();
            archiveEntry.setDirectory(false);
            archiveEntry.setName(name);
            archiveEntry.setLastModifiedDate(new Date(node.getLastModified()));

            // Each entry is opened, filled, then closed with closeArchiveEntry() before the next one, and a
            // directory gets no data between the two calls.
            this.archive.putArchiveEntry(archiveEntry);

            writeFileData(fileNode);

            if(TaskThread.isCurrentCancelled()) {
                throw new CancelException();
            }

            this.archive.closeArchiveEntry();

            entryCount++;
        } else if(node instanceof ContainerNode) {
            SevenZArchiveEntry archiveEntry = new SevenZArchiveEntry();
            archiveEntry.setDirectory(true);
            archiveEntry.setName(name);
            archiveEntry.setLastModifiedDate(new Date(node.getLastModified()));

            this.archive.putArchiveEntry(archiveEntry);

            this.archive.closeArchiveEntry();

            ContainerNode containerNode = (ContainerNode)node;
            // Children are added depth first by recursion; a very deep tree ends in
            // StackOverflowError, which add turns into an archive error.
            BaseNode[] children = containerNode.getChildren(context, 3);
            for(BaseNode child: children) {
                addEntry(child);
            }
        } else {
            // A node that is neither a file nor a container fails the whole build.
            throw ArchiveException.failGeneric(null);
        }
    }

    private void writeFileData(FileNode file) throws ArchiveException, IOException {
        InputStream in = file.openInputStream2(this.context);
        try {
            for (;;) {
                if(TaskThread.isCurrentCancelled()) {
                    // On cancel this returns quietly and the caller raises CancelException
                    // without closing the partial entry.
                    return;
                }
                int r = in.read(buffer);
                if (-1 == r) {
                    break;
                }
                this.archive.write(buffer, 0, r);
                bytesWritten += r;
                if(progressListener != null) {
                    // Called after every buffer read, so with 4096-byte reads a 1 MiB file
                    // triggers about 256 callbacks.
                    progressListener.onProgress(this.entryCount, bytesWritten);
                }
            }
        } catch(OutOfMemoryError om) {
            Log.w("nextapp.fx", "Out of memory.", om);
            // An OutOfMemoryError during a read or write is logged and rethrown as an
            // ArchiveException; the finally block still closes the input stream.
            throw ArchiveException.outOfMemory(om);
        } finally {
            in.close();
        }
    }

    synchronized void add(BaseNode node) throws ArchiveException, CancelException, IOException {
        try {
            addEntry(node);
        } catch(StackOverflowError e) {
            // Nesting too deep is reported as an archive error.

            throw ArchiveException.depthLimit(e);
        }

    }

    /**
     * Must run once after the last add so that Commons Compress can complete the 7z file.
     */
    void close() throws IOException {
        this.archive.close();
    }

    void setProgressListener(SevenZipProgressListener psu) {
        this.progressListener = psu;
    }
}
