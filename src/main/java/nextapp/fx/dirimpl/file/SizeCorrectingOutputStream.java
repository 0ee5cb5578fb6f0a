/*
 * Wraps a document output stream for an entry on document-backed storage and counts the bytes
 * written. After the stream closes and the file is reported, it compares that count with
 * java.io.File's length. On a mismatch it reads the document's size and renames the document to
 * its own name, renaming once more if the first rename returned a different URI, then logs the
 * figures.
 */
package nextapp.fx.dirimpl.file;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.error.ArchiveException;
import app.core3.ObjectUtils;
import app.scan.DocumentsUtils;

import java.io.IOException;
import java.io.OutputStream;

class SizeCorrectingOutputStream extends FileEntryCatalog.ScanningOutputStream {
    /**
     * Counts bytes from both write methods. The parent's write(byte[]) goes through the ranged
     * write, so each byte is counted once.
     */
    private int bytesWritten = 0;
    final FileEntryCatalog entry;
    final Context storageContext;
    final Uri storageUri;
    SizeCorrectingOutputStream(FileEntryCatalog entry, OutputStream out, Context scanningContext, boolean scan, final Context storageContext, final Uri storageUri) {
        // A qualified superclass constructor call is needed: ScanningOutputStream is an inner
        // class and takes entry as its enclosing instance.
        entry.super(out, scanningContext, scan);
        this.entry = entry;
        this.storageContext = storageContext;
        this.storageUri = storageUri;
    }

    @Override
    public void close() throws IOException {
        super.close();
        long expectedSize = bytesWritten;
        long actualSize = entry.file.length();
        // For example, 4096 bytes written while File reports 0 runs the rename steps, and equal
        // values skip them. An ArchiveException from these calls is logged and not rethrown.
        if(actualSize != expectedSize) {
            try {
                Uri documentUri = DocumentsUtils.buildChildUri(storageContext, storageUri, entry.getCatalogPath());
                long documentSize = DocumentsUtils.getDocumentSize(storageContext, documentUri);

                String name = entry.getName();
                Uri newUri = DocumentsUtils.renameDocument(storageContext, documentUri, name);
                long newFileSize = entry.file.length();
                if(!ObjectUtils.objectsEqual(documentUri, newUri)) {
                    DocumentsUtils.renameDocument(storageContext, newUri, name);
                }

                Log.d("example.files", "Inaccurate file size being reported for \"" + entry.file.getAbsolutePath() + "\", expected: " + expectedSize + ", file size: " + entry.file.length() + ", storage size: " + documentSize + ".  This is a known Android bug.  File transfer was completed successfully, Storage Access Framework reports correct size value, java.io.File does not.  Invoked workaround.");
            } catch (ArchiveException e) {
                Log.d("example.files", "Unable to fetch storage size: " + entry.file.getAbsolutePath());
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
        bytesWritten += 1;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        bytesWritten += len;
    }
}
