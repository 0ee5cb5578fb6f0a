/*
 * Writes a tree of nodes into one output stream in the chosen format. Tar and zip formats use an
 * archive stream, placed over a buffered compressor for the compressed tar variants. The bare
 * gzip, bzip2 and xz formats compress a single file with no archive layer. The constructor builds
 * this stream chain once. write recurses through containers, writing directory and file entries
 * and copying file bytes through one shared buffer. close finishes and closes the outermost
 * stream, which closes the rest of the chain. Progress goes to an optional listener after each
 * copied chunk.
 */
package app.archive;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import archive.ArchiveFormat;

import app.task.CancelException;
import app.task.TaskThread;

import org.apache.commons.compress.archivers.ArchiveOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import org.apache.commons.compress.compressors.CompressorOutputStream;

import app.error.ArchiveException;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.SpecialNode;

import app.util2.ArchiveEntryName;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

class ArchiveWriter {
    private final Context context;
    /**
     * Null for GZIP, BZIP2 and XZ; close uses this to choose which stream to finish.
     */
    private final ArchiveOutputStream archiveWriter;
    /**
     * Null for ZIP and plain TAR, which write straight to the given stream.
     */
    private final CompressorOutputStream compressedStream;
    private final ArchiveFormat format;
    /**
     * Shared by every copy; copyContent is reached only through the synchronized write and
     * writeEntry, so only one copy runs at a time.
     */
    private final byte[] buffer = new byte[4096];
    private ProgressListener listener;
    /**
     * The number of elements in the root's path, used as the subpath start index whenever an entry
     * name is built.
     */
    private final int rootId;
    /**
     * A running total for the whole archive, never reset between entries.
     */
    private long bytesWritten = 0;
    /**
     * Counts finished entries, directories as well as files.
     */
    private int entryCount = 0;

    ArchiveWriter(
            Context context,
            OutputStream out,
            ArchiveFormat format,
            int flags,
            ContainerNode root
    ) throws IOException {
        this.context = context;
        this.format = format;
        this.rootId = root.getPath().size();

        ArchiveOutputStream archiveBuilder = null;
        CompressorOutputStream compressBuilder = null;
        switch (format) {
            case ZIP:
                // For ZIP, flags is passed as the compression level.
                archiveBuilder = new ZipArchiveOutputStream(out);
                ((ZipArchiveOutputStream) archiveBuilder).setLevel(flags);
                break;
            case TAR_GZIP:
                BufferedOutputStream buffered = new BufferedOutputStream(out);
                compressBuilder = new GzipCompressorOutputStream(buffered);
                archiveBuilder = new TarArchiveOutputStream(compressBuilder);
                ((TarArchiveOutputStream) archiveBuilder).setLongFileMode(2);
                break;
            case TAR_BZIP2:
                // BZip2 takes flags as its block size, clamped to 1..9, so 0 becomes 1 and 12
                // becomes 9; the bare BZIP2 case below clamps the same way.
                flags = Math.max(1, Math.min(flags, 9));
                BufferedOutputStream bout = new BufferedOutputStream(out);
                compressBuilder = new BZip2CompressorOutputStream(bout, flags);
                archiveBuilder = new TarArchiveOutputStream(compressBuilder);
                ((TarArchiveOutputStream) archiveBuilder).setLongFileMode(2);
                break;
            case TAR_XZ:
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out);
                compressBuilder = new XZCompressorOutputStream(bufferedOutputStream);
                archiveBuilder = new TarArchiveOutputStream(compressBuilder);
                ((TarArchiveOutputStream) archiveBuilder).setLongFileMode(2);
                break;
            case GZIP:
                compressBuilder = new GzipCompressorOutputStream(out);
                break;
            case BZIP2:
                flags = Math.max(1, Math.min(flags, 9));
                BufferedOutputStream outputStream = new BufferedOutputStream(out);
                compressBuilder = new BZip2CompressorOutputStream(outputStream, flags);
                break;
            case XZ:
                compressBuilder = new XZCompressorOutputStream(out);
                break;
            case TAR:
                archiveBuilder = new TarArchiveOutputStream(out);
                ((TarArchiveOutputStream) archiveBuilder).setLongFileMode(2);
                break;
            default:
                // An unlisted format fails here, before any byte is written.
                throw new IOException("Unsupported archive type: " + format);
        }

        this.archiveWriter = archiveBuilder;
        this.compressedStream = compressBuilder;
    }

    /**
     * Works depth-first: a container writes its own entry before its children, and entryCount is
     * bumped only after the whole subtree, so a directory is counted after its contents.
     */
    private synchronized void writeEntry(BaseNode node) throws ArchiveException, CancelException, IOException {
        if (node instanceof ContainerNode) {
            // Add this directory
            String entryPath = node.getPath().subpath(rootId).toString();

            ContainerNode container = (ContainerNode) node;
            BaseNode[] children = container.getChildren(context, 3);

            switch (format) {
                // ZIP writes no entry for a directory, so an empty directory adds nothing to the
                // archive.
                case ZIP:
                    // Do nothing.
                    break;
                case TAR:
                case TAR_GZIP:
                case TAR_BZIP2:
                case TAR_XZ:
                    // The trailing slash marks the tar entry as a directory.
                    String tarEntryPath = entryPath + "/";

                    TarArchiveEntry entry = new TarArchiveEntry(tarEntryPath);
                    if (container instanceof SpecialNode) {
                        applyMetadata(entry, (SpecialNode) container, true);
                    } else {
                        // Without SpecialNode data, a directory gets the fixed directory type with
                        // 0755 permissions.
                        entry.setMode(0040755);
                    }

                    archiveWriter.putArchiveEntry(entry);
                    archiveWriter.closeArchiveEntry();
                    break;
                // The bare compressors write no directory entry; only the children are visited.
                case GZIP:
                case BZIP2:
                case XZ:
                    break;
            }

            for (BaseNode child : children) {
                writeEntry(child);
            }
        } else {
            FileNode file = (FileNode) node;
            file.create(context);

            String fileEntryPath = node.getPath().subpath(rootId).toString();

            switch (format) {
                case ZIP:
                    ZipArchiveEntry entry = new ZipArchiveEntry(fileEntryPath);
                    // The size is declared on the entry before its bytes are copied.
                    entry.setSize(file.getSize());
                    archiveWriter.putArchiveEntry(entry);
                    copyContent(archiveWriter, file);
                    archiveWriter.closeArchiveEntry();
                    break;
                case TAR:
                case TAR_GZIP:
                case TAR_BZIP2:
                case TAR_XZ:
                    TarArchiveEntry tarAttrs = new TarArchiveEntry(fileEntryPath);

                    tarAttrs.setSize(file.getSize());
                    // Plain files without SpecialNode data keep the entry's default mode and
                    // owner.
                    if (file instanceof SpecialNode) {
                        applyMetadata(tarAttrs, (SpecialNode) file, false);
                    }

                    archiveWriter.putArchiveEntry(tarAttrs);
                    copyContent(archiveWriter, file);
                    archiveWriter.closeArchiveEntry();
                    break;
                case GZIP:
                case BZIP2:
                case XZ:
                    // Check to ensure we are not compressing multiple files into one
                    if (0 < entryCount) {
                        // entryCount includes every earlier entry, directories too, so only the
                        // first file can be compressed. A lone file succeeds; a directory holding
                        // one file raises the count to 2, and any further file then fails.
                        throw new IOException("Illegal attempt to compress multiple items without archive container.");
                    }
                    // Bytes go straight into the compressor, with no entry header.
                    copyContent(compressedStream, file);
                    break;
                default:
                    throw new IOException("Unsupported archive type: " + format);
            }
        }

        entryCount++;
    }

    /**
     * Copies group and owner names and ids only where present, treating a rank of -1 as unknown,
     * then sets the mode.
     */
    private static void applyMetadata(TarArchiveEntry tarAttrs, SpecialNode node, boolean isDirectory) {
        ArchiveEntryName egroup = node.getGroup();
        if (null != egroup) {
            if (null != egroup.label) {
                tarAttrs.setGroupName(egroup.label);
            }

            if (-1 != egroup.rank) {
                tarAttrs.setGroupId(egroup.rank);
            }
        }

        ArchiveEntryName owner = node.getOwner();
        if (null != owner) {
            if (null != owner.label) {
                tarAttrs.setUserName(owner.label);
            }

            if (-1 != owner.rank) {
                tarAttrs.setUserId(owner.rank);
            }
        }

        int mode;
        if (isDirectory) {
            mode = 0040755;
        } else {
            mode = 0100644;
        }

        // Take only the high-value bits for mode
        mode &= 0x3f000;

        // Only the file-type bits of the fixed value survive the mask. For a file, 0100644 masks
        // to 0100000, and a node mode of 0644 then gives 0100644; for a directory the mask leaves
        // 040000.
        int npMode = node.getMode() | mode;

        tarAttrs.setMode(npMode);
    }

    private void copyContent(OutputStream outputStream, FileNode node) throws IOException {
        // The finally block closes this input whether the copy ends, is cancelled or throws.
        InputStream inputStream = node.openInputStream2(context);

        try {
            // A cancellation check between chunks stops the copy and raises an
            // InterruptedIOException, so the job fails instead of completing with a truncated entry.
            while (!TaskThread.isCurrentCancelled()) {
                int amount = inputStream.read(buffer);
                if (-1 == amount) return;

                outputStream.write(buffer, 0, amount);

                // bytesWritten keeps growing across entries, so listeners see a total for the
                // archive rather than for the current file.
                bytesWritten += amount;

                // The listener is read once into a local, so each chunk works with a single value
                // even if the listener is replaced meanwhile.
                ProgressListener progressListener = listener;

                if (null == progressListener) {
                    continue;
                }

                // entryCount here is the number of entries finished before the current one.
                progressListener.onProgress(entryCount, bytesWritten);
            }
            throw new InterruptedIOException("Archive copy cancelled");
        } finally {
            inputStream.close();
        }
    }

    synchronized void write(BaseNode node) throws ArchiveException, CancelException, IOException {
        try {
            writeEntry(node);
        } catch (StackOverflowError e) {
            throw ArchiveException.depthLimit(e);
        }
    }

    void close() throws IOException {
        OutputStream closable;
        if (null != archiveWriter) {
            // finish writes the archive trailer; closing the archive stream then also closes the
            // compressor and output beneath it.
            archiveWriter.finish();
            closable = archiveWriter;
        } else {
            // The bare compressor formats close the compressor, which writes out its final block.
            closable = compressedStream;
        }

        if (null == closable) return;

        closable.close();
    }

    interface ProgressListener {
        void onProgress(int count, long size);
    }

    /**
     * May be left unset, in which case copyContent skips progress reports.
     */
    void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }
}
