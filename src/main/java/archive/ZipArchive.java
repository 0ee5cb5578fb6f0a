/*
 * Opens a zip archive through a local file handle obtained for the node and lists its entries into
 * the inherited catalog. The ZipFile stays open after construction until dispose closes it and
 * then calls prepare on the handle. A cancelled task stops the listing, closes the zip and throws.
 */
package archive;

import android.content.Context;

import app.task.CancelException;
import app.task.TaskThread;
import app.error.ArchiveException;
import node.FileHandle;
import node.FileNode;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import nextapp.xf.connection.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

public class ZipArchive extends ArchiveEntryCatalog implements Disposable {
    private final FileHandle resource;
    private final ZipFile zipFile;

    public ZipArchive(Context context, FileNode fileNode) throws ArchiveException, CancelException {
        this.resource = ArchiveFiles.getPreview(context, fileNode);
        File f = this.resource.getFile();

        try {
            this.zipFile = new ZipFile(f);
        } catch(IOException | RuntimeException e) {
	        throw ArchiveException.readError(e, f.getName());
        }

        Enumeration<ZipArchiveEntry> e = this.zipFile.getEntries();
        while (e.hasMoreElements()) {
            // Stops adding entries as soon as cancellation is seen; the check below then turns it
            // into a CancelException.
            if (TaskThread.isCurrentCancelled()){
                break;
            }
            addEntry((ZipArchiveEntry) e.nextElement());
        }
	    // Also fires if cancellation arrives just after the last entry, so a fully listed archive
	    // can still be discarded.
	    if(TaskThread.isCurrentCancelled()){
		    // Closed here because the constructor throws, and no caller ever gets the object to
		    // dispose.
		    ZipFile.closeQuietly(this.zipFile);
		    throw new CancelException();
	    }
    }

    @Override
    public void dispose() throws ArchiveException {
        try {
            this.zipFile.close();
        } catch(IOException e) {
            throw ArchiveException.internalError(e);
        } finally {
            // prepare runs whether or not the close succeeded, and its ArchiveException is
            // dropped, so only a close failure reaches the caller.
            try{
                this.resource.prepare();
            } catch(ArchiveException e) { }
        }
    }
}
