/*
 * Represents a directory reached through the root shell: it lists entries, creates, deletes and
 * links children, and reports mount and storage details. Each shell operation acquires the root
 * connection from SessionManager and releases it in a finally block, and most of them turn
 * ShellException into ArchiveException. getChildren caches the listing in files until reload or
 * invalidate clears it. It can also load per-child sizes through FilesystemMetrics and mount
 * details from the mount table. The mount entry supplies the label, the subtitle and the
 * StorageStats used for capacity and free space.
 */
package nextapp.fx.dirimpl.shell;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.device.FileCommands;
import app.device.FileEntry;
import app.device.ShellException;
import app.error.ArchiveException;
import app.error.FilePath;
import app.mime.MountTable;
import app.mime.PathUtils;
import app.mime.StorageStats;
import app.task.CancelException;
import app.task.TaskThread;

import access.check.AccessCache;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.FolderNode;
import node.LinkableContainer;
import node.NamedContainer;
import node.StatisticsProvider;

import nextapp.xf.connection.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShellDirectory
extends ShellNode
implements FolderNode, FolderNode.Labeled, ContainerNode, LinkableContainer, StatisticsProvider, NamedContainer {

    public static final Parcelable.Creator<ShellDirectory> CREATOR = new Parcelable.Creator<ShellDirectory>() {
        @Override
        public ShellDirectory createFromParcel(final Parcel in) {
            return new ShellDirectory(in);
        }

        @Override
        public ShellDirectory[] newArray(final int size) {
            return new ShellDirectory[size];
        }
    };

    /**
     * Per-child sizes, set only when a listing is loaded with the metrics flag.
     */
    private FilesystemMetrics metrics;

    private String owner;
    private String group;
    /**
     * Storage figures of the mount; loadOwnership fills this together with owner and group.
     */
    private StorageStats stat2;

    /**
     * Cached listing; null means the next getChildren call runs the shell listing.
     */
    private FileEntry[] files;

    /**
     * Value this node reports from getModified when it holds no metrics; -1 means unknown.
     */
    private long lastMetric = -1;

    ShellDirectory(FilePath resourcePath, FileEntry fileEntry) {
        super(resourcePath, fileEntry);
    }

    private ShellDirectory(Parcel in) {
        super(in);
    }

    private void loadOwnership(Context context, boolean resolve) throws ArchiveException, CancelException {
        // Once the storage figures have been read nothing is reloaded, but if reading them failed,
        // the next call tries again.
        if (stat2 != null) return;
        MountTable mountTable = MountTable.getInstance();
        MountTable.MountEntry mountEntry;
        // With resolve, the mount containing the resolved path is used. Without it, the title
        // itself must be a mount point, so an ordinary child folder gets no mount details.
        if (resolve) {
            String resolvedPath = resolvePath(context);
            mountEntry = mountTable.getMountAt(resolvedPath, true);
        } else {
            mountEntry = mountTable.getMountByPoint(getTitle());
        }

        if (mountEntry == null) return;

        // Owner and group are set before StorageStats is built, so they stay filled even when
        // reading the stats throws.
        try {
            owner = mountEntry.mountPoint;
            group = mountEntry.type;
            stat2 = new StorageStats(mountEntry.mountPoint);
        } catch (IOException ioe) {
            // Storage statistics stay unset when they cannot be read.
        }
    }

    /**
     * Synchronized so two listings of the same node do not overlap. ArchiveException from the
     * metrics step passes through, and the connection is released on every path.
     */
    private synchronized void loadEntries(Context context, boolean loadOwner, boolean loadMetrics) throws ArchiveException, CancelException {
        ShellConnection connection = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            if (loadOwner || loadMetrics) {
                loadOwnership(context, true);
            }
            if (loadMetrics) {
                metrics = new FilesystemMetrics(context, connection, this);
            }

            // The listing uses the title normalized with the flag set to true, unlike the false
            // form FilesystemMetrics uses.
            String normalizedPath = PathUtils.normalizeTrailingSlash(getTitle(), true);
            files = FileCommands.listFiles(connection.getSession2(), normalizedPath);
        } catch (ShellException se) {
            Log.d("nextapp.fx", "Error loading directory: " + getTitle(), se);
            throw translateException(connection, se, this, null);
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }

    @Override
    public long countByType(ContentType contentType) {
        return -1l;
    }

    @Override
    public StatisticsProvider.Statistics getStatistics() {
        // Statistics are given only for a node whose inherited stat has a resolved file. A fresh
        // StorageStats is read for the title on each call; a read failure is logged and gives
        // null.
        if (stat == null) {
            return null;
        }

        if (stat.getResolvedFile() == null) {
            return null;
        }

        try {
            StorageStats stats = new StorageStats(getTitle());
            return new StatisticsProvider.Statistics(stats.totalBytes, stats.availableBytes);
        } catch (IOException e) {
            Log.w("nextapp.fx", "Failed to retrieve filesystem stat: " + getTitle(), e);
        }
        return null;
    }

    @Override
    public void reload() {
        // Only the listing cache is dropped; metrics and mount details from earlier loads are
        // kept.
        files = null;
    }

    /**
     * Drops the entry cache with the node's own state, as the other folder nodes do.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        reload();
    }

    @Override
    public void delete(Context context, boolean sendEvents)
            throws ArchiveException, CancelException {

        // Indexed directories may not be deleted, and cancellation and access are checked before
        // the connection is taken.
        if (isIndexed()) {
            throw ArchiveException.notPermitted(null);
        }

        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        AccessCache.ensureAccess(context, 0);

        ShellConnection connection = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            // Removes the directory together with its contents, unlike deleteSelf, which calls
            // rmdir.
            FileCommands.removeRecursive(connection.getSession2(), getTitle());
        } catch (ShellException se) {
            Log.d("nextapp.fx", "Error deleting directory: " + getTitle(), se);
            throw translateException(connection, se, this, null);
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }

    @Override
    public boolean isNameFree(Context context, CharSequence name)
            throws ArchiveException, CancelException {

        // The candidate is built as a child path of this node and tested for existence; an
        // existing entry of any type makes the name taken.
        String normalizedPath = ShellNode.toRootPath(new FilePath(getPath(), name.toString()));
        boolean containsName;

        ShellConnection connection = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            containsName = FileCommands.exists(connection.getSession2(), normalizedPath);
        } catch (ShellException se) {
            throw translateException(connection, se, this, name.toString());
        } finally {
            SessionManager.releaseConnection(connection);
        }

        return !containsName;
    }

    @Override
    protected void deleteSelf(Context context, boolean sendEvents) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        AccessCache.ensureAccess(context, 0);

        ShellConnection connection = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            FileCommands.rmdir(connection.getSession2(), getTitle());
        } catch (ShellException se) {
            Log.d("nextapp.fx", "Error deleting directory: " + getTitle(), se);
            throw translateException(connection, se, this, null);
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }

    @Override
    public int getChildCount() {
        return -1;
    }

    @Override
    public FileNode getFile(Context context, CharSequence name) {
        // Builds a file node for the name without calling the shell or checking that the file
        // exists.
        FilePath resourcePath = new FilePath(getPath(), name.toString());
        return new ShellFile(resourcePath, null);
    }

    @Override
    public BaseNode[] getChildren(Context context, int flags)
            throws ArchiveException, CancelException {

        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        AccessCache.ensureAccess(context, 1);

        {
            // Flag bits: 1 creates nodes, 2 includes hidden entries, 4 leaves out symbolic links
            // and other special types, 8 keeps only directories, 0x10 loads metrics, 0x20 loads
            // mount details. For example, flags 0x12 lists hidden entries with metrics.
            boolean includeHidden = (flags & 2) != 0;
            boolean onlyDirectories = (flags & 8) != 0;
            boolean createNodes = (flags & 1) != 0;
            boolean excludeSpecial = (flags & 4) != 0;
            boolean loadMetrics = (flags & 0x10) != 0;
            boolean loadOwnership = (flags & 0x20) != 0;

            // The listing is loaded only when nothing is cached, so metrics or mount flags passed
            // on a later call load nothing new while a listing is cached.
            if (files == null) {
                loadEntries(context, loadOwnership, loadMetrics);
            }

            // A null listing after loading is reported as no access to this directory.
            if (files == null) {
                throw ArchiveException.noAccess(null, getName());
            }

            List<BaseNode> nodeList = new ArrayList<BaseNode>();
            // Takes this node's value from getModified, which is the root metric when metrics
            // exist and the stored lastMetric otherwise. Every child below receives this value as
            // its modifiedTime.
            lastMetric = getModified();
            for (FileEntry fileEntry : files) {
                if (!includeHidden) {
                    if (fileEntry.isHidden()) {
                        continue;
                    }
                }

                // Entries whose isPartial is true are treated as directories, as in createNode and
                // getContainer.
                boolean isDirectory = fileEntry.isPartial();

                if (onlyDirectories && !isDirectory) {
                    continue;
                }

                if (excludeSpecial && fileEntry.type.special) {
                    continue;
                }

                ShellNode node = null;

                if (isDirectory) {
                    ShellDirectory shellDir = new ShellDirectory(new FilePath(path, fileEntry.name), fileEntry);
                    node = shellDir;
                    // A child directory looks up its size by name in the parent's metrics; with no
                    // matching key its value is -1.
                    if (loadMetrics && metrics != null) {
                        String nodeTitle = node.getTitle();
                        shellDir.lastMetric = metrics.getMetric(nodeTitle);
                    }
                    if (loadMetrics || loadOwnership) {
                        // Without resolving, only children that are mount points themselves get
                        // owner, group and storage figures.
                        shellDir.loadOwnership(context, false);
                    }
                } else {
                    node = new ShellFile(new FilePath(path, fileEntry.name), fileEntry);
                }
                node.modifiedTime = lastMetric;
                if (createNodes) {
                    node.create(context);
                }
                nodeList.add(node);
            }

            // A cancel seen after the loop discards the nodes already built.
            if (TaskThread.isCurrentCancelled()) {
                throw new CancelException();
            }

            BaseNode[] nodes = new BaseNode[nodeList.size()];
            nodeList.toArray(nodes);
            return nodes;
        }
    }

    @Override
    public String getLabel() {
        return owner;
    }

    @Override
    public String getSubtitle() {
        return group;
    }

    @Override
    public StorageStats getOpener() {
        return stat2;
    }

    @Override
    public boolean isFiltered() {
        return true;
    }

    @Override
    public boolean hasTypeCounts() {
        return false;
    }

    @Override
    public boolean isStorageRoot() {
        return stat != null && stat.getResolvedFile() != null;
    }

    @Override
    public void listChildren(Context context, boolean refresh,
            ChildListener listener) {
    }

    @Override
    public BaseNode resolveNode(Context context) throws ArchiveException, CancelException {
        String resolvedPath = resolvePath(context);
        // An unchanged path means the directory did not resolve as a link; otherwise a new node is
        // made for the resolved path under the catalog root.
        if (getTitle().equals(resolvedPath)) {
            // The node did not resolve as a link, return the current node.
            return this;
        } else {
            return new ShellDirectory(new FilePath(catalog.getPath(), resolvedPath), null);
        }
    }

    @Override
    public BaseNode createNode(Context context, CharSequence target, CharSequence newName)
            throws ArchiveException, CancelException {
        AccessCache.ensureAccess(context, 0);

        ShellConnection connection = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            FilePath newPath = new FilePath(this.getPath(), String.valueOf(newName));
            String linkPath = toRootPath(newPath);
            // Creates a link named newName in this directory that points at target, then lists the
            // link to choose a directory or file node. A shell failure is logged and the method
            // returns null.
            FileCommands.createSymlink(connection.getSession2(), String.valueOf(target), linkPath);

            FileEntry fileEntry = FileCommands.listFile(connection.getSession2(), linkPath);
            if (fileEntry.isPartial()) {
                return new ShellDirectory(newPath, fileEntry);
            } else {
                return new ShellFile(newPath, fileEntry);
            }
        } catch (ShellException se) {
            Log.w("nextapp.fx", "Unable to create symlink: " + getTitle(), se);
        } finally {
            SessionManager.releaseConnection(connection);
        }
        return null;
    }

    @Override
    public long getCapacity() {
        StorageStats stats = getOpener();
        // Capacity and free space stay -1 until mount details with storage figures have been
        // loaded.
        return stats == null ? -1 : stats.totalBytes;
    }

    @Override
    public long getModified() {
        FilesystemMetrics localMetrics = metrics;
        return localMetrics == null ? lastMetric : localMetrics.getRootMetric();
    }

    @Override
    public long getAvailableBytes() {
        StorageStats stats = getOpener();
        return stats == null ? -1 : stats.availableBytes;
    }

    @Override
    public int getMaxChildren() {
        return -1;
    }

    @Override
    public FolderNode getContainer(Context context, CharSequence name, boolean allowExisting) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        AccessCache.ensureAccess(context, 0);
        // Creates the child and sets mode 0755 (owner read, write and search; others read and
        // search); a failure in either command goes to the handler below.
        String createPath = getTitle() + '/' + name;
        ShellConnection connection = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
        try {
            FileCommands.mkdir(connection.getSession2(), createPath);
            FileCommands.chmod(connection.getSession2(), 0755, createPath);
        } catch (ShellException se) {
            // Without allowExisting, a name that already exists is reported with the child's name,
            // and any other failure is reported without it.
            if (allowExisting == false) {
                if (se.reason == ShellException.ErrorReason.FILE_EXISTS) {
                    throw translateException(connection, se, this, String.valueOf(name));
                } else {
                    throw translateException(connection, se, this, null);
                }
            }
            try {
                // With allowExisting, the error is forgiven only if the path now lists as a
                // directory. For example, mkdir failing on an existing folder returns a node for
                // that folder, while an existing file or a failed listing rethrows the first
                // error.
                FileEntry fileEntry = FileCommands.listFile(connection.getSession2(), createPath);
                if (!fileEntry.isPartial()) {
                    throw translateException(connection, se, this, String.valueOf(name));
                }
            } catch (ShellException se2) {
                throw translateException(connection, se, this, String.valueOf(name));
            }
        } finally {
            SessionManager.releaseConnection(connection);
        }

        return new ShellDirectory(new FilePath(path, String.valueOf(name)), null);
    }

}
