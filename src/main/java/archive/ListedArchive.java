/*
 * Lists the entries of a 7z archive that the file node resolves to on local storage, and passes
 * each entry to the inherited addEntry so the catalog is full before the constructor returns. The
 * reader is opened, drained and closed inside the constructor, so no file handle outlives it.
 * Failures while reading become read errors, and a failure only at close becomes a write error. A
 * cancelled task is reported after listing finishes.
 */
package archive;

import java.io.File;
import java.io.IOException;

import app.task.CancelException;
import app.task.TaskThread;
import app.error.ArchiveException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import node.FileNode;

public class ListedArchive extends ArchiveEntryCatalog {
	public ListedArchive(FileNode fileNode) throws ArchiveException, CancelException {
		
		File archiveFile = ArchiveFiles.getLocalFile(fileNode);
		// A missing local file is rejected before any reader is created, so nothing needs closing
		// on this path.
		if(!archiveFile.exists()) {
			throw ArchiveException.notFound(null, archiveFile.getName());
		}

		SevenZFile r = null;
        IOException ioError = null;
        try {
        	r = new SevenZFile(archiveFile);
            for(SevenZArchiveEntry e: r.getEntries()) {
                addEntry(e);
            }
        } catch(IOException e) {
            throw ArchiveException.readError(e, archiveFile.getName());
        } finally {
            if(r != null) {
                try {
                	r.close();
                } catch(IOException e) {
                    // The close failure is only stored here. It is thrown below only when listing
                    // succeeded, because a read error already leaving the try block takes over.
                    ioError = e;
                }
            }
        }
        if(ioError != null) {
        	throw ArchiveException.writeError(ioError, archiveFile.getName());
        }
		// Cancellation is checked once, after every entry is added and the file is closed, so a
		// cancelled task still pays for the full listing.
		if(TaskThread.isCurrentCancelled()) {
			throw new CancelException();
		}
	}
}
