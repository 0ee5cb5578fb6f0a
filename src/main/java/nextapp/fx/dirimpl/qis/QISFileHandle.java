/*
 * Exposes a QISFile's document as a java.io.File by opening a ParcelFileDescriptor through the
 * ContentResolver and wrapping it in a ProcFdHandle, whose getProcFile supplies the path. The
 * descriptor is opened in the constructor, read-only or read-write according to the write flag,
 * and prepare closes the wrapped handle.
 */
package nextapp.fx.dirimpl.qis;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.error.ArchiveException;

import app.mime.ProcFdHandle;

import node.FileHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class QISFileHandle implements FileHandle {

    private final ProcFdHandle handle;

    QISFileHandle(Context context, QISFile file, boolean write) throws ArchiveException {
        Uri documentUri = file.getDocumentUri();
        if (documentUri == null) {
            throw ArchiveException.internalError(null);
        }
        ParcelFileDescriptor pfd;
        try {
            // "rw" is requested when write is set and "r" otherwise; a missing document becomes
            // notFound.
            pfd = context.getContentResolver().openFileDescriptor(documentUri, write ? "rw" : "r");
        } catch (FileNotFoundException e) {
            throw ArchiveException.notFound(e, file.getName());
        }

        if (pfd == null) {
            throw ArchiveException.internalError(null);
        }
        handle = new ProcFdHandle(pfd);
    }

    @Override
    public File getFile() {
        return handle.getProcFile();
    }

    @Override
    public void prepare() throws ArchiveException {
        try {
            handle.close();
        } catch (IOException e) {
            throw ArchiveException.readError(e, null);
        }
    }
}
