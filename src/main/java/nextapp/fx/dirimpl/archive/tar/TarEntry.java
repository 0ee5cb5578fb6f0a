/*
 * Shared base for tar files and directories: it wraps an optional archive entry and derives owner,
 * group, mode and modification time from its tar header, falling back to defaults when no entry is
 * attached. The entry arrives either through setArchiveEntry() during a directory listing or
 * through create(), which looks it up via the catalog's connection. Every permission check throws
 * the catalog's read-only error.
 */
package nextapp.fx.dirimpl.archive.tar;

import archive.ArchiveDirectory;
import archive.ArchiveEntryWrapper;
import archive.TarArchive;

import android.content.Context;
import android.os.Parcel;

import app.task.CancelException;

import org.apache.commons.compress.archivers.ArchiveEntry;

import app.error.ArchiveException;
import app.error.FilePath;

import app.util2.ArchiveEntryName;

import node.ContainerNode;
import node.Protectable;
import node.SpecialNode;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.xf.connection.SessionManager;

abstract class TarEntry extends ArchiveDirectory implements Protectable, SpecialNode {

    /**
     * Null until set by a parent listing or resolved by create(); the getters treat null as
     * unknown.
     */
    ArchiveEntryWrapper archiveEntry;

    TarEntry(FilePath path) {
        super(path);
    }

    TarEntry(Parcel in) {
        super(in);
    }

    /**
     * Returns null both when no entry is attached and when the wrapped entry is not a tar entry,
     * so callers use their fallbacks.
     */
    private TarArchiveEntry getTarEntry() {
        ArchiveEntryWrapper archiveEntry = this.archiveEntry;
        if (archiveEntry == null) {
            return null;
        }

        ArchiveEntry archiveEntryObject = archiveEntry.getArchiveEntry();

        return archiveEntryObject instanceof TarArchiveEntry ? (TarArchiveEntry) archiveEntryObject : null;
    }

    @Override
    public boolean canRead(Context context, ArchiveEntryName id) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    @Override
    public boolean canPerform(Context context, int mask) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    @Override
    public ArchiveEntryName getOwner() {
        TarArchiveEntry tarEntry = getTarEntry();
        if (tarEntry == null) {
            return null;
        }
        int uid = tarEntry.getUserId();
        String uname = tarEntry.getUserName();
        // An owner counts as missing when the uid is at most zero and the name is blank: uid 0
        // with name "root" gives (0, "root"), uid 0 with an empty name gives null, and uid -5 with
        // name "x" gives (-1, "x").
        if (uid <= 0 && (uname == null || uname.trim().length() == 0)) {
            return null;
        }
        return new ArchiveEntryName(uid < 0 ? -1 : uid, uname);
    }

    @Override
    public void create(Context context) throws ArchiveException, CancelException {
        // An entry that is already resolved is kept; otherwise it is found once through the
        // connection, which is released whether or not the lookup throws.
        if (archiveEntry != null) {
            return;
        }

        TarConnection connection = (TarConnection) SessionManager.acquire(context, catalog.source);

        try {
            TarArchive archive = connection.getArchive();
            this.archiveEntry = (ArchiveEntryWrapper) archive.findEntry(nextEntry());
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }

    @Override
    protected Class catalogClass() {
        return ArchiveCatalog.class;
    }

    @Override
    public ArchiveEntryName getGroup() {
        TarArchiveEntry tarEntry = getTarEntry();
        if (tarEntry == null) {
            return null;
        }
        int gid = tarEntry.getGroupId();
        String groupName = tarEntry.getGroupName();
        // Same rule as getOwner(): gid 0 with a blank group name is treated as absent.
        if (gid <= 0 && (groupName == null || groupName.trim().length() == 0)) {
            return null;
        }
        return new ArchiveEntryName(gid < 0 ? -1 : gid, groupName);
    }

    abstract int getDefaultMode();

    @Override
    public int getMode() {
        TarArchiveEntry tarEntry = getTarEntry();
        int mode = tarEntry == null ? getDefaultMode() : tarEntry.getMode();
        // Only the permission bits are kept; a header mode of 0100644 becomes 0644.
        return mode & 0777;
    }

    void setArchiveEntry(ArchiveEntryWrapper archiveEntry) {
        this.archiveEntry = archiveEntry;
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    @Override
    public SpecialNode.FileType getFileType() {
        return FileType.NORMAL;
    }

    @Override
    public ContainerNode getParent() {
        FilePath parent = path.getParent();
        // The parent is a new directory with an empty cache, not the instance that listed this
        // entry.
        return parent == null ? null : new TarDirectory(parent);
    }

    @Override
    public long getLastModified() {
        ArchiveEntryWrapper entry = archiveEntry;
        // Long.MIN_VALUE marks an unknown time when no entry is attached.
        return entry == null ? Long.MIN_VALUE : entry.getLastModified();
    }

    @Override
    public String getLinkTarget() {
        return null;
    }

    @Override
    public boolean canWrite(Context context, ArchiveEntryName id) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }
}
