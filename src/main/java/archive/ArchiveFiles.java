/*
 * Moves file data between nodes and the app's archive cache directory. extractToCache copies a
 * node's stream into a new file named by createCacheFile. copyFromCache streams a cache file out
 * to a destination node and deletes the cache file afterwards. getLocalFile and getPreview give
 * direct access instead, when the node type allows it. Both copies use a 4096-byte buffer and
 * raise close failures only when the copy loop itself finished.
 */
package archive;

import android.content.Context;

import app.mime.CacheDirs;
import app.error.ArchiveException;
import node.FileHandle;
import node.FileNode;
import node.HandleProvider;
import node.Titled;
import app.task.CancelException;
import app.task.TaskThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ArchiveFiles {
    /**
     * Any exception thrown while opening or copying becomes a read error, not only I/O errors. If
     * both streams fail to close, the output stream's exception is the one reported.
     */
    public static File extractToCache(Context context, FileNode source) throws ArchiveException {
        File cacheFile = createCacheFile(context);
        InputStream in = null;
        FileOutputStream out = null;
        boolean complete = false;
        try {
            in = source.openInputStream2(context);
            byte[] transferBuffer = new byte[4096];
            out = new FileOutputStream(cacheFile);
            int read;
            while ((read = in.read(transferBuffer)) != -1) {
                out.write(transferBuffer, 0, read);
            }
            complete = true;
        } catch (Exception e) {
            throw ArchiveException.readError(e, null);
        } finally {
            IOException cex = null;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    cex = e;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    cex = e;
                }
            }
            // Close failures are only reported when the copy itself succeeded.
            if (complete && cex != null) {
                throw ArchiveException.readError(cex, null);
            }
        }
        return cacheFile;
    }

    /**
     * Treats the title of a Titled node as a filesystem path. A node that is not Titled, or whose
     * file is missing or unreadable, gives the same notFound error with the node's name.
     */
    public static File getLocalFile(FileNode source) throws ArchiveException {
        if (!(source instanceof Titled)) {
            throw ArchiveException.notFound(null, source.getName());
        }

        String path = ((Titled) source).getTitle();

        File localFile = new File(path);
        if (!localFile.exists()) {
            throw ArchiveException.notFound(null, source.getName());
        }

        if (!localFile.canRead()) {
            throw ArchiveException.notFound(null, source.getName());
        }

        return localFile;
    }

    /**
     * Node types that are not HandleProviders get notImplemented.
     */
    public static FileHandle getPreview(Context context, FileNode source) throws ArchiveException {
        if (!(source instanceof HandleProvider)) {
            throw ArchiveException.notImplemented(null);
        }

        FileHandle localFile = ((HandleProvider) source).getFileHandle(context);
        return localFile;
    }

    /**
     * Only builds the name; the file itself comes into being when a stream first writes to it. The
     * name is the current time in hex, an underscore, then a random UUID, so 255 ms gives "ff_"
     * followed by the UUID.
     */
    public static File createCacheFile(Context context) throws ArchiveException {
        File cacheDir;
        try {
            cacheDir = CacheDirs.getAppCacheDir(context, "Archive", true);
        } catch (IOException e) {
            throw ArchiveException.readError(e, null);
        }

        StringBuilder name = new StringBuilder();
        name.append(Long.toString(System.currentTimeMillis(), 16));
        name.append('_');
        name.append(UUID.randomUUID().toString());
        File cacheFile = new File(cacheDir, name.toString());
        return cacheFile;
    }

    /**
     * The cache file is deleted in the finally block whatever the outcome, so a caller cannot
     * retry from it once this returns or throws. The destination is opened with the cache file's
     * length as the expected size.
     */
    public static void copyFromCache(Context context, File cacheFile, FileNode destination) throws ArchiveException, CancelException {
        InputStream in = null;
        OutputStream out = null;
        ArchiveException cex = null;
        boolean complete = false;
        try {
            in = new FileInputStream(cacheFile);
            out = destination.openOutputStream(context, cacheFile.length());

            byte[] buffer = new byte[4096];
            while (true) {
                // On cancellation the copy stops early and is reported as cancelled.
                if (TaskThread.isCurrentCancelled()) {
                    throw new CancelException();
                }

                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }

                out.write(buffer, 0, read);
            }
            complete = true;
        } catch (IOException e) {
            throw ArchiveException.writeError(e, destination.getName());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    cex = ArchiveException.writeError(e, destination.getName());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    cex = ArchiveException.writeError(e, destination.getName());
                }
            }
            cacheFile.delete();
            // Close failures are only reported when the copy itself succeeded.
            if (complete && cex != null) {
                throw cex;
            }
        }
    }
}
