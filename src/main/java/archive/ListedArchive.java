package archive;

import java.io.File;
import java.io.IOException;

import app.task.CancelException;
import app.task.TaskThread;
import app.error.ArchiveException;
import n5.k_2;
import n5.l_2;
import node.FileNode;

public class ListedArchive extends ArchiveEntryCatalog {
	public ListedArchive(FileNode fileNode) throws ArchiveException, CancelException {
		
		File archiveFile = ArchiveFiles.getLocalFile(fileNode);
		if(!archiveFile.exists()) {
			throw ArchiveException.notFound(null, archiveFile.getName());
		}

		// The reader is closed in the finally block even when reading fails. A close error is kept
		// and thrown only after the read has succeeded.
		l_2 r = null;
        IOException ioError = null;
        try {
        	r = new l_2(archiveFile);
            for(k_2 e: r.e()) {
                addEntry(e);
            }
        } catch(IOException e) {
            throw ArchiveException.readFailed(e, archiveFile.getName());
        } finally {
            if(r != null) {
                try {
                	r.close();
                } catch(IOException e) {
                    ioError = e;
                }
            }
        }
        if(ioError != null) {
        	throw ArchiveException.closeFailed(ioError, archiveFile.getName());
        }
		// Cancellation is checked only after the whole listing has been read.
		if(TaskThread.isCurrentCancelled()) {
			throw new CancelException();
		}
	}
}
