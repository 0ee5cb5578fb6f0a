/*
 * Serves as the shared base for nodes that reach the device filesystem through a root shell,
 * holding the catalog, the path whose first element must be a ShellCatalog, and an optional stat
 * from FileCommands.listFile. Almost every shell operation follows one pattern: a cancellation
 * check, AccessCache.ensureAccess, a ShellConnection acquired for ShellCatalog.ROOT_LOCATION, one
 * FileCommands call, conversion of a ShellException by translateException, and release of the
 * connection in finally. Two pieces of state load lazily: stat through create and ensureStat, and
 * the readlink result through resolvePath; invalidate clears both. Several interface methods run
 * shell commands: setStarred remounts, canRead runs chgrp, canWrite runs chown, canPerform runs
 * chmod and getSummary reads the security context.
 */
package nextapp.fx.dirimpl.shell;

import access.check.AccessCache;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;
import app.error.ServiceManager;

import app.core3.ObjectUtils;

import app.device.FileCommands;
import app.device.FileEntry;
import app.device.FileEntry2;
import app.device.ShellException;

import app.mime.MountTable;

import node.AbstractNode;
import node.ActionableNode;
import node.ChildResolver;
import node.ContainerNode;
import node.SpecialNode;
import node.TimedNode;
import node.Titled;

import app.task.CancelException;
import app.task.TaskThread;

import app.text.TextFormat;

import app.util2.ArchiveEntryName;

import nextapp.xf.connection.SessionManager;
import nextapp.xf.dir.DirectoryCatalog;

public abstract class ShellNode extends AbstractNode implements ActionableNode, ChildResolver, TimedNode, Titled, SpecialNode {
    /**
     * Always the path's first element, set in both constructors.
     */
    ShellCatalog catalog;
    FilePath path;
    /**
     * Null until loaded or when passed in as null; the getters below then return null, -1 or 0.
     */
    FileEntry stat;
    /**
     * Set by ensureStat and cleared by invalidate; it is not parcelled, so an unparcelled node
     * starts unloaded even when it has a stat.
     */
    private boolean loaded = false;
    /**
     * Starts at -1 and is what getCreated returns.
     */
    long modifiedTime = -1;
    /**
     * Holds the readlink result from resolvePath until invalidate; it is not parcelled.
     */
    private String cachedPath;

    /**
     * Reads in writeToParcel order; catalog and path must be non-null, while stat may be null.
     */
    ShellNode(Parcel in) {
        super();
        catalog = ObjectUtils.requireNonNullValue((ShellCatalog) in.readParcelable(ShellCatalog.class.getClassLoader()));
        path = ObjectUtils.requireNonNullValue((FilePath) in.readParcelable(FilePath.class.getClassLoader()));
        stat = (FileEntry) in.readParcelable(FileEntry.class.getClassLoader());
    }

    ShellNode(FilePath path, FileEntry stat) {
        // Everything after the catalog element is treated as the filesystem path, so a path that
        // does not start with a catalog is rejected.
        if (!(path.first() instanceof ShellCatalog)) {
            throw new IllegalArgumentException("Attempt to create directory node with invalid path: " + path);
        }
        catalog = (ShellCatalog) path.first();
        this.path = path;
        this.stat = stat;
    }

    /**
     * Drops the catalog element and prefixes a slash, giving the absolute path passed to shell
     * commands.
     */
    public static String toRootPath(FilePath path) {
        return "/" + (path.subpath(1));
    }

    public static ShellNode createNode(Context context, ShellCatalog catalog, String target) throws ArchiveException, CancelException {
        // A missing target makes loadStat throw, so no node is ever built for a path that does not
        // exist.
        FileEntry stat = loadStat(context, target);

        FilePath path = new FilePath(new FilePath(new Object[]{catalog}), target);
        // A partial stat yields a ShellDirectory; any other stat yields a ShellFile.
        if (stat.isPartial()) {
            return new ShellDirectory(path, stat);
        } else {
            return new ShellFile(path, stat);
        }
    }

    private static FileEntry loadStat(Context context, String target) throws ArchiveException, CancelException {
        ShellConnection session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            return FileCommands.listFile(session.getSession2(), target);
        } catch (ShellException e) {
            Log.d("nextapp.fx", "Error loading directory: " + target, e);
            // With no node available, the error names the file using the last segment of the
            // target path.
            throw ShellNode.translateException(session, e, null, TextFormat.getFileName(target));
        } finally {
            SessionManager.releaseConnection(session);
        }
    }

    /**
     * A stat passed to a constructor is kept, and loaded is set either way, so create will not
     * query the shell again.
     */
    private void ensureStat(Context context) throws ArchiveException, CancelException {
        if (stat == null) {
            stat = loadStat(context, getTitle());
        }
        loaded = true;
    }

    /**
     * Returns the exception instead of throwing it; callers throw. fileName takes precedence over
     * the node's name, and "???" stands in when neither is known for the exists and read-only
     * cases.
     */
    static ArchiveException translateException(ShellConnection session, ShellException e, ShellNode node, String fileName) {
        String displayName = null;
        if (session != null && e.reason == ShellException.ErrorReason.INTERACTIVE_SHELL_ERROR) {
            // Invalidation happens here, before the caller's finally block releases the session.
            session.invalidate();
        }
        if (fileName != null) {
            displayName = fileName;
        } else if (node != null) {
            displayName = node.getName();
        }

        switch (e.reason) {
            case FILE_NOT_FOUND:
                return ArchiveException.notFound(e, displayName);
            case INTERACTIVE_SHELL_ERROR:
                return ArchiveException.rootShellNotAvailable(e);
            case FILE_EXISTS:
                return ArchiveException.exists(e, displayName == null ? "???" : displayName);
            case READ_ONLY:
                return ArchiveException.itemReadOnly(e, displayName == null ? "???" : displayName);
            case INCOMPATIBLE_BUSYBOX:
                return ArchiveException.incompatibleBusybox(e);
            default:
                return ArchiveException.failGeneric(e);
        }
    }
    @Override
    public MountTable.MountEntry getPreview(Context context) throws ArchiveException, CancelException {
        // Looks the resolved path up in the cached mount table without opening a shell session.
        String resolved = resolvePath(context);
        MountTable mountTable = app.device.MountTable.getCachedMounts();
        return mountTable.getMountAt(resolved, true);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    /**
     * Remounts the filesystem containing this node, read-only or read-write depending on the flag.
     */
    @Override
    public void setStarred(Context context, boolean starred) throws ArchiveException, CancelException {
        ServiceManager.getWorkerThread();
        AccessCache.ensureAccess(context, 2);

        String resolved = resolvePath(context);

        ShellConnection session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            // The mount table is reloaded before the lookup so that the current mounts are used,
            // and again after the remount.
            app.device.MountTable.loadMounts(session.getSession2());
            MountTable mountTable = app.device.MountTable.getMounts(session.getSession2());
            MountTable.MountEntry mountEntry = mountTable.getMountAt(resolved, true);
            if (mountEntry == null) {
                // No mount covers the path, so the error has no cause.
                throw ArchiveException.failGeneric(null);
            }
            FileCommands.remount(session.getSession2(), mountEntry.mountPoint, starred);
            app.device.MountTable.loadMounts(session.getSession2());
        } catch (ShellException e) {
            Log.d("nextapp.fx", "Error remounting filesystem: " + resolved, e);
            throw ShellNode.translateException(session, e, this, null);
        } finally {
            SessionManager.releaseConnection(session);
        }
    }

    @Override
    public String getTypeName() {
        // Null when either the stat or its resolved file is missing.
        return stat == null ? null : (stat.getResolvedFile() == null ? null : stat.getResolvedFile().name);
    }

    @Override
    public String getSummary(Context context) throws ArchiveException, CancelException {
        String summary = null;
        ShellConnection session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            // Returns the shell's security-context string for the path; unlike the other shell
            // calls, this one runs without a cancellation or access check.
            summary = FileCommands.getSecurityContext(session.getSession2(), getTitle());
        } catch (ShellException e) {
            throw ShellNode.translateException(session, e, this, null);
        } finally {
            SessionManager.releaseConnection(session);
        }
        return summary;
    }

    @Override
    public long getCreated() {
        return modifiedTime;
    }

    @Override
    public boolean canRead(Context context, ArchiveEntryName group) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        AccessCache.ensureAccess(context, 0);

        ShellConnection session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            // The result comes straight from the chgrp command for this path and the given group.
            return FileCommands.chgrp(session.getSession2(), group, getTitle());
        } catch (ShellException e) {
            Log.w("nextapp.fx", "Error performing chgrp: " + group + " " + getTitle(), e);
            throw ShellNode.translateException(session, e, this, null);
        } finally {
            SessionManager.releaseConnection(session);
        }
    }

    @Override
    public boolean isIndexed() {
        // True only when a stat with a resolved file has been loaded.
        return stat != null && stat.getResolvedFile() != null;
    }

    @Override
    public boolean tryMoveTo(Context context, FilePath targetDirectory) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        AccessCache.ensureAccess(context, 0);

        ShellConnection session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            // The target is converted with toRootPath; this returns true or throws, never false.
            FileCommands.move(session.getSession2(), getTitle(), toRootPath(targetDirectory));
            return true;
        } catch (ShellException e) {
            Log.d("nextapp.fx", "Error deleting file: " + getTitle(), e);
            throw ShellNode.translateException(session, e, this, null);
        } finally {
            SessionManager.releaseConnection(session);
        }
    }

    @Override
    public boolean canPerform(Context context, int operation) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        AccessCache.ensureAccess(context, 0);

        // Symlinks are rejected before any session is acquired.
        if (isSymbolicLink()) {
            throw ArchiveException.notImplemented(null);
        }

        ShellConnection session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            return FileCommands.chmod(session.getSession2(), operation, getTitle());
        } catch (ShellException e) {
            // The mode is formatted only for the log message.
            Log.w("nextapp.fx", "Error performing chmod: " + FileEntry2.formatMode(operation) + " " + getTitle(), e);
            throw ShellNode.translateException(session, e, this, null);
        } finally {
            SessionManager.releaseConnection(session);
        }
    }
    @Override
    public void invalidate() {
        // After this, the next create reloads the stat and the next resolvePath runs readlink
        // again.
        stat = null;
        loaded = false;
        cachedPath = null;
    }

    @Override
    public ArchiveEntryName getOwner() {
        return stat == null ? null : stat.attributes.source;
    }

    @Override
    public FilePath getPath() {
        return path;
    }

    @Override
    public void create(Context context) throws ArchiveException, CancelException {
        // Checked before cancellation, so a node that is already loaded returns even inside a
        // cancelled task.
        if (loaded) {
            return;
        }
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        AccessCache.ensureAccess(context, 1);

        ensureStat(context);
    }

    public String resolvePath(Context context) throws ArchiveException, CancelException {
        ServiceManager.getWorkerThread();
        // Once set, the cached value is returned until invalidate, even if the link changes on
        // disk.
        if (cachedPath != null) {
            return cachedPath;
        }
        ShellConnection session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            cachedPath = FileCommands.readLink(session.getSession2(), getTitle());
            return cachedPath;
        } catch (ShellException e) {
            throw ShellNode.translateException(session, e, this, null);
        } finally {
            SessionManager.releaseConnection(session);
        }
    }

    @Override
    public boolean isHidden() {
        // A leading dot marks hidden entries, as on Unix.
        return getName().startsWith(".");
    }

    @Override
    public ArchiveEntryName getGroup() {
        return stat == null ? null : stat.attributes.target;
    }

    @Override
    public String getTitle() {
        return toRootPath(path);
    }

    @Override
    public int getMode() {
        return stat == null ? -1 : stat.attributes.mode;
    }

    @Override
    public DirectoryCatalog getCatalog() {
        return catalog;
    }

    @Override
    public SpecialNode.FileType getFileType() {
        // Null without a stat; symlinks, directories and regular files all map to NORMAL.
        if (stat == null) {
            return null;
        }
        switch (stat.type) {
            case BLOCK_DEVICE:
                return SpecialNode.FileType.BLOCK_DEVICE;
            case CHARACTER_DEVICE:
                return SpecialNode.FileType.CHARACTER_DEVICE;
            case NAMED_PIPE:
                return SpecialNode.FileType.NAMED_PIPE;
            default:
                return SpecialNode.FileType.NORMAL;
        }
    }

    @Override
    public long getLastModified() {
        return stat == null ? -1 : stat.modifiedTime;
    }

    @Override
    public String getLinkTarget() {
        return stat == null ? null : stat.linkTarget;
    }

    /**
     * True only when source and target lie on the same mount.
     */
    @Override
    public boolean canCopyTo(Context context, FilePath targetDirectory) {
        // Targets outside a shell catalog can never share a mount with this node.
        if (!(targetDirectory.first() instanceof ShellCatalog)) {
            return false;
        }

        String resolvedSource = getTitle();
        String resolvedTarget = toRootPath(targetDirectory);

        // Uses the shared mount table without opening a shell session.
        MountTable mountTable = MountTable.getInstance();
        MountTable.MountEntry targetMount = mountTable.getMountAt(resolvedSource, false);
        MountTable.MountEntry sourceMount = mountTable.getMountAt(resolvedTarget, false);

        // The entry found for the source path must be non-null and equal to the entry found for
        // the target directory.
        return targetMount != null && targetMount.equals(sourceMount);
    }

    @Override
    public boolean canWrite(Context context, ArchiveEntryName owner) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        AccessCache.ensureAccess(context, 0);

        ShellConnection session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            // The result comes straight from the chown command for this path and owner.
            return FileCommands.chown(session.getSession2(), owner, getTitle());
        } catch (ShellException e) {
            Log.w("nextapp.fx", "Error performing chown: " + owner + " " + getTitle(), e);
            throw ShellNode.translateException(session, e, this, null);
        } finally {
            SessionManager.releaseConnection(session);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getName() + ":" + catalog + ":" + path;
    }

    @Override
    public void rename(Context context, String name) throws ArchiveException, CancelException {
        // A path with no parent yields an internal error; otherwise the new name is placed under
        // the parent and handed to tryMoveTo.
        FilePath parentFilePath = path.getParent();
        if (parentFilePath == null) {
            throw ArchiveException.internalError(null);
        }
        tryMoveTo(context, new FilePath(parentFilePath, name));
    }
    @Override
    public boolean isSymbolicLink() {
        return stat != null && stat.type == app.device.FileType.SYMBOLIC_LINK;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: catalog, path, stat.
        dest.writeParcelable(catalog, flags);
        dest.writeParcelable(path, flags);
        dest.writeParcelable(stat, flags);
    }

    @Override
    public void release(Context context) {
        super.release(context);
        AccessCache.ensureAccess(context, 0);
    }

    @Override
    public String getDescription(Context context) throws ArchiveException, CancelException {
        String resolved = resolvePath(context);
        MountTable mountTable = MountTable.getInstance();
        // The mount point of the filesystem holding the resolved path, or null when no mount
        // covers it.
        MountTable.MountEntry mountEntry = mountTable.getMountAt(resolved, true);
        return mountEntry == null ? null : mountEntry.mountPoint;
    }

    @Override
    public String getName() {
        // The last path element as text, used by isHidden and by translateException.
        return String.valueOf(path.last());
    }

    @Override
    public ContainerNode getParent() {
        // Each call builds a new ShellDirectory with no stat, or returns null when the path has no
        // parent.
        FilePath parentPath = path.getParent();
        if (parentPath == null) {
            return null;
        }
        return new ShellDirectory(parentPath, null);
    }
}
