/*
 * A directory node within a FileCatalog. getChildren reads the directory once into the cached
 * files array, which reload and invalidate clear. It filters the entries by flag bits and wraps
 * each one as a FileDirectoryCatalog or FileEntryCatalog whose path extends this node's location.
 * Creating subdirectories and deleting use java.io.File, or document URIs when the catalog has a
 * storageUri, and both report changes to MediaIndexer. Per-folder figures come from a FileMetrics
 * object that listChildren creates and getChildren passes down to child directories; until it
 * exists, those getters return -1.
 */
package nextapp.fx.dirimpl.file;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;
import app.core3.StorageCompat;
import index.MediaIndexer;
import app.metrics.FileMetrics;
import app.metrics.FileMetricsRegistry;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.FolderNode;
import node.NamedContainer;
import node.NodeUpdater;
import node.StatisticsProvider;
import app.core2.Preferences;
import app.scan.DocumentsUtils;
import app.mime.FileUtils;
import app.mime.MountTable;
import app.mime.StorageStats;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;

import nextapp.fx.dir.optionstore.HiddenFileStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileDirectoryCatalog extends AbstractFileEntry implements ContainerNode, FolderNode, StatisticsProvider, NamedContainer, NodeUpdater {

    public static final Parcelable.Creator<FileDirectoryCatalog> CREATOR = new Parcelable.Creator<FileDirectoryCatalog>() {

        public FileDirectoryCatalog createFromParcel(Parcel in) {
            return new FileDirectoryCatalog(in);
        }

        public FileDirectoryCatalog[] newArray(int size) {
            return new FileDirectoryCatalog[size];
        }
    };

    /**
     * Null until the first listing and again after reload. It is guarded by this object's lock in
     * loadFiles, reload and getChildren.
     */
    private File[] files;
    /**
     * Set by listChildren, or handed down from the parent in getChildren when metrics are
     * requested; null means no counts are known.
     */
    private FileMetrics listingCache;

    FileDirectoryCatalog(FileCatalog catalog, FilePath filePath, File file) {
        super(catalog, filePath, file);
    }

    FileDirectoryCatalog(Parcel in) {
        super(in);
    }

    /**
     * Deletes the contents depth-first but not the directory itself, which the caller removes
     * afterwards. A null listFiles result fails at once. A cancel or a failed delete stops the
     * walk midway, and entries already removed stay removed.
     */
    private void deleteRecursive(Context context, File directory) throws ArchiveException, CancelException {
        File[] childFiles = directory.listFiles();
        if(childFiles == null) {
            throw createDeleteError(context, directory);
        }
        for(File currentFile: childFiles) {
            if(TaskThread.isCurrentCancelled()) throw new CancelException();
            // A subdirectory's children must go first, since File.delete does not remove a
            // non-empty directory.
            if(currentFile.isDirectory()) {
                deleteRecursive(context, currentFile);
            }
            if(!currentFile.delete()) {
                throw createDeleteError(context, currentFile);
            }
        }
    }

    private static void notifyMediaScan(Collection<BaseNode> nodes, Context context) {
        for(BaseNode node: nodes) {
            // Nodes that are not AbstractFileEntry instances carry no File and are skipped.
            if(!(node instanceof AbstractFileEntry)) continue;
            AbstractFileEntry fileEntry = (AbstractFileEntry) node;
            File file = fileEntry.file;
            MediaIndexer.add(context, file.getAbsolutePath(), file.isDirectory(), true);
        }
    }

    private synchronized void loadFiles(Context context) {
        // listFiles returns null when the directory cannot be read, and ListingFallback is tried
        // then. files may still end up null, which getChildren reports as an access error.
        files = file.listFiles();
        if (files == null) {
            files = ListingFallback.listFiles(context, file);
        }
    }

    @Override
    public StatisticsProvider.Statistics getStatistics() {
        FileCatalog catalog = this.catalog;
        // On the system root, a directory that is a mount point reports its own filesystem's
        // figures. Anything else, or a stat failure, falls back to the catalog's cached sizes,
        // which are 0 until calculateSize has run.
        if (catalog.storage.type == VolumeInfo.VolumeType.SYSTEM_ROOT) {
            String path = getTitle();
            if (MountTable.getInstance().getMountByPoint(path) != null) {
                try {
                    StorageStats stat = new StorageStats(path);

                    return new StatisticsProvider.Statistics(stat.totalBytes, stat.availableBytes);
                } catch (IOException e) {
                    Log.w("example.files", "Failed to retrieve filesystem stat: " + path, e);
                }
            }
        }

        return new StatisticsProvider.Statistics(catalog.getSize(), catalog.getFreeBytes());
    }

    @Override
    public synchronized void reload() {
        // The next getChildren call re-reads the directory; nodes already returned are not
        // touched.
        files = null;
    }

    @Override
    public void invalidate() {
        reload();
    }

    @Override
    public void delete(Context context, boolean sendEvents) throws ArchiveException, CancelException {
        if(TaskThread.isCurrentCancelled()) throw new CancelException();
        // Document-backed storage hands the whole tree to deleteSafDocument; only direct storage
        // walks the tree here.
        if(catalog.storageUri != null) {
            deleteSafDocument(context);
        } else {
            try {
                deleteRecursive(context, file);
            } catch(StackOverflowError e) {
                throw ArchiveException.depthLimit(e);
            }
            if(TaskThread.isCurrentCancelled()) throw new CancelException();
            // The directory itself is deleted last, once deleteRecursive has emptied it.
            if(!file.delete()) {
                throw createDeleteError(context, file);
            }
            MediaIndexer.remove(context, file.getAbsolutePath(), true, true);
        }
    }

    @Override
    public boolean isFiltered() {
        return catalog.storage.type.isUser;
    }

    @Override
    public boolean isNameFree(Context context, CharSequence name) {
        // Only existence is checked, so a file and a directory of that name both count as taken.
        File newFile = new File(getFile(), sanitizeName(name));
        return (!newFile.exists());
    }

    @Override
    public long getAvailableBytes() {
        return catalog.getFreeBytes();
    }

    @Override
    public ContainerNode getContainer(Context context, CharSequence name, boolean createIfAbsent) throws ArchiveException, CancelException {
        if(TaskThread.isCurrentCancelled()) throw new CancelException();
        File newFile = new File(file, name.toString());
        boolean pathExists = newFile.exists();
        // An existing path is an error unless createIfAbsent is set, in which case the existing
        // entry is returned as is. For example, if docs exists, createIfAbsent false gives an
        // exists error, while true skips mkdir and returns a node for docs.
        if (pathExists && !createIfAbsent) {
            throw ArchiveException.exists(null, name.toString());
        }
        if (!pathExists) {
            Uri storageUri = this.catalog.storageUri;
            if(storageUri == null) {
                if(!newFile.mkdir()) {
                    // When mkdir fails, the cause is narrowed in order: storage that needs
                    // document access, then a parent that is not writable, and otherwise a generic
                    // mkdir error.
                    if(FileEntries.isEntryNotWritable(context, this)) {
                        throw ArchiveException.noAccessWriteSecondaryStorageSaf(null, getName());
                    } else if(!file.canWrite()) {
                        throw ArchiveException.noAccess(null, getName());
                    }
                    throw ArchiveException.mkdirError(null, name.toString());
                }
            } else {
                // SAF-based filesystem case
                Uri folderUri = DocumentsUtils.buildChildUri(context, storageUri, getCatalogPath());
                // The folder is created under this directory's document URI, which is built from
                // the catalog's link and this node's path below the catalog.
                DocumentsUtils.createDirectory(context, folderUri, name.toString());
            }
        }
        // Runs both for a folder just created and for one that already existed.
        MediaIndexer.add(context, newFile.getAbsolutePath(), true, true);
        // The child path is this node's location plus the new name, so resolveFile maps it back to
        // newFile.
        FilePath newFilePath = new FilePath(this.location, newFile.getName());
        return new FileDirectoryCatalog(catalog, newFilePath, newFile);
    }

    @Override
    public long getCapacity() {
        return catalog.getSize();
    }

    @Override
    public int getChildCount() {
        FileMetrics listingCache = this.listingCache;
        // -1 means listChildren has not yet produced metrics for this directory.
        return listingCache == null ? -1 : listingCache.getState();
    }

    @Override
    public void create(Context context) {
        // Only storage roots refresh the volume's space figures. A failure is only logged, and the
        // cached values stay as they were.
        if (isStorageRoot()) {
            try {
                this.catalog.calculateSize(context);
            } catch (ArchiveException e) {
                Log.w("example.files", "Error performing catalog stat: " + this, e);
            }
        }
    }

    @Override
    public FileNode getFile(Context context, CharSequence name) {
        // No File is passed and no existence check is made, so the node may name a file that does
        // not exist yet.
        FilePath filePath = new FilePath(getPath(), sanitizeName(name));
        return new FileEntryCatalog(catalog, filePath, null);
    }

    @Override
    public synchronized BaseNode[] getChildren(Context context, int flags) throws ArchiveException, CancelException {
        if(TaskThread.isCurrentCancelled()) throw new CancelException();
        // Flag bits: 1 calls create on each node, 2 includes hidden entries, 4 drops symlinks, 8
        // keeps directories only and 0x10 attaches metrics. For example, flags 0x0A list hidden
        // entries but only directories.
        boolean create = (flags & 1) != 0;
        boolean includeHidden = (flags & 2) != 0;
        boolean directoriesOnly = (flags & 8) != 0;
        boolean includeMetrics = (flags & 0x10) != 0;
        boolean excludeSymlinks = (flags & 4) != 0;

        if (files == null) {
            loadFiles(context);
        }
        if (files == null) {
            if (StorageCompat.sdkInt >= 29 && getVolume().primary) {
                FilePath catalogPath = getCatalogPath();
                // From API level 29, on the primary volume, a catalog path of more than one
                // element whose first is Android, such as [Android, data], gets a dedicated error.
                // [Android] alone or any other path gets a plain access error.
                if (catalogPath.size() > 1 && catalogPath.first().equals("Android")) {
                    throw ArchiveException.noAccessFolderAndroidVersion(null, getName());
                }
            }
            throw ArchiveException.noAccess(null, getName());
        }
        List<BaseNode> nodes = new ArrayList<>(this.files.length);
        long parentModified = getModified();
        String myPath = file.getAbsolutePath();
        for(File currentFile: files) {
            String currentName = currentFile.getName();
            if (!includeHidden) {
                if (currentFile.isHidden()) {
                    // Hide files flagged with java.io.File.isHidden (those beginning with a period).
                    continue;
                }
                if (HiddenFileStore.isHidden(myPath + "/" + currentName)) {
                    // Hide files reported hidden in our HiddenFileStore.
                    continue;
                }
            }
            boolean directory = currentFile.isDirectory();
            if (directoriesOnly && !directory) continue;

            // An entry whose canonical path differs from its absolute path is treated as a symlink
            // and dropped; if the canonical path cannot be obtained, the entry is kept.
            if (excludeSymlinks) {
                try {
                    String canonicalPath = FileUtils.getCanonicalFileSafe(currentFile).getAbsolutePath();
                    String path = currentFile.getAbsolutePath();
                    if (!canonicalPath.equals(path)) {
                        // Remove symlinks from the result set.
                        continue;
                    }
                } catch (IOException e) {
                    Log.d("example.files", "Unexpected I/O Error obtaining canonical path.", e);
                }
            }

            FilePath filePath = new FilePath(this.location, new Object[]{currentName});
            AbstractFileEntry node;
            if (directory) {
                FileDirectoryCatalog fdc = new FileDirectoryCatalog(this.catalog, filePath, currentFile);
                node = fdc;
            } else {
                FileEntryCatalog fileEntry = new FileEntryCatalog(this.catalog, filePath, currentFile);
                node = fileEntry;
            }

            if (create) {
                node.create(context);
            }
            if(includeMetrics) {
                // Children take this directory's getModified value, which is -1 when no metrics
                // exist.
                node.timestamp = parentModified;
                if (node instanceof FileDirectoryCatalog) {
                    FileMetrics listingCache = this.listingCache;
                    // Child directories receive metrics derived from this directory's FileMetrics.
                    if (listingCache != null) {
                        FileDirectoryCatalog catalog = (FileDirectoryCatalog)node;
                        catalog.listingCache = listingCache.createMetrics(catalog);
                    }
                }
            }
            nodes.add(node);
        }

        // Only at the root of the primary volume, with the sandbox preference on and a sandbox
        // volume found, is a sandbox entry appended after the real children.
        if(this.catalog.storage.primary && this.location.last() == this.catalog) {
            Preferences preferences = Preferences.getInstance(context);
            if(preferences.isStorageSandbox()) {
                VolumeInfo sandboxStorage = StorageVolumes.getSandboxVolume(context, "Sandbox");
                if(sandboxStorage != null) {
                    IsolatedStorageFileCatalog isolated = new IsolatedStorageFileCatalog(context, sandboxStorage);
                    nodes.add(isolated.createIsolatedEntry(context, this.location));
                }
            }
        }
        // A cancel that arrives during the loop still discards the whole result.
        if(TaskThread.isCurrentCancelled()) throw new CancelException();
        BaseNode[] nodeArray = nodes.toArray(new BaseNode[0]);
        return nodeArray;
    }

    @Override
    public long countByType(FolderNode.ContentType contentType) {
        FileMetrics listingCache = this.listingCache;
        return listingCache == null ? -1 : listingCache.getDuration(contentType);
    }

    @Override
    public boolean isStorageRoot() {
        // A directory whose path ends at its FileCatalog (the catalog root) is always a storage
        // root. Other directories are one only if they are a mount point on the system root.
        if(this.location.last() instanceof FileCatalog) {
            return true;
        }
        FileCatalog catalog = this.catalog;
        if (catalog.storage.type == VolumeInfo.VolumeType.SYSTEM_ROOT) {
            String path = getTitle();
            if (MountTable.getInstance().getMountByPoint(path) != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void listChildren(Context context, boolean includeMimeData, FolderNode.ChildListener observer) throws ArchiveException {
        // The metrics object is created once and then kept. If the registry yields none, the
        // observer is not called, and a later call tries again.
        if (listingCache == null) {
            listingCache = FileMetricsRegistry.createMetrics(this);
            if (listingCache == null) {
                return;
            }
        }
        listingCache.computeMetrics(context, includeMimeData, observer);
    }

    @Override
    public boolean hasTypeCounts() {
        return true;
    }

    @Override
    public long getModified() {
        FileMetrics listingCache = this.listingCache;
        return listingCache == null ? -1 : listingCache.getSize();
    }

    @Override
    public int getMaxChildren() {
        FileMetrics listingCache = this.listingCache;
        return listingCache == null ? -1 : listingCache.getCategory();
    }

    @Override
    public void updateNodes(Context context, final Collection<BaseNode> nodes) {
        // Does nothing unless media database sync is enabled. Otherwise indexing runs on a new
        // TaskThread, and this method returns without waiting for it.
        Preferences prefs = Preferences.getInstance(context);
        if (!prefs.isMediaDatabaseSync()) {
            return;
        }

        String title = context.getString(Strings.MEDIA_SCAN_TITLE);
        TaskThread taskThread = new TaskThread(FileDirectoryCatalog.class, title, () -> {
            notifyMediaScan(nodes, context);
        });
        taskThread.start();
    }
}
