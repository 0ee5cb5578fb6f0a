/*
 * A regular file within a FileCatalog. Reading opens a FileInputStream. Writing goes through
 * openOutput, which returns a ScanningFileOutputStream on direct storage, or a document stream
 * wrapped in SizeCorrectingOutputStream when the catalog has a storageUri; both report the file to
 * MediaIndexer on close. knownSize caches the length: create fills it, invalidate clears it, and
 * it travels in the parcel after the superclass fields. refresh sets dirty, which makes the next
 * opened stream index without a rescan and is then cleared.
 */
package nextapp.fx.dirimpl.file;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;
import index.MediaIndexer;
import node.CatalogBackedNode;
import node.FileHandle;
import node.FileNode;
import node.FileSource;
import node.HandleProvider;
import node.NamedFile;
import node.Refreshable;
import node.UriProvider;
import node.WritableFileNode;
import app.scan.DocumentsUtils;
import app.scan.ProviderRegistry;
import app.mime.MediaTypeDetector;
import app.mime.MimeTypes;
import app.mime.PathLocks;
import app.task.CancelException;
import app.task.TaskThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileEntryCatalog extends AbstractFileEntry implements FileNode, WritableFileNode, CatalogBackedNode, FileSource, Refreshable, UriProvider, NamedFile, HandleProvider {

    /**
     * Parcel order is the superclass fields, then knownSize as a long, matching writeToParcel.
     */
    public static final Parcelable.Creator<FileEntryCatalog> CREATOR = new FileEntryCreator();

    private boolean dirty;
    /**
     * -1 means unknown; create fills it from the file length only while it is -1.
     */
    private long knownSize = -1;

    FileEntryCatalog(FileCatalog catalog, FilePath filePath, File file) {
        super(catalog, filePath, file);
    }

    public FileEntryCatalog(Parcel in) {
        super(in);
        knownSize = in.readLong();
    }

    /**
     * Not private, so SizeCorrectingOutputStream can extend it. As an inner class it needs an
     * enclosing FileEntryCatalog, whose file is the one reported.
     */
    class ScanningOutputStream extends FilterOutputStream {

        private boolean rescan;
        private final Context context;

        ScanningOutputStream(OutputStream out, Context context, boolean rescan) {
            super(out);
            this.context = context;
            this.rescan = rescan;
        }

        @Override
        public void close() throws IOException {
            // The wrapped stream is closed before the file is reported. rescan is then cleared, so
            // a repeated close reports the file again but without a rescan.
            super.close();
            MediaIndexer.add(context, file.getAbsolutePath(), false, rescan);
            rescan = false;
        }

        @Override // FilterOutputStream
        public void write(byte[] buffer) throws IOException {
            // Disable the inefficient implementation in the super; goes through write(byte[], int,
            // int) so that a subclass counting the bytes sees them.
            write(buffer, 0, buffer.length);
        }

        @Override // FilterOutputStream
        public void write(byte[] buffer, int offset, int count) throws IOException {
            // Disable the inefficient implementation in the super.
            out.write(buffer, offset, count);
        }
    }

    private class ScanningFileOutputStream extends FileOutputStream {

        private boolean rescan;
        private final Context context;

        private ScanningFileOutputStream(File file, Context context, boolean append, boolean rescan) throws FileNotFoundException {
            super(file, append);
            this.context = context;
            this.rescan = rescan;
        }

        @Override
        public void close() throws IOException {
            super.close();
            // Reports the file the same way ScanningOutputStream does, for streams that write
            // straight to the File.
            MediaIndexer.add(context, FileEntryCatalog.this.file.getAbsolutePath(), false, rescan);
            rescan = false;
        }
    }

    @Override
    public void delete(Context context, boolean sendEvents) throws ArchiveException, CancelException {
        // With a document URI set, deleteSafDocument runs instead of the parent's delete.
        if(catalog.storageUri != null) {
            deleteSafDocument(context);
        } else {
            super.delete(context, sendEvents);
        }
    }

    @Override
    public OutputStream openOutputStream(Context context, long offset) throws ArchiveException, CancelException {
        // Opens in non-append mode, so on direct storage the existing content is replaced.
        return openOutput(context, false);
    }

    @Override
    public OutputStream openRangeOutputStream(Context context, long expectedSize, long currentSize) throws ArchiveException, CancelException {
        // Appending is allowed only when the caller's size is unknown (negative) or matches the
        // file. For a 100-byte file, currentSize 100 appends, while currentSize 50 gives an append
        // cursor error.
        if(currentSize < 0 || (file.length() == currentSize)) {
            return openOutput(context, true);
        } else {
            throw ArchiveException.appendCursorError(null, file.getName());
        }
    }

    @Override
    public void refresh() {
        // Affects only the next openOutput call, which passes rescan as false and then clears the
        // flag.
        dirty = true;
    }

    @Override
    public ArchiveDescriptor getCatalogEntry(Context context) {
        String mimeType = getMimeType();
        if(mimeType == null) {
            // When the extension gives no type, detection falls back to the file itself.
            mimeType = MediaTypeDetector.detectFromFile(file);
        }
        return ProviderRegistry.lookupAdapter(this, mimeType, false);
    }

    @Override
    public FileHandle getFileHandle(Context context) {
        return new FileHandle.SimpleFileHandle(file);
    }

    @Override
    public InputStream openInputStream2(Context context) {
        try {
            // rethrowUnchecked lets the checked CancelException and ArchiveException leave a
            // method that declares none; callers receive them unchanged.
            if(TaskThread.isCurrentCancelled()) throw new CancelException();
            try {
                return new FileInputStream(file);
            } catch(FileNotFoundException e) {
                throw ArchiveException.readError(e, getName());
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    /**
     * Returns the media type string associated with the file extension.
     */
    @Override
    public String getMimeType() {
        // The last path element is the file name, so the type comes from its extension.
        Object rootObject = this.location.last();
        String path = String.valueOf(rootObject);
        return MimeTypes.getMimeType(path);
    }

    @Override
    public long getSize() {
        return knownSize;
    }

    void setSize(long size) {
        knownSize = size;
    }

    @Override
    public long getModified() {
        return getSize();
    }

    @Override
    public void invalidate() {
        knownSize = -1;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        super.writeToParcel(out, arg1);
        out.writeLong(knownSize);
    }

    @Override
    public void create(Context context) {
        if (knownSize == -1) {
            knownSize = file.length();
        }
    }

    /**
     * Opens an output stream for the current file which notifies the media store when closed.
     */
    private OutputStream openOutput(Context context, boolean append) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) throw new CancelException();
        String userPath = this.file.getAbsolutePath();
        try {
            // The path lock is held only while the stream is being opened; the finally block
            // releases it on every exit, including the returns.
            PathLocks.lock(userPath);
        } catch (PathLocks.PathLockException e) {
            throw ArchiveException.inUse(e, getName());
        }
        try {
            Context scanningContext = context;
            OutputStream out;
            if (this.catalog.storageUri == null) {
                try {
                    // rescan is the inverse of dirty, read before dirty is cleared.
                    ScanningFileOutputStream fileOut = new ScanningFileOutputStream(this.file, scanningContext, append, !dirty);
                    dirty = false;
                    return fileOut;
                } catch (FileNotFoundException e) {
                    // When the entry needs document access, a new write reports a
                    // secondary-storage access error and an append reports plain noAccess. Every
                    // other case also gets noAccess.
                    if(FileEntries.isEntryNotWritable(context, this)) {
                        if(append) {
                            throw ArchiveException.noAccess(e, getName());
                        } else {
                            throw ArchiveException.noAccessWriteSecondaryStorageSaf(e, getName());
                        }
                    }
                    throw ArchiveException.noAccess(e, getName());
                }
            } else {
                // SAF-based filesystem case
                if (this.file.exists()) {
                    Context storageContext = context;
                    Uri documentUri = DocumentsUtils.buildChildUri(storageContext, this.catalog.storageUri, getCatalogPath());
                    out = DocumentsUtils.openOutputStream(storageContext, documentUri, append);
                } else {
                    // The parent must be a directory node of this file system; a null parent is
                    // reported as an internal error.
                    FileDirectoryCatalog parentFile = (FileDirectoryCatalog) getParent();
                    if (parentFile == null) {
                        throw ArchiveException.internalError(null);
                    }

                    Uri parentDocumentUri = DocumentsUtils.buildChildUri(context, this.catalog.storageUri, parentFile.getCatalogPath());
                    out = DocumentsUtils.createFile(context, parentDocumentUri, getName(), getMimeType());
                }
                // The same context serves for scanning and for storage, and the wrapper counts
                // bytes so it can check the file size on close.
                OutputStream fileOut = new SizeCorrectingOutputStream(this, out, scanningContext, !dirty, scanningContext, catalog.storageUri);
                dirty = false;
                return fileOut;
            }
        } finally {
            PathLocks.unlock(userPath);
        }
    }

    /**
     * The cast is erased, so t is thrown as it is. T is inferred as an unchecked type at the call
     * site, which lets checked throwables pass without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }
}
