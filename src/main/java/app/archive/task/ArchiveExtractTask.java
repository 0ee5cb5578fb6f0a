/*
 * Extracts an archive into a folder, or a single compressed stream into one file, on a separate
 * worker thread. execute starts a TaskThread running runExtraction and waits for it. runExtraction
 * picks the zip, tar-family, 7z or plain-stream routine from the format, and any ErrorException it
 * stores is rethrown by execute on the calling thread. Each routine checks the worker's cancel
 * flag as it goes, skips entry names that would climb out of the target folder, and reports byte
 * progress plus the current entry name through the operation context. The task is Parcelable,
 * carrying the source, target, format ordinal and cancelled flag.
 */
package app.archive.task;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.error.ArchiveException;

import node.FileNode;
import node.SpecialNode;
import node.FileHandle;

import app.mime.PathUtils;

import app.scan.FilePathUtil;

import app.task.TaskThread;

import app.operation.Task;

import app.util2.ArchiveEntryName;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import app.core.DebugFlags;

import org.apache.commons.compress.archivers.ArchiveEntry;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import nextapp.fx.dirimpl.file.FileDirectoryCatalog;
import nextapp.fx.dirimpl.file.FileEntryCatalog;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import app.res.Strings;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;

import app.core3.ObjectUtils;

import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class ArchiveExtractTask implements Task {
    /**
     * Rebuilds a task from a Parcel through the private constructor, which reads fields in the
     * same order writeToParcel writes them.
     */
    public static final Parcelable.Creator<ArchiveExtractTask> CREATOR = new Parcelable.Creator<ArchiveExtractTask>() {
        @Override
        public ArchiveExtractTask createFromParcel(Parcel parcel) {
            return new ArchiveExtractTask(parcel);
        }

        @Override
        public ArchiveExtractTask[] newArray(int i) {
            return new ArchiveExtractTask[i];
        }
    };
    /**
     * Chooses the routine runExtraction calls; it is parceled as an enum ordinal, so reordering
     * the enum constants would change what a parceled task decodes to.
     */
    private final archive.ArchiveFormat archiveType;
    /**
     * Set by cancel and carried through the Parcel; the extraction loops test the worker thread's
     * cancel state, not this field.
     */
    private boolean cancelled;
    /**
     * Written on the worker thread by runExtraction and read by execute only after join returns.
     */
    private app.operation.ErrorException error;
    /**
     * The name of the entry being written; publishProgress passes it as the progress label.
     */
    private String entryName;
    private final FileNode source;
    /**
     * The tar and stream routines set this to the source file's size at their start, and rollback
     * sets it too; the zip and 7z routines only read it.
     */
    private long totalSize;
    /**
     * May be null, in which case both resolve methods fall back to the source file's parent.
     */
    private final node.ContainerNode targetParent;
    /**
     * Null until execute creates it; the zip, tar and 7z loops stop at once if it is null.
     */
    private TaskThread worker;

    @Override
    public long getStartTime() {
        // Returns the byte total held in totalSize, the same value getDuration returns.
        return this.totalSize;
    }

    /**
     * Sits directly on the raw source stream, below buffering and decompression, so bytesRead
     * counts compressed bytes taken from the file. The stream and tar routines report this count
     * as progress against totalSize. Because a 16384-byte buffer sits above it, the count can run
     * ahead of decompression by up to one buffer.
     */
    private class CountingInputStream extends FilterInputStream {
        private long bytesRead;

        private CountingInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public int read() throws IOException {
            int read = this.in.read();
            // The end-of-stream marker -1 is not a byte and is not counted.
            if (read != -1) {
                this.bytesRead++;
            }
            return read;
        }

        @Override
        public int read(byte[] bArr) throws IOException {
            // Routes through the three-argument read so every byte is counted in one place.
            return read(bArr, 0, bArr.length);
        }

        @Override
        public int read(byte[] bArr, int i, int i2) throws IOException {
            int read = this.in.read(bArr, i, i2);
            // A read can return 0 or -1; only a positive result adds to the count.
            if (read > 0) {
                this.bytesRead += read;
            }
            return read;
        }
    }

    @Override
    public long getEndTime() {
        return -1L;
    }

    @Override
    public boolean isSuccessful() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in writeToParcel order: the source, which must be non-null, then a target that may be
     * null, the format ordinal and the cancelled flag. The catalog classes' loaders are used to
     * unmarshal the node objects.
     */
    private ArchiveExtractTask(Parcel parcel) {
        this.cancelled = false;
        this.source = ObjectUtils.requireNonNullValue((FileNode) parcel.readParcelable(FileEntryCatalog.class.getClassLoader()));
        this.targetParent = (node.ContainerNode) parcel.readParcelable(FileDirectoryCatalog.class.getClassLoader());
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        this.archiveType = archive.ArchiveFormat.values()[parcel.readInt()];
        this.cancelled = parcel.readInt() != 0;
    }

    /**
     * Passing a null targetParent makes extraction resolve its output next to the source file.
     */
    public ArchiveExtractTask(FileNode fileNode, node.ContainerNode targetParent, archive.ArchiveFormat archiveFormat) {
        this.cancelled = false;
        this.source = fileNode;
        this.targetParent = targetParent;
        this.archiveType = archiveFormat;
    }

    @Override
    public long getDuration() {
        return this.totalSize;
    }

    /**
     * Copies a tar entry's permissions and owner names onto a node that supports them. Mode zero
     * is taken as absent and left alone. Masking with 511 (octal 777) keeps only the nine rwx
     * bits, dropping the file-type, setuid, setgid and sticky bits: a mode of octal 100644 becomes
     * 644, which is 420. The user name goes to canWrite and the group name to canRead, each with
     * an id of -1, and a null name is skipped.
     */
    private static void applyEntryMetadata(Context context, TarArchiveEntry tarEntryAttributes, SpecialNode specialNode) throws ArchiveException, app.task.CancelException {
        if (tarEntryAttributes.getMode() != 0) {
            specialNode.canPerform(context, tarEntryAttributes.getMode() & 511);
        }
        String userName = tarEntryAttributes.getUserName();
        String groupName = tarEntryAttributes.getGroupName();
        if (userName != null) {
            specialNode.canWrite(context, new ArchiveEntryName(-1, userName));
        }
        if (groupName != null) {
            specialNode.canRead(context, new ArchiveEntryName(-1, groupName));
        }
    }

    /**
     * With no explicit target, extraction goes into a sibling folder named after the
     * archive minus its compound extension. The name must be free, or notFound is thrown.
     */
    private node.ContainerNode resolveTargetParent(app.operation.OperationContext operationContext) throws ArchiveException, app.task.CancelException {
        node.ContainerNode containerNode = this.targetParent;
        if (containerNode != null) {
            return containerNode;
        }
        Context context = operationContext.getContext();
        FileNode fileNode = this.source;
        node.ContainerNode parent = fileNode.getParent();
        // A source with no parent has nowhere to place a sibling folder, so this is treated as an
        // internal error.
        if (parent == null) {
            throw ArchiveException.internalError(null);
        }
        String stripCompoundExtension = PathUtils.stripCompoundExtension(fileNode.getName());
        if (parent.isNameFree(context, stripCompoundExtension)) {
            return parent.getContainer(context, stripCompoundExtension, false);
        }
        throw ArchiveException.notFound(null, stripCompoundExtension);
    }

    /**
     * This is the single-stream counterpart: the output file's name must be free next to the
     * archive or in the target folder, named after the archive without its extension.
     */
    private FileNode resolveTargetFile(app.operation.OperationContext operationContext) throws ArchiveException, app.task.CancelException {
        Context context = operationContext.getContext();
        node.ContainerNode containerNode = this.targetParent;
        if (containerNode == null) {
            // With no explicit target, the output file goes beside the source archive.
            containerNode = this.source.getParent();
        }
        if (containerNode == null) {
            throw ArchiveException.internalError(null);
        }
        String stripCompoundExtension = PathUtils.stripCompoundExtension(this.source.getName());
        if (containerNode.isNameFree(context, stripCompoundExtension)) {
            return containerNode.getFile(context, stripCompoundExtension);
        }
        throw ArchiveException.notFound(null, stripCompoundExtension);
    }

    /**
     * Opens the archive as a ZipFile over a local file obtained from ArchiveFiles.getPreview and
     * walks its entries in enumeration order. Progress is counted in compressed bytes. closeError
     * records a failure closing an entry's streams; it ends the loop and is thrown only after the
     * ZipFile and handle have been cleaned up.
     */
    private void extractZipArchive(app.operation.OperationContext operationContext) throws app.operation.ErrorException {
        Context context = operationContext.getContext();
        byte[] bArr = new byte[4096];
        ZipFile zipArchiveFile = null;
        FileHandle fileHandle = null;
        Exception closeError = null;
        try {
            node.ContainerNode resolveTargetParent = resolveTargetParent(operationContext);
            fileHandle = archive.ArchiveFiles.getPreview(context, this.source);
            zipArchiveFile = new ZipFile(fileHandle.getFile());
            Enumeration<ZipArchiveEntry> entries = zipArchiveFile.getEntries();
            long progressBase = 0;
            while (true) {
                TaskThread taskThread = this.worker;
                // Stops when the worker is missing, is cancelled, or no entries remain.
                if (taskThread == null || taskThread.isCancelled() || !entries.hasMoreElements()) {
                    break;
                }
                ZipArchiveEntry nextZipEntry = entries.nextElement();
                // Entry names that climb above the target folder are logged and skipped, so
                // nothing is written outside it.
                if (!isContainedPath(nextZipEntry.getName())) {
                    Log.d("nextapp.fx", "Invalid entry name: " + nextZipEntry.getName());
                    continue;
                }
                if (nextZipEntry.isDirectory()) {
                    // A directory entry only creates or walks to that folder; no file is written.
                    FilePathUtil.navigateTo(context, resolveTargetParent, nextZipEntry.getName());
                    continue;
                }
                this.entryName = nextZipEntry.getName();
                FileNode resolvePath = FilePathUtil.resolvePath(context, resolveTargetParent, nextZipEntry.getName());
                long size = nextZipEntry.getSize();
                // Commons Compress reports -1 when an entry's size is unknown; such entries are
                // logged and skipped.
                if (size < 0) {
                    Log.d("nextapp.fx", "Invalid entry size: " + size);
                    continue;
                }
                OutputStream openOutputStream = null;
                InputStream openInputStream = null;
                try {
                    long compressedSize = nextZipEntry.getCompressedSize();
                    // Progress is reported in compressed bytes.
                    float ratio = (float) compressedSize / nextZipEntry.getSize();
                    openOutputStream = resolvePath.openOutputStream(context, size);
                    openInputStream = zipArchiveFile.getInputStream(nextZipEntry);
                    long entryBytes = 0;
                    while (true) {
                        int read = openInputStream.read(bArr);
                        if (read == -1) {
                            break;
                        }
                        openOutputStream.write(bArr, 0, read);
                        entryBytes += read;
                        // With a compressed size of 1000 and an uncompressed size of 4000, ratio
                        // is 0.25, so after 2048 bytes are written the reported value is
                        // progressBase + 512.
                        publishProgress(operationContext, (long) (entryBytes * ratio) + progressBase);
                    }
                    // Advancing by the compressed size makes the next entry's progress continue
                    // where this one's ends.
                    progressBase += compressedSize;
                } finally {
                    if (openOutputStream != null) {
                        try {
                            openOutputStream.close();
                        } catch (IOException e) {
                            closeError = e;
                        }
                    }
                    if (openInputStream != null) {
                        try {
                            openInputStream.close();
                        } catch (IOException e) {
                            closeError = e;
                        }
                    }
                }
                // After a close failure no further entries are extracted; the error is thrown once
                // cleanup below has run.
                if (closeError != null) {
                    break;
                }
            }
        } catch (app.task.CancelException unused) {
        } catch (IOException | RuntimeException | OutOfMemoryError | ArchiveException e) {
            // On failure the ZipFile and handle are cleaned up quietly, so the original exception
            // is the one wrapped and thrown.
            if (zipArchiveFile != null) {
                try {
                    zipArchiveFile.close();
                } catch (IOException unused2) {
                }
            }
            if (fileHandle != null) {
                try {
                    fileHandle.prepare();
                } catch (ArchiveException unused3) {
                }
            }
            throw new app.operation.ErrorException(e);
        } catch (Error e) {
            // Errors other than OutOfMemoryError get the same cleanup but are rethrown unwrapped.
            if (zipArchiveFile != null) {
                try {
                    zipArchiveFile.close();
                } catch (IOException unused2) {
                }
            }
            if (fileHandle != null) {
                try {
                    fileHandle.prepare();
                } catch (ArchiveException unused3) {
                }
            }
            throw e;
        }
        // Reached after normal completion or after a CancelException, which is swallowed so a
        // cancelled extraction still cleans up and ends without error.
        if (zipArchiveFile != null) {
            try {
                zipArchiveFile.close();
            } catch (IOException e) {
                closeError = e;
            }
        }
        // The handle's prepare step runs after the ZipFile is closed; its failure is reported only
        // if no close failed earlier.
        if (fileHandle != null) {
            try {
                fileHandle.prepare();
            } catch (ArchiveException e) {
                if (closeError == null) {
                    closeError = e;
                }
            }
        }
        if (closeError != null) {
            throw new app.operation.ErrorException(closeError);
        }
    }

    /**
     * Decompresses a single gzip, bzip2, lzma or xz stream into one output file. Data flows from
     * the source stream through the byte counter and a 16384-byte buffer into the decompressor.
     * Because totalSize is the source's size, the counted compressed bytes reach totalSize when
     * the whole file has been read.
     */
    private void extractCompressedStream(app.operation.OperationContext operationContext) throws app.operation.ErrorException {
        Context context = operationContext.getContext();
        this.totalSize = this.source.getSize();
        byte[] bArr = new byte[4096];
        InputStream inputStream = null;
        try {
            FileNode resolveTargetFile = resolveTargetFile(operationContext);
            inputStream = this.source.openInputStream2(context);
            CountingInputStream countingInputStream = new CountingInputStream(inputStream);
            // inputStream is reassigned to the outermost wrapper so that closing it also closes
            // the counter and the source stream beneath.
            inputStream = new BufferedInputStream(countingInputStream, 16384);
            InputStream decompressor;
            switch (this.archiveType) {
                case GZIP:
                    decompressor = new GzipCompressorInputStream(inputStream);
                    break;
                case BZIP2:
                    decompressor = new BZip2CompressorInputStream(inputStream);
                    break;
                case LZMA:
                    decompressor = new LZMACompressorInputStream(inputStream);
                    break;
                case XZ:
                    decompressor = new XZCompressorInputStream(inputStream);
                    break;
                default:
                    // Archive formats have their own routines; reaching this means the format does
                    // not fit this routine, and the IOException is wrapped as an ErrorException
                    // below.
                    throw new IOException("Unsupported archive type: " + this.archiveType);
            }
            // -1 is passed because the decompressed length is not known in advance.
            OutputStream outputStream = resolveTargetFile.openOutputStream(context, -1L);
            try {
                while (true) {
                    TaskThread taskThread = this.worker;
                    // Unlike the archive routines, a null worker does not stop this loop; only a
                    // cancelled worker does.
                    if (taskThread != null && taskThread.isCancelled()) {
                        break;
                    }
                    int read = decompressor.read(bArr);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(bArr, 0, read);
                    // Progress is in compressed bytes read so far; halfway through a 10 MB file it
                    // reports about 5 MB of the 10 MB total, whatever the output size.
                    publishProgress(operationContext, countingInputStream.bytesRead);
                }
            } finally {
                // The output is closed even if decompression fails; an IOException from close
                // reaches the catch below.
                outputStream.close();
            }
        } catch (app.task.CancelException unused) {
        } catch (IOException | RuntimeException | OutOfMemoryError | ArchiveException e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException unused2) {
                }
            }
            throw new app.operation.ErrorException(e);
        } catch (Error e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException unused2) {
                }
            }
            throw e;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new app.operation.ErrorException(e);
            }
        }
    }

    /**
     * Reads a plain tar, or a tar wrapped in bzip2, gzip, lzma or xz, as one sequential stream,
     * using the same counted and buffered input chain as the stream routine. Each entry's data
     * must be read before moving to the next. Directories and files get tar permissions and owners
     * when the node supports them.
     */
    private void extractTarArchive(app.operation.OperationContext operationContext) throws app.operation.ErrorException {
        Context context = operationContext.getContext();
        this.totalSize = this.source.getSize();
        InputStream inputStream = null;
        try {
            node.ContainerNode resolveTargetParent = resolveTargetParent(operationContext);
            inputStream = this.source.openInputStream2(context);
            CountingInputStream countingInputStream = new CountingInputStream(inputStream);
            InputStream bufferedInputStream = new BufferedInputStream(countingInputStream, 16384);
            TarArchiveInputStream tarInputStream;
            switch (this.archiveType) {
                case TAR_BZIP2:
                    // inputStream is reassigned to the decompressor so the final close covers the
                    // whole chain down to the source.
                    inputStream = new BZip2CompressorInputStream(bufferedInputStream);
                    tarInputStream = new TarArchiveInputStream(inputStream);
                    break;
                case TAR_GZIP:
                    inputStream = new GzipCompressorInputStream(bufferedInputStream);
                    tarInputStream = new TarArchiveInputStream(inputStream);
                    break;
                case TAR_LZMA:
                    inputStream = new LZMACompressorInputStream(bufferedInputStream);
                    tarInputStream = new TarArchiveInputStream(inputStream);
                    break;
                case TAR_XZ:
                    inputStream = new XZCompressorInputStream(bufferedInputStream);
                    tarInputStream = new TarArchiveInputStream(inputStream);
                    break;
                case TAR:
                    inputStream = bufferedInputStream;
                    // A plain tar has no decompressor, so the buffered stream is the outermost
                    // stream to close.
                    tarInputStream = new TarArchiveInputStream(bufferedInputStream);
                    break;
                default:
                    throw new IOException("Unsupported archive type: " + this.archiveType);
            }
            byte[] bArr = new byte[4096];
            while (true) {
                TaskThread taskThread = this.worker;
                // The worker is checked here for null, so the inner loop below can call it
                // directly.
                if (taskThread == null || taskThread.isCancelled()) {
                    break;
                }
                ArchiveEntry entry = tarInputStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (!isContainedPath(entry.getName())) {
                    Log.d("nextapp.fx", "Invalid entry name: " + entry.getName());
                    continue;
                }
                // Set before the directory check, so the label also changes when a directory entry
                // is met.
                this.entryName = entry.getName();
                if (entry.isDirectory()) {
                    node.ContainerNode navigateTo = FilePathUtil.navigateTo(context, resolveTargetParent, entry.getName());
                    // Directory permissions and owners are applied as soon as the folder is
                    // reached, before any of its files are written.
                    if ((navigateTo instanceof SpecialNode) && (entry instanceof TarArchiveEntry)) {
                        applyEntryMetadata(context, (TarArchiveEntry) entry, (SpecialNode) navigateTo);
                    }
                    continue;
                }
                FileNode resolvePath = FilePathUtil.resolvePath(context, resolveTargetParent, entry.getName());
                long size = entry.getSize();
                long entryBytes = 0;
                // The skipped entry's data is left unread; TarArchiveInputStream skips past it on
                // the next getNextEntry call.
                if (size < 0) {
                    Log.d("nextapp.fx", "Invalid entry size: " + size);
                    continue;
                }
                OutputStream openOutputStream = resolvePath.openOutputStream(context, size);
                try {
                    while (!this.worker.isCancelled()) {
                        // Never asks for more than the entry's remaining bytes. For a size of
                        // 10000 the reads request 4096, 4096 and 1808; then min is 0 and the loop
                        // ends. A negative min would mean more bytes were taken than the header
                        // declared.
                        int min = (int) Math.min(4096, size - entryBytes);
                        if (min == 0) {
                            break;
                        }
                        if (min < 0) {
                            throw new IOException("Archive data overread.");
                        }
                        int read = tarInputStream.read(bArr, 0, min);
                        // A stream that ends early leaves a short file and moves on to the next
                        // entry without raising an error.
                        if (read == -1) {
                            break;
                        }
                        entryBytes += read;
                        openOutputStream.write(bArr, 0, read);
                        publishProgress(operationContext, countingInputStream.bytesRead);
                    }
                } finally {
                    openOutputStream.close();
                }
                // Metadata is applied only after the output stream is closed.
                if ((resolvePath instanceof SpecialNode) && (entry instanceof TarArchiveEntry)) {
                    applyEntryMetadata(context, (TarArchiveEntry) entry, (SpecialNode) resolvePath);
                }
            }
        } catch (app.task.CancelException unused) {
        } catch (RuntimeException | OutOfMemoryError | ArchiveException | IOException e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException unused2) {
                }
            }
            throw new app.operation.ErrorException(e);
        } catch (Error e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException unused2) {
                }
            }
            throw e;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new app.operation.ErrorException(e);
            }
        }
    }

    /**
     * The uncompressed size of all entries of the archive.
     */
    private static long getTotalSize(SevenZFile sevenZipFile) {
        long total = 0;
        for (SevenZArchiveEntry entry : sevenZipFile.getEntries()) {
            total += entry.getSize();
        }
        return total;
    }

    /**
     * Extracts a 7z archive through a SevenZFile over a local copy from ArchiveFiles.getLocalFile.
     * Entries are visited in order, and read returns only the current entry's data. totalSize is
     * not assigned here; it keeps whatever value rollback or an earlier run gave it, and is 0 on a
     * task where neither ran.
     */
    private void extractSevenZipArchive(app.operation.OperationContext operationContext) throws app.operation.ErrorException {
        Context context = operationContext.getContext();
        byte[] bArr = new byte[4096];
        SevenZFile sevenZipFile = null;
        try {
            node.ContainerNode resolveTargetParent = resolveTargetParent(operationContext);
            sevenZipFile = new SevenZFile(archive.ArchiveFiles.getLocalFile(this.source));
            long uncompressedSize = getTotalSize(sevenZipFile);
            // An archive whose entries total under one byte falls back to totalSize, so the
            // division below does not use zero from the entry sizes.
            if (uncompressedSize < 1) {
                uncompressedSize = this.totalSize;
            }
            // Progress is reported relative to the archive file size.
            float ratio = ((float) this.totalSize) / ((float) uncompressedSize);
            long progressBase = 0;
            for (SevenZArchiveEntry entry = sevenZipFile.getNextEntry(); entry != null; entry = sevenZipFile.getNextEntry()) {
                TaskThread taskThread = this.worker;
                if (taskThread == null || taskThread.isCancelled()) {
                    break;
                } else if (!isContainedPath(entry.getName())) {
                    Log.d("nextapp.fx", "Invalid entry name: " + entry.getName());
                } else if (entry.isDirectory()) {
                    FilePathUtil.navigateTo(context, resolveTargetParent, entry.getName());
                } else {
                    this.entryName = entry.getName();
                    FileNode resolvePath = FilePathUtil.resolvePath(context, resolveTargetParent, entry.getName());
                    long size = entry.getSize();
                    if (size >= 0) {
                        OutputStream openOutputStream = null;
                        try {
                            // With totalSize 1000 and uncompressed total 4000, ratio is 0.25, so a
                            // 2000-byte entry advances progressBase by 500.
                            long size2 = (long) (entry.getSize() * ratio);
                            openOutputStream = resolvePath.openOutputStream(context, size);
                            long entryBytes = 0;
                            while (true) {
                                // Returns -1 at the end of the current entry, not at the end of
                                // the archive.
                                int read = sevenZipFile.read(bArr);
                                if (read == -1) {
                                    break;
                                }
                                openOutputStream.write(bArr, 0, read);
                                entryBytes += read;
                                publishProgress(operationContext, (long) (entryBytes * ratio) + progressBase);
                            }
                            progressBase += size2;
                        } finally {
                            if (openOutputStream != null) {
                                openOutputStream.close();
                            }
                        }
                    } else {
                        Log.d("nextapp.fx", "Invalid entry size: " + size);
                    }
                }
            }
        } catch (app.task.CancelException unused) {
        } catch (IOException | RuntimeException | OutOfMemoryError | ArchiveException e) {
            if (sevenZipFile != null) {
                try {
                    sevenZipFile.close();
                } catch (IOException unused2) {
                }
            }
            throw new app.operation.ErrorException(e);
        } catch (Error e) {
            if (sevenZipFile != null) {
                try {
                    sevenZipFile.close();
                } catch (IOException unused2) {
                }
            }
            throw e;
        }
        if (sevenZipFile != null) {
            try {
                sevenZipFile.close();
            } catch (IOException e) {
                throw new app.operation.ErrorException(e);
            }
        }
    }

    @Override
    public void execute(app.operation.OperationContext operationContext) {
        Context context = operationContext.getContext();
        // The worker runs runExtraction with the same operation context.
        TaskThread taskThread = new TaskThread(getClass(), context.getString(Strings.extractThread), () -> runExtraction(operationContext, context));
        // worker is assigned before start, so runExtraction and the loops already see it when they
        // first read it.
        this.worker = taskThread;
        taskThread.start();
        try {
            // execute blocks until extraction ends; an interrupt ends the wait early and the
            // method goes on to check error.
            this.worker.join();
        } catch (InterruptedException unused) {
        }
        app.operation.ErrorException errorException = this.error;
        if (errorException != null) {
            // Rethrows the stored checked ErrorException unwrapped, even though execute declares
            // no checked exceptions.
            throw throwUnchecked(errorException);
        }
    }

    /**
     * Skips all work if the worker was cancelled before it ran. Once a routine returns, whether
     * finished or cancelled, it reports final progress with totalSize in both value slots and the
     * completion label. A format value that matches no case extracts nothing but is still reported
     * as complete.
     */
    private void runExtraction(app.operation.OperationContext operationContext, Context context) {
        TaskThread taskThread = this.worker;
        if (taskThread == null || !taskThread.isCancelled()) {
            try {
                switch (this.archiveType) {
                    case GZIP:
                    case BZIP2:
                    case LZMA:
                    case XZ:
                        extractCompressedStream(operationContext);
                        break;
                    case TAR:
                    case TAR_GZIP:
                    case TAR_BZIP2:
                    case TAR_LZMA:
                    case TAR_XZ:
                        extractTarArchive(operationContext);
                        break;
                    case SEVENZIP:
                        extractSevenZipArchive(operationContext);
                        break;
                    case ZIP:
                        extractZipArchive(operationContext);
                        break;
                }
                long j = this.totalSize;
                // For zip and 7z, totalSize is whatever value it held before this run, since those
                // routines do not set it.
                operationContext.onProgress(this, j, -1, j, context.getString(Strings.extractComplete));
                DebugFlags.afterOperation();
            } catch (app.operation.ErrorException e) {
                // Stored for execute to rethrow on the calling thread after join.
                this.error = e;
            }
        }
    }

    @Override
    public void cancel() {
        // Before execute creates the worker, only this parceled flag changes; the extraction loops
        // never read it.
        this.cancelled = true;
        // The worker is read and cancelled while holding this task's lock.
        synchronized(this) {
            TaskThread taskThread = this.worker;
            if (taskThread != null) {
                taskThread.cancel();
            }
        }
    }

    @Override
    public void rollback(app.operation.OperationContext operationContext) {
        // Sets totalSize to the source file's size; no extracted files are touched.
        this.totalSize = this.source.getSize();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match the order the Parcel constructor reads.
        parcel.writeParcelable(this.source, i);
        parcel.writeParcelable(this.targetParent, i);
        parcel.writeInt(this.archiveType.ordinal());
        parcel.writeInt(this.cancelled ? 1 : 0);
    }

    private void publishProgress(app.operation.OperationContext operationContext, long j) {
        // Passes the same byte count in both value slots, with -1 between them, and the current
        // entry name as the label.
        operationContext.onProgress(this, j, -1L, j, this.entryName);
    }

    // Returns false if the relative entry path climbs above the folder it is extracted into.
    private static boolean isContainedPath(String name) {
        if (name == null) {
            return false;
        }
        int depth = 0;
        // Splits on both slash and backslash. Empty and "." segments are ignored, so "./a//b"
        // reaches depth 2. "a/../b" goes 1, 0, 1 and passes, while "a/../../x" drops to -1 on the
        // second ".." and fails. A leading slash only adds an empty first segment, which is
        // ignored.
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // Because of erasure the cast checks nothing at run time, so the checked exception passes
        // through unchanged. The RuntimeException return type lets callers write "throw
        // throwUnchecked(e)" to satisfy the compiler.
        throw (T) thrown;
    }
}
