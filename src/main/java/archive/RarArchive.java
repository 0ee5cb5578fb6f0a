/*
 * Reads a RAR archive's headers into a catalog of RarEntry values and streams a chosen entry's
 * bytes on demand. The constructor keeps the reader open for later extraction, so dispose must be
 * called to release it; on a failed construction it closes the reader itself. openStream starts a
 * background thread that extracts into a pipe while the caller reads the other end. Any error on
 * that thread is kept in a shared holder and raised only when the caller closes the stream.
 */
package archive;

import android.util.Log;

import app.core.DebugFlags;
import app.core3.ValueHolder;
import app.task.CancelException;
import app.task.TaskThread;
import com.github.junrar.rarfile.FileHeader;
import app.error.ArchiveException;
import app.error.FilePath;
import nextapp.xf.connection.Disposable;
import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.volume.FileVolumeManager;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class RarArchive extends EntryCatalog<RarEntry> implements Disposable {
    private final Archive rarReader;
    /**
     * True when the archive itself is flagged encrypted or any single file header is, so one
     * encrypted member marks the whole archive.
     */
    public final boolean hasEncryption;

    public RarArchive(File localFile) throws ArchiveException, CancelException {
        Archive reader = null;
        // Stays false until every header is read, and the finally block uses it to close the
        // reader on each failed path, including cancellation.
        boolean opened = false;
        try {
            reader = new Archive(new FileVolumeManager(localFile), null, null);
            rarReader = reader;
            boolean e = rarReader.isEncrypted();
            FileHeader h = rarReader.nextFileHeader();
            while (h != null) {
                if (h.isEncrypted()) {
                    e = true; // encryption
                }
                add(RarEntry.fromHeader(h));
                h = rarReader.nextFileHeader();
	            // Checked after each header is added, so a long listing can stop partway.
	            if(TaskThread.isCurrentCancelled()) {
		            throw new CancelException();
	            }
            }
            hasEncryption = e;
            opened = true;
        } catch(RarException | IOException e) {
            throw ArchiveException.readError(e, localFile.getName());
        } catch(RuntimeException e) {
	        if(DebugFlags.enabled) {
		        Log.d("nextapp.fx", "RAR API Failure.", e);
	        }
	        throw ArchiveException.readError(e, localFile.getName());
        } finally {
            if(!opened && reader != null) {
                try {
                    reader.close();
                } catch(IOException | RuntimeException ex) {
                    Log.d("nextapp.fx", "RAR API Failure.", ex);
                }
            }
        }
    }

    /**
     * Trims surrounding whitespace and turns backslash separators into forward slashes, so "
     * docs\a.txt " becomes "docs/a.txt". A null path is returned as null.
     */
    public static String normalizePath(String path) {
        if(path == null) {
            return null;
        }
        return path.trim().replace('\\', '/');
    }
    
    /**
     * Runs on the writer thread that openStream starts. The first error is kept in holder, and a
     * later failure to close the pipe is stored only if nothing was recorded before. The pipe is
     * always closed, which lets the reading side reach end of stream instead of waiting.
     */
    private void extractTo(FileHeader header, final PipedOutputStream pipedOutputStream, ValueHolder<Throwable> holder) {
        try {
            rarReader.extractFile(header, pipedOutputStream);
        } catch(RarException | RuntimeException | OutOfMemoryError e) {
            holder.setValue(e);
        } finally {
            try {
                pipedOutputStream.close();
            } catch(IOException e) {
                if(holder.getValue() == null) {
                    holder.setValue(e);
                }
                Log.d("nextapp.fx", "RAR API Failure.", e);
            }
        }
    }

    @Override
    public void dispose() throws ArchiveException {
        try {
            rarReader.close();
        } catch(IOException | RuntimeException | OutOfMemoryError e) {
	        if(DebugFlags.enabled) {
		        Log.d("nextapp.fx", "RAR API Failure.", e);
	        }
	        throw ArchiveException.internalError(e);
        }
    }

    @Override
    protected RarEntry createEntry(FilePath path) {
        return RarEntry.fromPath(path);
    }

    public InputStream openStream(RarEntry entry) throws ArchiveException {
        final FileHeader h = entry.getHeader();
        if(h == null) {
            throw ArchiveException.notImplemented(null);
        }
        
        // The default pipe buffer is used, so the writer thread blocks whenever the reader falls a
        // full buffer behind.
        final PipedInputStream pipedInputStream = new PipedInputStream();
        final PipedOutputStream pipedOutputStream = new PipedOutputStream();
        final ValueHolder<Throwable> holder = new ValueHolder<>();

        // The thread is created here but started only after the pipes connect, so a failed connect
        // leaves no writer running.
        Thread t = new Thread(() -> extractTo(h, pipedOutputStream, holder));
        
        try {
            pipedInputStream.connect(pipedOutputStream);
        } catch(IOException e) {
            try {
                pipedInputStream.close();
            } catch(IOException e2) {
                Log.w("nextapp.fx", "RAR API Failure.", e);
            }
            throw ArchiveException.internalError(e);
        }

        t.start();
        
        // Reads pass straight through to the pipe. An extraction failure partway through an entry
        // looks to the caller like an early end of data and is raised only from close.
        return new FilterInputStream(pipedInputStream) {
            @Override
            public void close() throws IOException {
                IOException streamException = null;
                try {
                    super.close();
                } catch(IOException e) {
                    streamException = e;
                }

                // An extraction failure on the writer thread takes precedence.
                Throwable threadException = holder.getValue();
                if(threadException != null) {
                    // Only the thread error's text is carried over, not the original exception as
                    // a cause.
                    throw new IOException(threadException.toString());
                }
                
                if(streamException != null) {
                    throw streamException;
                }
            }
        };
    }
}
