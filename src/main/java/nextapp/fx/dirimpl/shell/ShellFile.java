/*
 * Represents a non-directory entry, such as a regular file, link or device node, that is reached
 * through a root shell session; ShellNode.createNode builds one when the loaded stat is not
 * partial. Reads and writes go to ShellStreams with the absolute shell path from getTitle.
 * Deletion borrows a ShellConnection from SessionManager, runs a remove command and releases the
 * connection in a finally block, converting any ShellException through
 * ShellNode.translateException. The MIME type is taken from the file name first, then from the
 * stat's file type, then from its execute bits.
 */
package nextapp.fx.dirimpl.shell;

import access.check.AccessCache;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;
import app.error.ServiceManager;

import app.device.FileCommands;
import app.device.FileEntry;
import app.device.ShellException;

import app.mime.MimeTypes;
import app.mime.StorageStats;

import node.BaseNode;
import node.CatalogBackedNode;
import node.FileNode;
import node.FileSource;
import node.NamedFile;

import app.scan.ProviderRegistry;

import app.task.CancelException;
import app.task.TaskThread;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import nextapp.xf.connection.SessionManager;

public class ShellFile extends ShellNode implements FileNode, CatalogBackedNode, FileSource, NamedFile {
    /**
     * Rebuilds nodes through the private Parcel constructor, which reads catalog, path and stat in
     * the order ShellNode.writeToParcel writes them.
     */
    public static final Parcelable.Creator<ShellFile> CREATOR = new Parcelable.Creator<ShellFile>() {
        @Override
        public ShellFile createFromParcel(Parcel source) {
            return new ShellFile(source);
        }

        @Override
        public ShellFile[] newArray(int size) {
            return new ShellFile[size];
        }
    };
    private ShellFile(Parcel in) {
        super(in);
    }

    /**
     * stat may be null, as resolveNode passes; the stat-based getters then fall back to 0, -1 or
     * null.
     */
    ShellFile(FilePath path, FileEntry stat) {
        super(path, stat);
    }

    @Override
    public ArchiveDescriptor getCatalogEntry(Context context) {
        // The flag is true when the absolute path cannot be read through java.io.File with the
        // app's own permissions rather than the shell's.
        boolean external = !new File(getTitle()).canRead();
        return ProviderRegistry.lookupAdapter(this, getMimeType(), external);
    }

    @Override
    public BaseNode resolveNode(Context context) throws ArchiveException, CancelException {
        // resolvePath returns the readlink result, cached on this node; when it matches the
        // current path no new node is needed.
        String resolved = resolvePath(context);
        if (getTitle().equals(resolved)) {
            return this;
        }
        FilePath resolvedPath = new FilePath(catalog.getPath(), resolved);
        // The new node carries no stat, so its attributes stay unknown until create loads them.
        return new ShellFile(resolvedPath, null);
    }

    @Override
    public OutputStream openOutputStream(Context context, long size) throws ArchiveException, CancelException {
        ServiceManager.getWorkerThread();
        AccessCache.ensureAccess(context, 0);

        return ShellStreams.openOutput(context, getTitle());
    }

    @Override
    protected void deleteSelf(Context context, boolean sendEvents) throws ArchiveException, CancelException {
        // The cancellation check runs before any shell session is taken, so a cancelled task
        // starts no shell work.
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        AccessCache.ensureAccess(context, 0);

        ShellConnection session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            FileCommands.remove(session.getSession2(), getTitle());
        } catch (ShellException e) {
            Log.d("nextapp.fx", "Error deleting file: " + getTitle(), e);
            // translateException may invalidate the session on a shell failure; the finally block
            // still returns it to SessionManager.
            throw ShellNode.translateException(session, e, this, null);
        } finally {
            SessionManager.releaseConnection(session);
        }
    }

    @Override
    public long getSize() {
        // Reports 0 when the stat has not been loaded.
        return stat == null ? 0 : stat.size;
    }

    @Override
    public long getModified() {
        return getSize();
    }

    @Override
    public InputStream openInputStream2(Context context) {
        ServiceManager.getWorkerThread();
        AccessCache.ensureAccess(context, 1);
        return ShellStreams.openInput(context, getTitle());
    }

    @Override
    public String getMimeType() {
        // An extension match wins over everything else, including for symlinks and device nodes.
        String mimeType = MimeTypes.getMimeType(path.last().toString());
        if (mimeType != null) {
            return mimeType;
        }

        // A link whose name gives no type gets no type at all, so the device and execute-bit
        // checks below never apply to links.
        if (stat != null && stat.linkTarget != null) {
            return null;
        }

        if (stat != null) {
	        switch (stat.type) {
		        case BLOCK_DEVICE:
		            return "inode/blockdevice";
		        case CHARACTER_DEVICE:
		            return "inode/chardevice";
		        case NAMED_PIPE:
		            return "inode/fifo";
                default:
                    // Not a UNIX special file type
	        }
        }

        // Any of the execute bits (owner, group, other)
        final int EXEC_MASK = 0111;
        // 0111 octal is 73 decimal; a mode of 0755 gives 0111 here and is reported as executable,
        // while 0644 gives 0 and falls through to null. With no stat, getMode returns -1, whose
        // bits are all set, so this branch is taken.
        if ((getMode() & EXEC_MASK) != 0) {
            return "application/x-executable";
        }

        return null;
    }

	@Override
	public StorageStats getOpener() {
		// Shell files supply no StorageStats.
		return null;
	}
}
