/*
 * Base for RAR directory and file nodes: holds the archive entry a node stands for, resolves it on
 * demand through a session connection, and derives the parent from the path. Nodes are never
 * password-protected here.
 */
package nextapp.fx.dirimpl.archive.rar;

import android.content.Context;
import android.os.Parcel;

import archive.ArchiveDirectory;
import archive.RarArchive;

import app.task.CancelException;

import app.error.ArchiveException;
import app.error.FilePath;

import node.ContainerNode;
import node.Protectable;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.xf.connection.SessionManager;

abstract class RarEntry extends ArchiveDirectory implements Protectable {
    RarEntry(Parcel in) {
        super(in);
    }

    RarEntry(FilePath path) {
        super(path);
    }

    /**
     * Resolves the entry by looking it up in the shared archive, and does nothing if it is already
     * set. The lookup may leave entry null if the archive has no match.
     */
    @Override
    public void create(Context context) throws ArchiveException, CancelException {
        if (entry != null) {
            return;
        }
        RarConnection connection = (RarConnection) SessionManager.acquire(context, catalog.source);
        try {
            RarArchive archive = connection.getArchive();
            Object internalEntry = archive.findEntry(this.nextEntry());
            this.entry = (archive.RarEntry) internalEntry;
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }

    /**
     * Set by a parent's listing or by create(); null means not yet resolved.
     */
    archive.RarEntry entry;

    @Override
    protected Class catalogClass() {
        return ArchiveCatalog.class;
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    @Override
    public ContainerNode getParent() {
        FilePath parentPath = path.getParent();
        if (parentPath == null) {
            return null;
        } else {
            return new RarDirectory(parentPath);
        }
    }

    @Override
    public long getLastModified() {
        // An unresolved entry reports 0 rather than a real time.
        return entry == null ? 0 : entry.getLastModified();
    }
}
